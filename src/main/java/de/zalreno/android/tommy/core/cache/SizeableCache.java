package de.zalreno.android.tommy.core.cache;

/**
 * Cache with limitations on its size.
 *
 * @param <Key>          The data type of the key identifying a cache entry.
 * @param <InputValue>   The data type used for writing into the cache.
 * @param <ReturnValue>  The data type returned when reading from the cache.
 */
public interface SizeableCache<Key, InputValue, ReturnValue> extends Cache<Key, InputValue, ReturnValue>
{
    /**
     * Gets the maximum size of this cache.
     *
     * @return Returns the size of the cache.
     */
    int getMaxSize();

    /**
     * Called by the cache cleaner in order to trim the cache.
     */
    void onCacheCleanerRun();
}
