package de.zalreno.android.tommy.core.cache;

import java.lang.ref.WeakReference;

public abstract class DefaultCache<Key, InputValue, ReturnValue> implements Cache<Key, InputValue, ReturnValue>
{
    /**
     * Weak, so a cache does not keep the service alive. It is cleared on close.
     */
    private final WeakReference<CacheServiceApi1> mService;

    private boolean mClosed;

    protected DefaultCache(CacheServiceApi1 aService)
    {
        mService = new WeakReference<>(aService);
        mClosed = false;
    }

    protected final CacheServiceApi1 getCacheService()
    {
        return mService.get();
    }

    @Override
    public final synchronized void close()
    {
        // Repeated close() calls are a no-op.
        if (mClosed) {
            return;
        }

        // Set before the hooks run, so calls made from onRelease or onClose already see the cache
        // as closed.
        mClosed = true;

        final CacheServiceApi1 service = mService.get();
        if (service != null) {
            service.onRelease(this);
        }
        onClose();

        // From here on getCacheService() returns null, so runCacheCleaner no longer posts runs.
        mService.clear();
    }

    @Override
    public final synchronized boolean isClosed()
    {
        return mClosed;
    }

    protected void onClose()
    {
        // Hook for subclasses releasing their resources.
    }

    /**
     * Checks whether the cache is closed or not. If the cache is closed an {@code IllegalStateException}
     * is thrown.
     *
     * @throws IllegalStateException  If the cache is closed.
     */
    protected final void checkClosed() throws IllegalStateException
    {
        if (mClosed) {
            throw new IllegalStateException("The cache is closed.");
        }
    }

    /**
     * Checks whether the given {@code aKey} is valid for the cache.
     *
     * @param aKey  The non-null key.
     *
     * @throws IllegalArgumentException  If the key is null.
     */
    protected final void checkKey(String aKey) throws IllegalArgumentException
    {
        if (aKey == null) {
            throw new IllegalArgumentException("The key is null.");
        }
    }
}
