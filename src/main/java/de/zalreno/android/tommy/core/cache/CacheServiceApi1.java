/*
 * Creates memory and file caches and runs one low-priority background thread on which the cleaning
 * of every sizeable cache is executed. Memory caches get their byte budget from a global
 * MemoryManager lock. File caches get a directory named by their context under the application's
 * external cache directory. Caches hold this service weakly, call onRelease when closed and post
 * themselves to the cleaner handler, whose messages arrive in handleMessage and are forwarded to
 * onCacheCleanerRun.
 */
package de.zalreno.android.tommy.core.cache;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.util.StringUtils;
import de.zalreno.android.tommy.core.MemoryManager;
import de.zalreno.android.tommy.core.TommyRuntimeException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Component creating caches.
 */
@ApiVersion(1)
@Component(CacheService.class)
@Singleton
public class CacheServiceApi1 implements Handler.Callback, CacheService
{
    private static final String TAG = "CacheService";

    /**
     * Held weakly so the service does not keep the application alive; obtainFileCache fails once
     * it is gone.
     */
    private final WeakReference<Application> mApp;

    private final MemoryManager mMemManager;

    /**
     * Maps each live file cache to its context. Keys are weak, so an entry disappears when its
     * cache is closed through onRelease or is garbage-collected, which frees the context for
     * reuse.
     */
    private final WeakHashMap<FileCache, String> mFileCaches;

    private final Handler mCacheCleaner;

    @Inject
    CacheServiceApi1(Application aApp, MemoryManager aMemManager)
    {
        mApp = new WeakReference<>(aApp);
        mMemManager = aMemManager;
        mFileCaches = new WeakHashMap<>();

        // The thread is started and never quit, so its looper serves all caches for the lifetime
        // of this singleton.
        final HandlerThread cleanerThread = new HandlerThread("CacheCleaner", Process.THREAD_PRIORITY_LOWEST);
        cleanerThread.start();
        mCacheCleaner = new Handler(cleanerThread.getLooper(), this);
    }

    public final Application getApplication()
    {
        return mApp.get();
    }

    protected final MemoryManager getMemoryManager()
    {
        return mMemManager;
    }

    public final Handler getCacheCleaner()
    {
        return mCacheCleaner;
    }

    @Override
    public MemoryCache obtainMemoryCache(float aSizeHint) throws IllegalArgumentException
    {
        // The accepted range is (0, 1]: 0 and -0.5 are rejected, 1 is accepted, 1.01 is rejected.
        if (aSizeHint <= 0) {
            throw new IllegalArgumentException("The size hint is lower than 0 or equals 0.");
        }
        if (aSizeHint > 1) {
            throw new IllegalArgumentException("The size is greater than 1.");
        }

        final MemoryManager.MemoryLock lock;
        // acquireGlobal may block; an interrupt while waiting is turned into an unchecked
        // TommyRuntimeException.
        try {
            lock = getMemoryManager().acquireGlobal(aSizeHint);
        }
        catch (final InterruptedException ex) {
            throw new TommyRuntimeException("Thread is interrupted while obtaining memory cache.", ex);
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Memory cache requested: sizeHint=" + aSizeHint + " -> maxSize=" + lock.getSize() + "B");
        }
        // Factory hook, so a subclass can supply a different memory cache for the same lock.
        return createMemoryCache(lock);
    }

    protected MemoryCache createMemoryCache(MemoryManager.MemoryLock aLock)
    {
        return new MemoryCacheApi1(aLock, this);
    }

    @Override
    public FileCache obtainFileCache(String aContext, int aMaxSize) throws IllegalArgumentException
    {
        if (StringUtils.isBlank(aContext)) {
            throw new IllegalArgumentException("The context is null or empty.");
        }
        if (aMaxSize < 1) {
            throw new IllegalArgumentException("The max size is lower than 1.");
        }
        Log.i(TAG, "File cache for context '" + aContext + "' requested: maxSize=" + aMaxSize + "MB");

        // Only one open cache per context is allowed, because two caches would share one directory
        // and one index file.
        if (mFileCaches.containsValue(aContext)) {
            throw new IllegalStateException("The file cache for context '" + aContext + "' is already in use.");
        }

        final Application app = mApp.get();
        if (app == null) {
            throw new IllegalStateException("Application is destroyed.");
        }
        final File cacheDir = new File(app.getExternalCacheDir(), aContext);
        final FileCacheApi1 cache = new FileCacheApi1(cacheDir, aMaxSize, this);
        mFileCaches.put(cache, aContext);

        return cache;
    }

    /**
     * Only file caches are tracked here, so other caches need no bookkeeping on release.
     */
    public void onRelease(Cache<?,?,?> aCache)
    {
        if (aCache instanceof FileCache) {
            mFileCaches.remove(aCache);
        }
    }

    @Override
    public boolean handleMessage(Message aMessage)
    {
        // Messages on the cleaner handler are posted by DefaultSizeableCache.runCacheCleaner with
        // the cache itself as obj; returning true marks the message handled.
        final SizeableCache<?,?,?> cache = (SizeableCache<?,?,?>) aMessage.obj;
        cache.onCacheCleanerRun();

        return true;
    }
}
