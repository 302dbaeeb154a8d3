/*
 * Resolves URIs of the configured schema, or plain relative paths, to a relative path and serves
 * it from a fixed, ordered chain of five storages. Every public method first runs getRelFilePath,
 * which strips the schema and query, decodes, and rejects paths that climb above their root. Reads
 * and existence checks walk the storages in constructor order and stop at the first hit, so
 * earlier storages shadow later ones for the same path. Writes go to one named storage, but only
 * after checking that the target is not a directory and that no ancestor is a file in any storage.
 * Deletes reach every writable storage, and listings merge the results of all storages.
 */
package de.zalreno.android.tommy.file;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.util.FileUtils;
import de.zalreno.android.commons.util.StringUtils;
import de.zalreno.android.tommy.core.LocalFile;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.config.Configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The implementation of the file service provides methods for accessing files and managing files.
 * It's possible to load files from various storages and to write to the writable ones.
 * The files are identified by an URI using the configured schema or by a relative path.
 */
@ApiVersion(1)
@Component(FileService.class)
@Singleton
public class FileServiceApi1 implements FileService {

    private static final String TAG = "FileService";

    private final String mUrlSchema;
    /**
     * The insertion order set in the constructor is the lookup priority: RESOURCES, PROTECTED,
     * UNPROTECTED, PUBLIC, APPLICATION.
     */
    final LinkedHashMap<FileStorageType, FileStorage> mFileStorages;

    @Inject
    FileServiceApi1(Application application, Configuration config, @Named("JSON") FileMapIO fileMapIO) {
        // Read once; getRelFilePath and getUri both depend on it, and a URI without this prefix is
        // taken as a plain relative path.
        mUrlSchema = config.getString("pgx_FileApi_UrlSchema");
        mFileStorages = new LinkedHashMap<>();
        // This entry must stay a ResourceFileStorage because createResourceStorageEditor casts it
        // back.
        mFileStorages.put(FileStorageType.RESOURCES, new ResourceFileStorage(application, fileMapIO));
        mFileStorages.put(FileStorageType.PROTECTED,
                new DefaultFileStorage(FileStorageType.PROTECTED, application.getFilesDir()));
        mFileStorages.put(FileStorageType.UNPROTECTED,
                new DefaultFileStorage(FileStorageType.UNPROTECTED, application.getExternalFilesDir(null)));
        mFileStorages.put(FileStorageType.PUBLIC,
                new DefaultFileStorage(FileStorageType.PUBLIC,
                        Environment.getExternalStoragePublicDirectory("data/"+application.getPackageName())));
        mFileStorages.put(FileStorageType.APPLICATION, new AssetsFileStorage(application));
    }


    //////////////////////////////// API methods ////////////////////////////////////

