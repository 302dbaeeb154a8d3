package de.zalreno.android.tommy.core.cache;

/**
 * Base interface for all cache implementations.
 *
 * @param <Key>          The data type of the key identifying a cache entry.
 * @param <InputValue>   The data type used for writing into the cache.
 * @param <ReturnValue>  The data type returned when reading from the cache.
 */
public interface Cache<Key, InputValue, ReturnValue> extends AutoCloseable
{
    /**
     * Stores an entry into the cache.
     *
     * @param aKey    The key identifying the cache entry.
     * @param aValue  The value that should be cached.
     *
     * @throws IllegalArgumentException  If the key or the value is null.
     * @throws IllegalStateException     If the cache is already closed.
     */
    void cache(Key aKey, InputValue aValue) throws IllegalArgumentException, IllegalStateException;

    /**
     * Removes the cache entry identified by {@code aKey}.
     *
     * @param aKey  The identifying key.
     *
     * @throws IllegalArgumentException  If the key is null.
     * @throws IllegalStateException     If the cache is already closed.
     */
    void remove(Key aKey) throws IllegalArgumentException, IllegalStateException;

    /**
     * Clears the whole cache.
     */
    void clear();

    /**
     * Gets a cache entry from the cache identified by the appropriate key.
     *
     * @param aKey  The identifying key.
     *
     * @return The cache entry for the given key or {@code null} if no entry for the key exists.
     *
     * @throws IllegalArgumentException  If the key is null.
     * @throws IllegalStateException     If the cache is already closed.
     */
    ReturnValue get(Key aKey) throws IllegalArgumentException, IllegalStateException;

    /**
     * Tells whether this cache is closed or not.
     *
     * @return Returns {@code true} if this cache is closed; {@code false} otherwise.
     */
    boolean isClosed();

    /**
     * Closes this cache. Closing a cache means putting it into non-usable state. A closed
     * cache must not be used anymore.
     */
    @Override
    void close();
}
