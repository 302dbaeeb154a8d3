package de.zalreno.android.tommy.core.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Cache entry for file caches. These provide a file that can be accessed
 * synchronously in order to store data into a cache file.
 *
 * @see #getOutputStream()
 * @see #isRecycled()
 */
public final class FileEntry
{

    /**
     * Temporary file inside the cache directory. FileCacheApi1.cache moves it into place under a
     * new name.
     */
    private final File mEntryFile;

    /**
     * Plain field without synchronization. It is set by FileCacheApi1.cache and checked only by
     * getOutputStream.
     */
    private boolean mRecycled;

    FileEntry(File aEntryFile)
    {
        mRecycled = false;
        mEntryFile = aEntryFile;
    }

    /**
     * Gives access to the cache entry file. The file must not exist or must point
     * to a temporal file. An already existing file will be overwritten.
     *
     * @return Returns the entry file.
     */
    File getEntryFile()
    {
        return mEntryFile;
    }

    /**
     * Gets an stream for writing the contents into this file cache entry. After writing
     * the data into the stream and closing the stream this cache entry can be passed to
     * {@link FileCache#cache(String, FileEntry)}.
     *
     * @return An non-null stream for writing the cache entry contents.
     *
     * @throws IOException               If there occurs an error while creating the output stream.
     * @throws IllegalStateException     If this cache entry is already recycled.
     *
     * @see #isRecycled()
     */
    public OutputStream getOutputStream() throws IllegalStateException, IOException
    {
        if (mRecycled) {
            throw new IllegalStateException("File source is already recycled.");
        }
        // FileCache.clear() deletes the cache directory, so it is recreated here before writing.
        mEntryFile.getParentFile().mkdirs();
        // Each call truncates the file and writes from the beginning.
        return new FileOutputStream(mEntryFile);
    }

    /**
     * Tells whether the file source is recycled or not. Only newly allocated and thus
     * not yet recycled file sources can be passed to a file cache. File sources get
     * recycled when passing them to {@link FileCache#cache(String, FileEntry)}.
     *
     * @return Returns {@code true} if this file source is recycled; {@code false} otherwise.
     *
     * @see #recycle()
     */
    public boolean isRecycled()
    {
        return mRecycled;
    }

    /**
     * Sets the state of this file source to recycled. Later operations will fail.
     *
     * @see #isRecycled()
     */
    void recycle()
    {
        // One-way: nothing resets an entry to the unrecycled state.
        mRecycled = true;
    }
}
