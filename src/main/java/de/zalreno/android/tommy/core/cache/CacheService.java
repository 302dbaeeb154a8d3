package de.zalreno.android.tommy.core.cache;

/**
 * The cache service can be used to create the different cache types as needed.
 *
 * @see FileCache#find(String)
 * @see SizeableCache#onCacheCleanerRun()
 */
public interface CacheService
{
    /**
     * Creates a new memory cache. All allocated caches must be closed if they are
     * not used anymore. Otherwise leaks will occur.
     *
     * @param aSizeHint  The size hint. The value must be between {@code 0} and {@code 1}. The size hint
     *                   is used in order to determine how much memory should be used by the cache. If
     *                   you need all available memory for your cache specify {@code 1} as value. This
     *                   may probably lead to issues in some memory intensive situations.
     *
     * @return Returns the created cache.
     *
     * @throws IllegalArgumentException  If {@code aSizeHint} lower or equal than {@code 0} or greater than {@code 1}.
     */
    MemoryCache obtainMemoryCache(float aSizeHint) throws IllegalArgumentException, IllegalStateException;

    /**
     * Creates a new file cache. All allocated caches must be closed if they are not used
     * anymore. Otherwise leaks will occur.
     *
     * @param aContext  A string that identifies the purpose of the cache. A file directory
     *                  with the same name will be used within the applications cache directory
     *                  for the cache files.
     * @param aMaxSize  The maximum size of the cache in megabytes.
     *
     * @return Returns the previously created cache.
     *
     * @throws IllegalArgumentException  If {@code aContext} is null or empty or {@code aMaxSize} &lt; 1.
     * @throws IllegalStateException     If there is already allocated a file cache with the same {@code aContext}.
     */
    FileCache obtainFileCache(String aContext, int aMaxSize) throws IllegalArgumentException, IllegalStateException;
}
