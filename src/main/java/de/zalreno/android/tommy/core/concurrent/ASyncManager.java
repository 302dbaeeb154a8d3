package de.zalreno.android.tommy.core.concurrent;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Singleton;

/**
 * The {@link ASyncManager} is responsible for scheduling process messages. Each process message gets
 * processed by an appropriate {@link ASyncProcessor}.
 */
@Component
@ApiVersion(1)
@Singleton
public final class ASyncManager {
    private static final String TAG = "ASyncManager";

    /**
     * The maximum size of the process message pool.
     */
    private static final int MAX_NUM_OF_PROCESS_MESSAGES = 10;

    /**
     * Available processors. Each processor registers for a specific context.
     */
    private final HashMap<String, ASyncProcessor> mProcessors = new HashMap<>();

    /**
     * This list holds all queued messages with low priority.
     */
    private final LinkedList<ProcessMessage> mLowPrioMessages = new LinkedList<>();

    /**
     * This list holds all queued messages with normal priority.
     */
    private final LinkedList<ProcessMessage> mNormalPrioMessages = new LinkedList<>();

    /**
     * This list holds all queued messages with high priority.
     */
    private final LinkedList<ProcessMessage> mHighPrioMessages = new LinkedList<>();

    /**
     * All process messages instances are pooled which is handled by this pool.
     */
    private final Stack<ProcessMessage> mProcessMessages = new Stack<>();

    /**
     * The handlers used to process messages. The boolean value, which is always assigned once the
     * corresponding handler has been created, will be set to <code>true</code> if the handler is busy.
     */
    private final HashMap<Handler, AtomicBoolean> mHandlers = new HashMap<>();

    /**
     * The constructor is package protected because it is for internal usage only.
     */
    ASyncManager() {
    }

    /**
     * Register a processor for a given context.
     *
     * @param context   The context for which the aProcessor shall be used.
     * @param aProcessor The processor to add to Tommy.
     * @throws IllegalArgumentException If one of the parameters is <code>null</code>
     *                                  or a processor is already registered for the context.
     */
    public void addProcessor(final String context, final ASyncProcessor aProcessor) {
        if (context == null) {
            throw new IllegalArgumentException("The context is null.");
        }

        if (aProcessor == null) {
            throw new IllegalArgumentException("The processor is null.");
        }

        // The duplicate check and the put share one lock, so two concurrent registrations for the
        // same context cannot both succeed.
        synchronized (mProcessors) {
            if (mProcessors.containsKey(context)) {
                throw new IllegalArgumentException("Duplicate processor for context: " + context);
            }

            mProcessors.put(context, aProcessor);
        }
    }

    /**
     * Removes the given processor.
     *
     * @param context   The context for which the aProcessor shall be removed.
     * @throws IllegalArgumentException If one of the parameters is <code>null</code>.
     */
    public void removeProcessor(final String context) {
        if (context == null) {
            throw new IllegalArgumentException("The context is null.");
        }

        synchronized (mProcessors) {
            // Removing an unknown context does nothing. Messages already queued for a removed
            // context are skipped with a warning when processed.
            mProcessors.remove(context);
        }
    }

    /**
     * This method is used for creating a process message.
     *
     * @param context The message context. This is just an identifier that selects the
     *                processor that handles the message.
     * @return The message to be used.
     * @throws IllegalArgumentException If any of the parameters is <code>null</code>.
     */
    public ProcessMessage obtainMessage(final String context) {
        if (context == null) {
            throw new IllegalArgumentException("The context is null.");
        }

        ProcessMessage msg;
        synchronized (mProcessMessages) {


            // The pool limits only how many instances are kept, not how many are created; an empty
            // pool always allocates a new one.
            if (mProcessMessages.isEmpty()) {
                msg = new ProcessMessage();
            } else {
                msg = mProcessMessages.pop();
            }
        }

        // The popped instance is no longer reachable from the pool, so it is configured outside
        // the lock. Configuring clears the recycled flag, so the setters work from now on.
        msg.configure(context);
        return msg;
    }