    @Override
    public LocalFile read(String uri) throws IllegalArgumentException, FileNotFoundException, IOException {

        // Determine file path
        String path = getRelFilePath(uri);

        // Handle directories
        if (isDirectory(uri) != null) {
            // A directory URI resolves to that directory's index.json. The empty path counts as a
            // directory, so it becomes "index.json".
            path = StringUtils.isEmpty(path) ? "index.json" : path + "/index.json";
        }

        // Load file resource
        for (FileStorage storage : mFileStorages.values()) {
            // A null stream means this storage lacks the path; the first non-null stream ends the
            // search, so a file in PROTECTED hides one with the same path in APPLICATION.
            InputStream is = storage.read(path);
            if (is != null) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Load file '" + path + "' from: " + storage.getType());
                }
                // The MIME type is guessed from the resolved path, so a directory request is typed
                // by its index.json name.
                return new LocalFile(is, FileUtils.guessMimeType(path), storage.getFilesize(path));
            }
        }
        throw new FileNotFoundException("File '" + uri + "' not found");
    }

    @Override
    public OutputStream write(String uri, FileStorageType storageType)
            throws IllegalArgumentException, IOException {

        String path = getRelFilePath(uri);
        File file = new File(path);
        // A null storageType gives a null lookup here; the check below rejects it before storage
        // is used.
        FileStorage storage = mFileStorages.get(storageType);

        // Check parameters
        if (storageType == null) throw new IllegalArgumentException("The storage type is null.");
        // An empty path yields a File with an empty name and is refused.
        if (StringUtils.isBlank(file.getName())) throw new IllegalArgumentException("The file name is empty.");
        if (!storage.isWritable()) throw new IllegalAccessError("The storage type is not writable.");
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Write file '" + uri + "' to: " + storageType);

        // Check for directories
        if (isDirectory(path) != null)
            throw new FileExistsException("Unable to create file. Directory already exists: " + path);
        // Walks every ancestor, e.g. 'a/b/c.txt' checks 'a/b' then 'a'; if any is a file in any
        // storage, not only the target one, the write is refused.
        while ((file = file.getParentFile()) != null) {
            if (isFile(file.toString()) != null)
                throw new FileExistsException("Unable to create directory. File already exists: " + file.toString());
        }

        // The returned stream belongs to the caller to close.
        return storage.write(path);
    }

    @Override
    public void delete(String uri) throws IllegalArgumentException, IOException {

        // Delete file from all writable sources
        String filePath = getRelFilePath(uri);
        // Every writable storage is asked, not only the one holding the file; if one delete
        // throws, the storages after it are left untouched.
        for (FileStorage storage : mFileStorages.values()) {
            if (storage.isWritable()) {
                if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Delete '" + uri + "' from: " + storage.getType());
                storage.delete(filePath);
            }
        }
    }
    @Override
    public Collection<String> listFiles(String dirUri, String expression) throws IllegalArgumentException {

        // Get directory path
        if (expression == null) throw new IllegalArgumentException("The expression is null.");
        String dirPath = getRelFilePath(dirUri);

        // Iterate all storages
        Collection<String> fileList = new HashSet<>();
        Pattern pattern;
        try {
            // Compiled once and shared by all storages; a bad expression such as "[" surfaces as
            // an IllegalArgumentException wrapping the syntax error.
            pattern = Pattern.compile(expression);
        }
        catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
        for (FileStorage storage : mFileStorages.values()) {
            // The HashSet keeps a name found in several storages once and gives no defined order.
            fileList.addAll(storage.listFiles(dirPath, pattern));
        }
        return fileList;
    }

    @Override
    public Collection<String> listDirectories(String dirUri, String expression) throws  IllegalArgumentException {

        // Check parameters
        if (expression == null) throw new IllegalArgumentException("The expression is null.");
        String dirPath = getRelFilePath(dirUri);

        // Iterate all storages
        Collection<String> fileList = new HashSet<>();
        Pattern pattern;
        try {
            pattern = Pattern.compile(expression);
        }
        catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
        for (FileStorage storage : mFileStorages.values()) {
            // Merged like listFiles, but over each storage's directories.
            fileList.addAll(storage.listDirectories(dirPath, pattern));
        }
        return fileList;
    }

    @Override
    public FileStorageType isFile(String uri) throws IllegalArgumentException {

        String path = getRelFilePath(uri);
        // The empty path is the root and is never a file.
        if (StringUtils.isEmpty(path)) return null;
        for (FileStorage storage : mFileStorages.values()) {
            if (storage.isFile(path)) return storage.getType();
        }
        return null;
    }

    @Override
    public FileStorageType isDirectory(String uri) throws IllegalArgumentException {

        String path = getRelFilePath(uri);
        // The root always counts as a directory and is reported as PROTECTED without asking any
        // storage; read relies on this to map the root to index.json.
        if (StringUtils.isEmpty(path)) return FileStorageType.PROTECTED;
        for (FileStorage storage : mFileStorages.values()) {
            if (storage.isDirectory(path)) return storage.getType();
        }
        return null;
    }

    @Override
    public String getUri(String path) throws IllegalArgumentException {

        if (path == null) throw new IllegalArgumentException("The path is null.");
        try {
            // URLEncoder turns '/' into %2F, spaces into '+' and a literal '+' into %2B; replacing
            // '+' by %20 touches only spaces, e.g. "a b/c" gives schema + "://a%20b%2Fc", which
            // getRelFilePath decodes back to "a b/c".
            return mUrlSchema+"://"+URLEncoder.encode(path, "UTF-8").replaceAll("\\+", "%20");
        }
        catch (UnsupportedEncodingException e) {
            // The platform always supports UTF-8, so this branch cannot be reached.
            throw new AssertionError(e);
        }
    }

    @Override
    public String getAbsolutePath(String uri) throws IllegalArgumentException, FileNotFoundException {

        // The first storage in priority order that reports a file supplies the absolute path.
        FileStorageType storageType = this.isFile(uri);
        if (storageType == null) throw new FileNotFoundException("File '" + uri + "' not found.");
        FileStorage fileStorage = mFileStorages.get(storageType);
        return fileStorage.getAbsolutePath(getRelFilePath(uri));
    }

    @Override
    public String getAcceptedSchema() {
        return mUrlSchema;
    }

    @Override
    public LocalFile dispatchRequest(String url) throws IOException, TommyException {

        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Dispatching file URL: " + url);
        // A request is served as a plain read, so any query string in the URL is dropped by
        // getRelFilePath.
        return this.read(url);
    }
    @Override
    public ResourceStorageEditor createResourceStorageEditor() {

        // The cast holds because the constructor registers a ResourceFileStorage under RESOURCES.
        ResourceFileStorage fileStorage = (ResourceFileStorage) mFileStorages.get(FileStorageType.RESOURCES);
        return fileStorage.createEditor();
    }


    //////////////////////////////// Private methods ////////////////////////////////////

    private String getRelFilePath(String uri) {

        // Get file path
        if (uri == null) throw new IllegalArgumentException("The URI is null.");
        String filePath = uri;
        // Only this exact schema prefix is stripped, with the +3 covering "://".
        if (uri.startsWith(mUrlSchema + "://")) {
            filePath = filePath.substring(mUrlSchema.length() + 3);
        }

        // Strip query arguments
        int p = filePath.indexOf('?');
        if (p > -1) {
            filePath = filePath.substring(0, p);
        }

        // Decode URL
        if (uri.startsWith(mUrlSchema + "://")) {
            // Only schema URIs are decoded, which also turns '+' into a space; a plain relative
            // path keeps '%20' literally.
            try {
                filePath = URLDecoder.decode(filePath, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // Should not occur
                throw new AssertionError(e);
            }
        }

        // Check for parent directory
        try {
            // Resolving against a dummy "test" base and comparing canonical forms catches escaping
            // '..': "../x" lands beside the base and is rejected, while "a/../b" stays inside. The
            // trailing separator stops "../test2/x" from passing a bare "test" prefix check.
            String absUrl = new File("test", filePath).getCanonicalPath() + File.separatorChar;
            String base =  new File("test").getCanonicalPath() + File.separatorChar;
            if (!absUrl.startsWith(base)) throw new IllegalArgumentException("It's not allowed to address parent directory.");
        }
        catch (IOException ex) {
            // Canonicalisation can fail with an IOException, which is rethrown as an
            // invalid-argument error.
            throw new IllegalArgumentException("Path points to an invalid location.", ex);
        }
        return filePath;
    }
}
