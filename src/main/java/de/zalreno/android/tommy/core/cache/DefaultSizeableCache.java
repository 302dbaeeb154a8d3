/*
 * Adds a fixed maximum size and debounced cleaner scheduling to the closable cache base. Each
 * instance gets its own message code on the service's shared cleaner handler.
 */
package de.zalreno.android.tommy.core.cache;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class DefaultSizeableCache<Key, InputValue, ReturnValue>
extends      DefaultCache<Key, InputValue, ReturnValue>
implements   SizeableCache<Key, InputValue, ReturnValue>
{
    /**
     * Shared by all instances, so ids start at 1 and differ per instance; one cache's pending
     * message can then be replaced without touching another's.
     */
    private static final AtomicInteger CACHE_ID_GENERATOR = new AtomicInteger(0);

    private final int mMaxSize;

    private final int mCacheCleanerMsgId;

    DefaultSizeableCache(int aMaxSize, CacheServiceApi1 aService)
    {
        super(aService);
        mMaxSize = aMaxSize;
        mCacheCleanerMsgId = CACHE_ID_GENERATOR.incrementAndGet();
    }

    @Override
    public final int getMaxSize()
    {
        return mMaxSize;
    }

    /**
     * Cancels any pending run for this cache before posting a new one, so repeated calls push the
     * run out: with a 60 s delay, calls at 0 s and 30 s give a single run at 90 s. Nothing is
     * scheduled once the service is gone.
     */
    protected final void runCacheCleaner(long aDelayInMs)
    {
        final CacheServiceApi1 service = getCacheService();
        if (service == null) {
            return;
        }

        final Handler cleaner = service.getCacheCleaner();
        final int msgId = mCacheCleanerMsgId;

        if (cleaner.hasMessages(msgId)) {
            cleaner.removeMessages(msgId);
        }

        final Message msg = cleaner.obtainMessage(msgId);
        msg.obj = this;
        cleaner.sendMessageDelayed(msg, aDelayInMs);
    }
}
