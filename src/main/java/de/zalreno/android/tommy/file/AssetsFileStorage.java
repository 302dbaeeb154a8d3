/*
 * Gives read-only access to files bundled in the Android application's assets under the "files"
 * directory. Reads and file sizes go straight to the AssetManager with "files/" prefixed to the
 * relative path. Listings and file or directory checks never ask the AssetManager; they consult an
 * index from "files.index", a properties file mapping each directory's assets path to a
 * comma-separated list of entry names. The index is cached behind a SoftReference and reloaded
 * once the collector clears it. Writes and deletes always throw UnsupportedOperationException.
 */
package de.zalreno.android.tommy.file;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import de.zalreno.android.commons.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Reads data from assets location.
 */
final class AssetsFileStorage implements FileStorage {

    private static final String FILES_ROOT_DIR = "files";
    /**
     * The index lives at the assets root as "files.index", beside the files directory rather than
     * inside it.
     */
    private static final String INDEX_FILE = FILES_ROOT_DIR + ".index";
    private static final String ASSETS_BASE_PATH = "file:///android_asset/files/";
    private static final String TAG = "AssetsFileHandler";

    private final WeakReference<Application> mApp;
    /**
     * Starts as a soft reference to null so the first lookup loads the index; if the collector
     * clears it later, the next lookup reloads it.
     */
    private SoftReference<Map<String, Collection<String>>> mFilesIndex;

    AssetsFileStorage(Application app) {
        mApp = new WeakReference<Application>(app);
        mFilesIndex = new SoftReference<Map<String, Collection<String>>>(null);
    }

    /**
     * Every asset access goes through here, so once the weakly held Application has been collected
     * each call fails with IllegalStateException instead of a null pointer.
     */
    private Application getCheckedApplication() throws IllegalStateException {
        final Application app = mApp.get();
        if (app == null) {
            throw new IllegalStateException("The application is not avaialble.");
        }
        return app;
    }

    /**
     * Synchronized so that concurrent callers load the index only once. The new map is published
     * in the soft reference before it is filled, which works only because the whole method holds
     * the lock. If opening or parsing the index throws, nothing is cached and the next call tries
     * again. Values are split on commas with the surrounding whitespace dropped, so "a.png ,
     * icons" yields "a.png" and "icons".
     */
    private synchronized Map<String, Collection<String>> getFilesIndex() throws IOException {
        Map<String, Collection<String>> filesIndex = mFilesIndex.get();
        if (filesIndex == null) {
            final Properties props = new Properties();
            try (final InputStream inputStream = getCheckedApplication().getAssets().open(INDEX_FILE)) {
                props.load(inputStream);
            }
            filesIndex = new HashMap<String, Collection<String>>();
            mFilesIndex = new SoftReference<Map<String, Collection<String>>>(filesIndex);
            for (final Object key : props.keySet()) {
                final String name = String.valueOf(key);
                filesIndex.put(name, Arrays.asList(props.getProperty(name).split("\\s*,\\s*")));
            }
        }
        return filesIndex;
    }

    @Override
    public FileStorageType getType() {
        return FileStorageType.APPLICATION;
    }

    @Override
    public InputStream read(String relativePath) throws FileNotFoundException, IOException {
        final String assetsPath = getAssetsPath(relativePath);
        final AssetManager mgr = getCheckedApplication().getAssets();
        return mgr.open(assetsPath);
    }

    @Override
    public OutputStream write(String relativePath) {
        throw new UnsupportedOperationException(
                "Writing files to assets location is not supported.");
    }

    @Override
    public void delete(String relativePath) throws IOException {
        throw new UnsupportedOperationException(
                "Deleting files from assets location is not supported.");
    }

    @Override
    public Collection<String> listFiles(String relativePath, Pattern namePattern) {
        return listEntries(relativePath, namePattern, true);
    }
    
    @Override
    public Collection<String> listDirectories(String relativePath, Pattern namePattern) {
        return listEntries(relativePath, namePattern, false);
    }
    
    /**
     * An entry counts as a directory exactly when the index also has a key for its own path. With
     * keys "files/img" = "a.png,icons" and "files/img/icons", listing files in "img" gives {a.png}
     * and listing directories gives {icons}. A path missing from the index, or an index that fails
     * to load, yields an empty set.
     */
    private Collection<String> listEntries(String relativePath, Pattern namePattern, boolean listFiles) {
        final String assetsPath = getAssetsPath(relativePath);
        try {
            final Map<String, Collection<String>> filesIndex = getFilesIndex();
            final Collection<String> entries = filesIndex.get(assetsPath);
            if (entries == null) {
                return Collections.emptySet();
            }
            final Collection<String> filteredEntries = new HashSet<>();
            for (final String entry : entries) {
                if (namePattern.matcher(entry).matches()) {
                    final boolean isDirectory = filesIndex.get(assetsPath + '/' + entry) != null;
                    if (listFiles && isDirectory || !listFiles && !isDirectory) {
                        continue;
                    }
                    filteredEntries.add(entry);
                }
            }
            return filteredEntries;
        } catch (IOException e) {
            Log.e(TAG, "Error while listing asset entries: " + relativePath, e);
            return Collections.emptySet();
        }
    }

    @Override
    public boolean isFile(String filename) {
        // An empty name never names a file, though isDirectory treats it as the root.
        if (StringUtils.isEmpty(filename)) {
            return false;
        }
        return isEntry(filename, true);
    }

    @Override
    public boolean isDirectory(String filename) {
        if (StringUtils.isEmpty(filename)) {
            return true;
        }
        return isEntry(filename, false);
    }
    
    /**
     * Splits the name into its parent and last segment, then looks for an exact match of that
     * segment. "img/a.png" lists "files/img" with the quoted pattern for "a.png". A bare name has
     * no parent and is looked up under "files".
     */
    private boolean isEntry(String filename, boolean isFile) {
        final File f = new File(filename);
        final String parent = f.getParent();
        final Collection<String> entries = listEntries(parent == null ? "" : parent,
                Pattern.compile('^' + Pattern.quote(f.getName()) + '$'), isFile);
        return !entries.isEmpty();
    }

    @Override
    public long getFilesize(String relativePath) {
        final String assetsPath = getAssetsPath(relativePath);
        try (final AssetFileDescriptor fd = getCheckedApplication().getAssets().openFd(assetsPath)) {
            return fd.getLength();
        } catch (IOException e) {
            return -1L;
        }
    }

    /**
     * Maps an empty relative path to plain "files", which is the index key of the root directory.
     */
    private String getAssetsPath(String relativePath) {
        final StringBuilder assetsPath = new StringBuilder(FILES_ROOT_DIR);
        if (!StringUtils.isEmpty(relativePath)) {
            assetsPath.append('/').append(relativePath);
        }
        return assetsPath.toString();
    }

    @Override
    public String getAbsolutePath(String relativePath) {
        return ASSETS_BASE_PATH + relativePath;
    }

    @Override
    public boolean isWritable() {
        return false;
    }

}
