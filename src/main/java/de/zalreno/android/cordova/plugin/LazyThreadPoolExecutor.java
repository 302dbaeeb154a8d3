/*
 * Each submitted runnable is posted as a message to a background-priority HandlerThread started in
 * the constructor. That thread's callback hands it to a cached thread pool, which reuses idle
 * threads and creates new ones as needed. The caller only enqueues a message, so execute returns
 * at once and never waits on the pool. Null commands are dropped, and runnables sent from one
 * thread reach the pool in the order they were sent.
 */
package de.zalreno.android.cordova.plugin;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import de.zalreno.android.commons.component.Component;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Singleton;

/**
 * An executor that hands submitted runnables over a background handler thread to
 * a thread pool of variable size, which runs them.
 */
@Component
@Singleton
final class LazyThreadPoolExecutor implements Executor, Handler.Callback {

    private final ExecutorService mExecutor;

    private final Handler mLazyExecutionHandler;

    LazyThreadPoolExecutor() {
        mExecutor = Executors.newCachedThreadPool();
        HandlerThread thread = new HandlerThread("ThreadPoolExecutor",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mLazyExecutionHandler = new Handler(thread.getLooper(), this);
    }

    @Override
    public void execute(Runnable command) {
        if (command == null) {
            return;
        }

        final Message message = mLazyExecutionHandler.obtainMessage();
        message.obj = command;
        mLazyExecutionHandler.sendMessage(message);
    }

    @Override
    public boolean handleMessage(Message msg) {
        mExecutor.execute((Runnable) msg.obj);
        return true;
    }

}