    /**
     * This method can be used to queue a message for processing.
     * The message will be processed asyncronously. Each message must have an
     * associated {@link ASyncProcessor} that must be registered to {@link ASyncManager}
     * for the message context.
     * <p/>
     * The message must not be touched once its enqueued. After processing the message
     * will be recycled so there will be no possibility for the calling code to hold
     * an invalid reference.
     *
     * @param aMessage  The message to be queued.
     * @param aPriority The priority of the message.
     * @throws IllegalArgumentException If any of the parameters is <code>null</code>.
     * @throws UnsupportedOperationException If no processor is registered for the message context.
     */
    public synchronized void queue(final ProcessMessage aMessage, final Priority aPriority) {
        if (aMessage == null) {
            throw new IllegalArgumentException("The message is null.");
        }

        if (aPriority == null) {
            throw new IllegalArgumentException("The priority is null.");
        }

        // The processor is only checked here; it can still be removed before the message runs.
        synchronized (mProcessors) {
            if (!mProcessors.containsKey(aMessage.getContext())) {
                throw new UnsupportedOperationException("There is no processor for handling the "
                        + "message (context: " + aMessage.getContext() + ").");
            }
        }

        // Within one priority, messages run in FIFO order because they are added last and taken
        // first.
        switch (aPriority) {
            case LOW:
                mLowPrioMessages.addLast(aMessage);
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, mLowPrioMessages.size() + " low prio tasks queued.");
                }

