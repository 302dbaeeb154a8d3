package de.zalreno.android.tommy.core.cache;

import de.zalreno.android.tommy.core.TommyRuntimeException;

import java.io.InputStream;
import java.util.Collection;

/**
 * The file cache can be used for caching larger amounts of data. Every time
 * you request data which can be handled by an {@code InputStream} and which
 * is not very small (i.e. bigger than one megabyte) you should consider using
 * file cache. You can store the data into the cache by using a file entry from
 * {@link #obtainFileEntry()}. The usage of this file caches requires less memory
 * than loading the whole data into memory.
 *
 * @see #obtainFileEntry()
 */
public interface FileCache extends SizeableCache<String, FileEntry, InputStream>
{
    /**
     * Finds the keys of all cache entries matching the given regular expression.
     *
     * @param aKey  A regular expression contained in a string.
     *
     * @return Returns a non-null collection with all appropriate cache keys.
     */
    Collection<String> find(String aKey) throws IllegalArgumentException, IllegalStateException, TommyRuntimeException;

    /**
     * Creates a new, empty file entry for this cache. This temporal entry
     * must be used to cache data into this cache.
     *
     * @return The non-null entry file.
     */
    FileEntry obtainFileEntry();
}
