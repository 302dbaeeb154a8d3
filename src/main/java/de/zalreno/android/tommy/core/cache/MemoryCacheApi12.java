/*
 * Memory cache backed by an Android LruCache whose capacity is the inherited maximum in kilobytes.
 * Each cache call reschedules the cleaner, and a cleaner run evicts every entry, so the cache
 * empties one minute after the last write. Closing also empties it through the inherited onClose.
 */
package de.zalreno.android.tommy.core.cache;

import android.util.Log;
import android.util.LruCache;

import de.zalreno.android.tommy.core.MemoryManager;

public class MemoryCacheApi12 extends MemoryCacheApi1 implements MemoryCache
{
    private static final String TAG = "MemoryCache";

    private static final int CLEANSING_DELAY = 60 * 1000; // 1 minute.

    /**
     * Field initializers run after the superclass constructor, so getMaxSize already holds the
     * kilobyte value here.
     */
    private final LruCache<String, byte[]> mCache = new LruCache<String, byte[]>(getMaxSize()) {
        // Example: 1,500 bytes count as (1500 + 1023) / 1024 = 2, and an empty array counts as 0.
        @Override
        protected int sizeOf(String aKey, byte[] aValue)
        {
            // Sizes are in kilobytes to match getMaxSize(), rounded up: a started kilobyte counts.
            return (aValue.length + 1023) / 1024;
        }
    };

    MemoryCacheApi12(MemoryManager.MemoryLock aMemLock, CacheServiceApi1 aService)
    {
        super(aMemLock, aService);
    }

    @Override
    public void cache(String aKey, byte[] aValue) throws IllegalArgumentException, IllegalStateException
    {
        checkClosed();
        checkKey(aKey);
        if (aValue == null) {
            throw new IllegalArgumentException("The value is null.");
        }

        // LruCache evicts least recently used entries as soon as the total size exceeds the
        // capacity, so a put can drop other keys.
        mCache.put(aKey, aValue);

        runCacheCleaner(CLEANSING_DELAY);
    }

    @Override
    public byte[] get(String aKey) throws IllegalArgumentException, IllegalStateException
    {
        checkClosed();
        checkKey(aKey);

        return mCache.get(aKey);
    }

    @Override
    public void remove(String aKey) throws IllegalArgumentException, IllegalStateException
    {
        checkClosed();
        checkKey(aKey);

        mCache.remove(aKey);
    }

    @Override
    public void onCacheCleanerRun()
    {
        clear();
    }

    @Override
    public void clear()
    {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Performing complete memory cache cleanup.");
        }

        mCache.evictAll();
    }
}
