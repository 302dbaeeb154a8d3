package de.zalreno.android.tommy.core.cache;

/**
 * The memory cache can be used to cache the contents of smaller binary
 * files directly into memory. The efficiency of this cache is much higher
 * than the efficiency of {@link FileCache}. But the memory space is scarce
 * and thus cannot be used for storing files without limitation.
 *
 * @see de.zalreno.android.tommy.core.MemoryManager
 */
public interface MemoryCache extends SizeableCache<String, byte[], byte[]>
{
}
