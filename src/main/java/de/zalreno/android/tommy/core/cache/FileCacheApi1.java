/*
 * Disk cache that stores each entry as a file with a random name in its directory and keeps a
 * key-to-file-name map in a properties file called .index. Writers fill a temporary file from
 * obtainFileEntry, then cache moves it to its final name, records it in the index and schedules a
 * trim one minute later on the service's cleaner thread. Trimming deletes files oldest by
 * modification time until the directory fits the limit in megabytes; get refreshes that time, so
 * reads count as use. Index entries whose file vanished are pruned lazily by getCacheFile.
 */
package de.zalreno.android.tommy.core.cache;

import android.util.Log;

import de.zalreno.android.commons.util.FileUtils;
import de.zalreno.android.tommy.core.TommyRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileCacheApi1 extends DefaultSizeableCache<String, FileEntry, InputStream> implements FileCache
{
    private static final String TAG = "FileCache";

    private static final int CLEANSING_DELAY = 60 * 1000; // 1 minute.

    private final File mCacheDir;

    /**
     * Guarded by synchronizing on the object itself; each change is followed by saveIndex so the
     * file on disk follows memory.
     */
    private final Properties mIndex;

    FileCacheApi1(File aCacheDir, int aMaxSize, CacheServiceApi1 aService)
    {
        super(aMaxSize, aService);

        mCacheDir = aCacheDir;
        // Created up front so the index can be read and temporary entry files written; files from
        // earlier runs are kept.
        mCacheDir.mkdirs();

        // Load index.
        mIndex = new Properties();
        final File indexFile = new File(mCacheDir, ".index");
        if (indexFile.isFile()) {
            try (final InputStream in = new FileInputStream(indexFile)) {
                mIndex.load(in);
            }
            catch (final Exception ex) {
                Log.e(TAG, "Error while loading index for cache '" + mCacheDir.getName() + "'.", ex);
                // An unreadable index file is deleted so the next saveIndex writes a fresh one;
                // the files it referenced stay on disk and count toward the size limit.
                indexFile.delete();
            }
        }
    }

    /**
     * Returns null when the key is unknown or its file no longer exists; in the second case, for
     * example after the cleaner deleted the file, the stale entry is dropped and the index saved.
     */
    private File getCacheFile(String aKey) throws IllegalArgumentException
    {
        checkKey(aKey);
        synchronized (mIndex) {
            final String cacheFileName = mIndex.getProperty(aKey, null);
            if (cacheFileName == null) {
                return null;
            }
            final File cacheFile = new File(mCacheDir, cacheFileName);
            if (!cacheFile.isFile()) {
                // Remove outdated cache entry.
                mIndex.remove(aKey);
                saveIndex();
                return null;
            }
            return cacheFile;
        }
    }

    /**
     * Callers hold the mIndex lock. Taking this cache's lock too would invert the order clear()
     * takes them in, and the two could deadlock.
     */
    private void saveIndex()
    {
        try (final OutputStream out = new FileOutputStream(new File(mCacheDir, ".index"))) {
            mIndex.store(out, "file cache index");
        }
        catch (final Exception ex) {
            Log.e(TAG, "Error while storing index for cache '" + mCacheDir.getName() + "'.", ex);
        }
    }

    @Override
    public FileEntry obtainFileEntry()
    {
        // Placed inside the cache directory so the later move stays within one directory; until
        // cached, such files count toward the size the cleaner measures.
        final String fileName = ".~tmp_" + UUID.randomUUID().toString();
        return new FileEntry(new File(mCacheDir, fileName));
    }

    @Override
    public void cache(String aKey, FileEntry aValue) throws IllegalArgumentException, IllegalStateException, TommyRuntimeException
    {
        checkClosed();
        checkKey(aKey);
        if (aValue == null) {
            throw new IllegalArgumentException("The value is null.");
        }
        if (aValue.isRecycled()) {
            throw new IllegalStateException("The file source is recycled.");
        }

        try {
            // Recycled before anything else, so the entry cannot be reused even if the move below
            // fails.
            aValue.recycle();
            // Any previous file for the key is deleted first; if nothing was written to the entry,
            // the key ends up with no entry at all.
            remove(aKey);
            if (aValue.getEntryFile().isFile()) {
                final File cacheFile = new File(mCacheDir, UUID.randomUUID().toString());
                FileUtils.move(aValue.getEntryFile(), cacheFile);
                // Marks the new file as most recently used so trimming removes it last.
                cacheFile.setLastModified(System.currentTimeMillis());

                synchronized (mIndex) {
                    mIndex.put(aKey, cacheFile.getName());
                    saveIndex();
                }

                runCacheCleaner(CLEANSING_DELAY);
            }
        }
        catch (IOException ex) {
            throw new TommyRuntimeException(ex);
        }
    }

    @Override
    public InputStream get(String aKey) throws IllegalArgumentException, IllegalStateException, TommyRuntimeException
    {
        checkClosed();
        final File file = getCacheFile(aKey);
        if (file == null) {
            return null;
        }
        try {
            // Refreshing the time on read makes trimming least-recently-used rather than
            // oldest-written. The caller owns the returned stream and must close it.
            file.setLastModified(System.currentTimeMillis());
            return new FileInputStream(file);
        }
        catch (final IOException ex) {
            throw new TommyRuntimeException(ex);
        }
    }

    @Override
    public Collection<String> find(String aKey) throws IllegalArgumentException, IllegalStateException, TommyRuntimeException
    {
        // The pattern must match a whole key, so "img_.*" finds "img_1" but not "x_img_1"; an
        // invalid pattern throws PatternSyntaxException, which is an IllegalArgumentException.
        final Pattern pattern = Pattern.compile(aKey);
        final Collection<String> keys = new HashSet<>();
        final Collection<?> indexKeys;
        synchronized (mIndex) {
            // Keys are copied under the lock and matched outside it, so getCacheFile can take the
            // lock again per key.
            indexKeys = new HashSet<>(mIndex.keySet());
        }

        for (final Object keyObj : indexKeys) {
            final String key = String.valueOf(keyObj);
            final Matcher matcher = pattern.matcher(key);
            if (matcher.matches()) {
                // Skips keys whose file is gone and, as a side effect, prunes them from the index.
                if (getCacheFile(key) != null) {
                    keys.add(key);
                }
            }
        }
        return Collections.unmodifiableCollection(keys);
    }

    @Override
    public void remove(String aKey) throws IllegalArgumentException, IllegalStateException, TommyRuntimeException
    {
        checkClosed();
        final File file = getCacheFile(aKey);
        if (file == null) {
            return;
        }

        try {
            // The index entry goes before the file, so a failed delete leaves an unreferenced file
            // rather than a key pointing to nothing.
            synchronized (mIndex) {
                mIndex.remove(aKey);
                saveIndex();
            }

            FileUtils.delete(file);
        }
        catch (final IOException ex) {
            throw new TommyRuntimeException(ex);
        }
    }

    /**
     * Runs on the cleaner thread; synchronizing on this cache keeps it from overlapping clear.
     */
    @Override
    public synchronized void onCacheCleanerRun()
    {
        final int maxSize = getMaxSize();
        if (maxSize == Integer.MAX_VALUE) {
            // Shortcut: The cache has no size limitation.
            return;
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Trim cache directory '" + mCacheDir + "' to size: " + maxSize + "MB");
        }

        final AtomicLong size = new AtomicLong(0);
        final TreeMap<Long, Collection<File>> filesByTime = new TreeMap<>();
        if (mCacheDir.isDirectory()) {
            computeDir(mCacheDir, size, filesByTime);
        }

        // Computed in long because a limit of 4096 MB is 4096 * 1024 * 1024 bytes, which overflows
        // int. Example: 12 MB on disk with a 10 MB limit gives 2 MB to free.
        long sizeToClear = size.get() - (long) maxSize * 1024 * 1024;
        if (sizeToClear <= 0) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "No cached file must be deleted. Cache directory size is: " + size.get() / 1024 / 1024 + "MB");
            }
            return;
        }

        // Delete the least recently used files first; the index stays.
        for (final Collection<File> files : filesByTime.values()) {
            // The TreeMap iterates in ascending time, so the oldest files go first; files sharing
            // one timestamp come in no set order.
            for (final File file : files) {
                if (file.isFile() && !file.getName().equals(".index")) {
                    sizeToClear -= file.length();
                    file.delete();
                }

                if (sizeToClear <= 0) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Cache directory trimmed to size.");
                    }
                    return;
                }
            }
        }

        // Reached only when every deletable file was removed and the total still exceeds the
        // limit, for example when .index, which counts toward the size but is never deleted, is
        // larger than the limit.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Cache directory trimmed to size.");
        }
    }

    @Override
    public synchronized void clear() throws TommyRuntimeException
    {
        try {
            synchronized (mIndex) {
                mIndex.clear();
                saveIndex();
            }

            // Deletes the whole directory, including the index just written;
            // FileEntry.getOutputStream recreates the directory on the next write.
            FileUtils.delete(mCacheDir);
        }
        catch (IOException ex) {
            throw new TommyRuntimeException(ex);
        }
    }

    /**
     * Walks aDir recursively, adding each file's length to aSize and grouping files by
     * lastModified in aFilesByTime; the AtomicLong serves as a mutable total shared across
     * recursion levels.
     */
    private void computeDir(File aDir, AtomicLong aSize, TreeMap<Long, Collection<File>> aFilesByTime)
    {
        final File[] children = aDir.listFiles();
        // listFiles returns null for an unreadable directory or an I/O error, which is treated
        // like an empty one.
        if (children == null || children.length == 0) {
            return;
        }

        for (final File file : children) {
            if (file.isFile()) {
                final long fileSize = file.length();
                final long fileTime = file.lastModified();

                aSize.addAndGet(fileSize);
                final Collection<File> filesForTime;
                if (aFilesByTime.containsKey(fileTime)) {
                    filesForTime = aFilesByTime.get(fileTime);
                }
                else {
                    filesForTime = new HashSet<>();
                    aFilesByTime.put(fileTime, filesForTime);
                }
                filesForTime.add(file);
            }
            else {
                // Recurse into subdirectories.
                computeDir(file, aSize, aFilesByTime);
            }
        }
    }
}
