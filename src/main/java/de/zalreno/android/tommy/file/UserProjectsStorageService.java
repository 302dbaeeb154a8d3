package de.zalreno.android.tommy.file;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.util.FileUtils;
import de.zalreno.android.commons.util.StringUtils;
import de.zalreno.android.tommy.core.LocalFile;
import de.zalreno.android.tommy.core.TommyRuntimeException;
import de.zalreno.android.tommy.core.config.Configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the {@link UserProjectsFileService} interface based on the {@link FileStorage}.
 */
@Singleton
@Component({UserProjectsFileService.class})
public class UserProjectsStorageService implements UserProjectsFileService {

    private static final String TAG = "UserProjectsStorageSvc";
    private static final String PATH_NULL_MESSAGE = "The path must not be null.";
    private final FileStorage storage;
    private final File baseDir;

    // Falls back to the package name when the configuration has no app name, so the directory name
    // is never missing.
    @Inject
    UserProjectsStorageService(Application app, Configuration cfg) {
        String appName;
        try {
            appName = cfg.getString("app_name");
        } catch (TommyRuntimeException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Failed to get the app name - using package name instead", e);
            }
            appName = app.getPackageName();
        }
        File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File targetDir = new File(publicDir, appName);
        storage = new DefaultFileStorage(FileStorageType.PUBLIC, targetDir);
        baseDir = targetDir;
    }

    // An empty path refers to the base directory itself and passes unchecked.
    private void checkWithinBaseDir(String path) {
        if (StringUtils.isEmpty(path)) {
            return;
        }
        try {
            // Canonical paths resolve ".." segments and symlinks before the comparison.
            File base = baseDir.getCanonicalFile();
            File target = new File(storage.getAbsolutePath(path)).getCanonicalFile();
            // The appended separator keeps a sibling such as "/Documents/App2" from matching base
            // "/Documents/App".
            if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
                throw new IllegalArgumentException("The path must be inside the project directory: " + path);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to resolve the path: " + path, e);
        }
    }

    private OutputStream openOutputStream(String fileName) throws IOException {
        if (fileName == null) {
            throw new IllegalArgumentException(PATH_NULL_MESSAGE);
        }
        File file = new File(fileName);
        String fileTitle = file.getName();
        // Rejects paths that name no file, such as a trailing separator.
        if (StringUtils.isBlank(fileTitle)) {
            throw new IllegalArgumentException("The file name must not be empty.");
        }
        checkWithinBaseDir(fileName);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Write file '" + fileName + "' to: " + storage.getType());
        }
        // Refuses to open a stream over an existing directory of the same name.
        if (isDirectory(fileName)) {
            throw new FileExistsException("Unable to create file. A directory with that name already exists: " +
                                          fileName);
        }
        return storage.write(fileName);
    }

    /**
     * Opens the file for reading.
     *
     * @param fileName The file to load
     * @return The local file with its stream, mime type and size.
     */
    @Override
    public LocalFile load(String fileName) throws IOException {
        if (fileName == null) {
            throw new IllegalArgumentException(PATH_NULL_MESSAGE);
        }
        File file = new File(fileName);
        String fileTitle = file.getName();
        if (StringUtils.isBlank(fileTitle)) {
            throw new IllegalArgumentException("The file name must not be empty.");
        }
        checkWithinBaseDir(fileName);
        InputStream inStream = storage.read(fileName);
        if (inStream == null) {
            throw new FileNotFoundException("File '" + fileName + "' not found");
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Load file '" + fileName + "' from: " + storage.getType());
        }
        return new LocalFile(inStream, FileUtils.guessMimeType(fileName), storage.getFilesize(fileName));
    }

    /**
     * Writes the stream content to the specific file.
     *
     * @param fileName    The name of the file.
     * @param inputStream The stream to store in file.
     * @param bytesRead   The bytes to be read.
     */
    @Override
    public void save(String fileName, InputStream inputStream, int bytesRead) throws IOException {
        OutputStream out = openOutputStream(fileName);
        try {
            // Example with bytesRead = 307200 (300 KiB): reads of 131072, 131072 and 45056 bytes,
            // fewer if the stream returns short reads.
            if (bytesRead > 0) {
                int maxBufferSize = 128 * 1024;
                byte[] buffer = new byte[maxBufferSize];
                int bytesAvailable = inputStream.read(buffer, 0, Math.min(maxBufferSize, bytesRead));
                // Stops at end of stream even if fewer than bytesRead bytes arrived; the file then
                // holds only what was read.
                while (bytesAvailable != -1 && bytesRead > 0) {
                    bytesRead -= bytesAvailable;
                    out.write(buffer, 0, bytesAvailable);
                    // Once bytesRead reaches 0, the read length is 0 and the loop ends on the next
                    // check.
                    bytesAvailable = inputStream.read(buffer, 0, Math.min(maxBufferSize, bytesRead));
                }
            }
        } finally {
            // Closed in finally so the file handle is released even when a read or write fails.
            out.close();
        }
    }

    /**
     * Deletes the file.
     *
     * @param fileName The name of the file.
     */
    @Override
    public void delete(String fileName) throws IOException {
        if (fileName == null) {
            throw new IllegalArgumentException(PATH_NULL_MESSAGE);
        }
        checkWithinBaseDir(fileName);
        storage.delete(fileName);
    }

    /**
     * Returns the names of all files within the specified directory that match the given expression.
     *
     * @param path The directory to list files from.
     * @param expr The regular expression.
     * @return The file list.
     */
    private Collection<String> listFiles(String path, String expr) {
        if (path == null) {
            throw new IllegalArgumentException(PATH_NULL_MESSAGE);
        }
        if (expr == null) {
            throw new IllegalArgumentException("The expression must not be null.");
        }
        checkWithinBaseDir(path);
        Pattern p;
        try {
            p = Pattern.compile(expr);
        } catch (Exception e) {
            // An invalid expression is reported as IllegalArgumentException rather than
            // PatternSyntaxException.
            throw new IllegalArgumentException(e);
        }
        // Copied into a set, which removes duplicates and makes no promise about order.
        return new HashSet<>(storage.listFiles(path, p));
    }

    /**
     * Returns a json list of files, matching the specified filter.
     *
     * @param path The folder.
     * @param type The file type (= extension). null == no filter
     * @return The json list.
     */
    @Override
    public String list(String path, String type) throws JSONException {
        // Only dots are escaped, so ".json" becomes ".*\.json"; other regex characters in the type
        // keep their meaning.
        Collection<String> files = listFiles(path, type != null ? ".*" + type.replace(".", "\\.") : ".*");
        JSONObject dataObject = new JSONObject();
        JSONArray filesArray = new JSONArray();
        for (String name : files) {
            filesArray.put(name);
        }
        // Output shape is {"files": [names...]}.
        dataObject.put("files", filesArray);
        return dataObject.toString();
    }

    /**
     * Checks, if the specified file exists.
     *
     * @param targetFile The file to check.
     * @return true, if the file exists.
     */
    @Override
    public boolean fileExists(String targetFile) {
        // If Empty string then assume targetFile is the directory
        if (targetFile == null) {
            throw new IllegalArgumentException(PATH_NULL_MESSAGE);
        }
        // An empty name is the base directory, not a file, so it reports false without asking
        // storage.
        if (StringUtils.isEmpty(targetFile)) {
            return false;
        }
        checkWithinBaseDir(targetFile);
        // Only regular files count; a directory of that name yields false.
        return storage.isFile(targetFile);
    }

    /**
     * Renames the source file to the destination file. Both files are in the user project directory.
     *
     * @param source The source.
     * @param dest The destination.
     * @throws IOException if the rename fails.
     */
    @Override
    public void rename(String source, String dest) throws IOException {
        // Both paths are checked before either is resolved, so a rename cannot leave the project
        // directory.
        checkWithinBaseDir(source);
        checkWithinBaseDir(dest);
        final File sourceFile = new File(storage.getAbsolutePath(source));
        final File destFile = new File(storage.getAbsolutePath(dest));
        // File.renameTo reports failure only through its return value, so it is turned into an
        // exception here.
        if (!sourceFile.renameTo(destFile)) {
            throw new IOException("Failed to rename file from " + sourceFile + " to " + destFile);
        }
    }

    /**
     * Checks if the path refers to a directory. An empty path is treated as a directory.
     *
     * @param path The path to check.
     * @return true, if the path is empty or a directory.
     */
    private boolean isDirectory(String path) {
        if (path == null) {
            throw new IllegalArgumentException(PATH_NULL_MESSAGE);
        }
        // An empty path is treated as the base directory and therefore as a directory.
        return StringUtils.isEmpty(path) || storage.isDirectory(path);
    }

}
