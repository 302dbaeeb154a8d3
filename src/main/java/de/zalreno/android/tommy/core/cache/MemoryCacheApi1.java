/*
 * Memory cache that only validates its arguments and stores nothing: get returns null, and cache
 * and remove change nothing. It holds the MemoryManager lock that sized it and releases that lock
 * on close; MemoryCacheApi12 adds the storage.
 */
package de.zalreno.android.tommy.core.cache;

import de.zalreno.android.tommy.core.MemoryManager;

public class MemoryCacheApi1 extends DefaultSizeableCache<String, byte[], byte[]> implements MemoryCache
{
    private final MemoryManager.MemoryLock mMemLock;

    MemoryCacheApi1(MemoryManager.MemoryLock aMemLock, CacheServiceApi1 aService)
    {
        // The lock size is in bytes and the maximum is kept in kilobytes, rounded: 4,194,304 B
        // gives 4096, and 1,536 B gives 2 because 1.5 rounds up.
        super(Math.round(aMemLock.getSize() / 1024f), aService);

        mMemLock = aMemLock;
    }

    @Override
    public void clear()
    {
        // Nothing to clear: this implementation stores no entries.
    }

    @Override
    public void cache(String aKey, byte[] aValue) throws IllegalArgumentException, IllegalStateException
    {
        checkClosed();
        checkKey(aKey);
        if (aValue == null) {
            throw new IllegalArgumentException("The value is null.");
        }
    }

    @Override
    public byte[] get(String aKey) throws IllegalArgumentException, IllegalStateException
    {
        checkClosed();
        checkKey(aKey);

        return null;
    }

    @Override
    public void remove(String aKey) throws IllegalArgumentException, IllegalStateException
    {
        checkClosed();
        checkKey(aKey);
    }

    @Override
    public void onCacheCleanerRun()
    {
        // No cleaner for this cache.
    }

    @Override
    protected void onClose()
    {
        // clear is virtual, so a subclass's entries are dropped before the memory they were
        // budgeted against is released.
        clear();
        mMemLock.release();
        super.onClose();
    }
}