                break;
            case NORMAL:
                mNormalPrioMessages.addLast(aMessage);
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, mNormalPrioMessages.size() + " normal prio tasks queued.");
                }

                break;
            case HIGH:
                mHighPrioMessages.addLast(aMessage);
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, mHighPrioMessages.size() + " high prio tasks queued.");
                }

                break;
        }

        // Runs while holding this manager's monitor and then takes the handler lock, so the lock
        // order is manager, then handlers.
        notifyNewTask();
    }

    /**
     * This method picks the next process message from the queue.
     *
     * @return The next process message to be processed or <code>null</code>
     * if there is no process message available anymore.
     */
    private synchronized ProcessMessage getNextProcessMessage() {
        // Strict priority: normal runs only when high is empty, and low only when both are empty,
        // so steady higher-priority traffic keeps delaying low messages.
        if (!mHighPrioMessages.isEmpty()) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, mHighPrioMessages.size() + " high prio tasks queued -> take next");
            }

            return mHighPrioMessages.removeFirst();
        }

        if (!mNormalPrioMessages.isEmpty()) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, mNormalPrioMessages.size() + " normal prio tasks queued -> take next");
            }

            return mNormalPrioMessages.removeFirst();
        }

        if (!mLowPrioMessages.isEmpty()) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, mLowPrioMessages.size() + " low prio tasks queued -> take next");
            }

            return mLowPrioMessages.removeFirst();
        }

        return null;
    }

    /**
     * This method is called whenever a new task shall be processed. It reactivates
     * the first idling handler.
     */
    private void notifyNewTask() {
        // Worker threads are created lazily on the first queued message.
        initHandlers();
        synchronized (mHandlers) {
            // Start the first idle handler.
            for (Map.Entry<Handler, AtomicBoolean> handlerEntry : mHandlers.entrySet()) {
                AtomicBoolean isBusy = handlerEntry.getValue();
                // Each queued message wakes at most one idle handler. If all are busy, the message
                // waits in its queue until a handler finishes and pulls it in processMessage.
                if (!isBusy.get()) {
                    // This handler is idle -> start processing
                    ProcessMessage msg = getNextProcessMessage();
                    if (msg == null) {
                        // nothing to process anymore.
                        break;
                    }

                    final Handler handler = handlerEntry.getKey();
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Handler '" + handler.getLooper().getThread().getName() + "' switched to busy state.");
                    }

                    // Marked busy before sending, so a following notifyNewTask cannot start this
                    // handler a second time.
                    isBusy.set(true);
                    startHandler(handlerEntry.getKey(), msg);
                    break;

                }
            }
        }
    }

    private void startHandler(final Handler aHandler, final ProcessMessage aMessage) {
        final Message msg = aHandler.obtainMessage();
        // The process message travels as the payload and is unpacked in processMessage on the
        // handler's thread.
        msg.obj = aMessage;
        aHandler.sendMessage(msg);
    }

    /**
     * Init all handlers required to process tasks concurrently.
     */
    private void initHandlers() {
        synchronized (mHandlers) {
            // Handlers are created once and never removed, so this map's key set stays fixed
            // afterwards.
            if (!mHandlers.isEmpty()) {
                // Handlers already initialized
                return;
            }

            final Handler.Callback cb = new Handler.Callback() {

                @Override
                public boolean handleMessage(final Message msg) {
                    processMessage(msg);
                    // Returning true marks the message as handled, so the Handler's own
                    // handleMessage is not called.
                    return true;
                }
            };

            final boolean isLoggable = Log.isLoggable(TAG, Log.DEBUG);

            // We create one worker thread per two cores, at least one.
            int numHandlers = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
            if (isLoggable) {
                Log.d(TAG, "Create " + numHandlers + " internal threads for handling process messages.");
            }

            for (int i = 0; i < numHandlers; ++i) {
                // Threads are named "ASyncManager-0", "ASyncManager-1" and so on, and run at
                // background priority.
                HandlerThread ht = new HandlerThread(TAG + '-' + i, Process.THREAD_PRIORITY_BACKGROUND);
                ht.start();

                Handler handler = new Handler(ht.getLooper(), cb);
                mHandlers.put(handler, new AtomicBoolean(false));
                if (isLoggable) {
                    Log.d(TAG, "Handler '" + ht.getName() + "' created.");
                }

            }

        }
    }

    /**
     * Called on a worker thread for every message sent through startHandler.
     */
    void processMessage(final Message aMessage) {
        ProcessMessage msg = (ProcessMessage) aMessage.obj;

        final String context = msg.getContext();
        ASyncProcessor proc;
        synchronized (mProcessors) {
            proc = mProcessors.get(context);
        }

        // A processor that throws is logged, so this handler goes on with the queues; the finally
        // block recycles and pools the message.
        try {
            if (proc == null) {
                Log.w(TAG, "No processor available for handling message (context: "
                        + context + "). Skipping process.");
            } else {
                proc.run(msg);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Error while processing message (context: " + context + ").", e);
        } finally {
            // Recycled before pooling so the pooled instance holds no payload and stale references
            // get an IllegalStateException.
            msg.recycle();
            synchronized (mProcessMessages) {
                if (mProcessMessages.size() < MAX_NUM_OF_PROCESS_MESSAGES) {
                    mProcessMessages.push(msg);
                }
            }
        }

        // Continue handling

        final Handler handler = aMessage.getTarget();
        // A busy handler keeps draining the queues itself, one Looper message per process message,
        // and goes idle only when all three queues are empty. The check and the idling hold this
        // manager's monitor, as queue does while it adds and notifies: a message queued meanwhile
        // is either taken here or finds this handler idle.
        synchronized (this) {
            ProcessMessage next = getNextProcessMessage();
            if (next != null) {
                // continue processing
                startHandler(handler, next);
            } else {
                // idle the handler
                synchronized (mHandlers) {
                    AtomicBoolean isBusy = mHandlers.get(handler);
                    if (isBusy != null) {
                        isBusy.set(false);
                    }

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Handler '" + handler.getLooper().getThread().getName() + "' switched to idle state.");
                    }

                }
            }
        }
    }

    /**
     * This enum specifies the priority of the message.
     */
    public enum Priority {
        LOW,
        NORMAL,
        HIGH
    }

}
