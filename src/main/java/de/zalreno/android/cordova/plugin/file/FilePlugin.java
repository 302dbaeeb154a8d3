/*
 * Gives the web layer access to the injected file service: listing, checking, reading, writing and
 * deleting files, plus a synchronous URI lookup. Every action takes its path from parameter 0 and
 * answers through its callback. The exception handlers at the end answer FileNotFoundException,
 * FileExistsException and IOException with codes 100, 101 and 110 and the exception message. On
 * initialize the file service is also registered as a URL handler.
 */
package de.zalreno.android.cordova.plugin.file;

import de.zalreno.android.commons.util.StreamUtils;
import de.zalreno.android.cordova.plugin.ActionHandler;
import de.zalreno.android.cordova.plugin.ExceptionHandler;
import de.zalreno.android.cordova.plugin.InvalidParameterException;
import de.zalreno.android.cordova.plugin.MissingParameterException;
import de.zalreno.android.cordova.plugin.TommyCordovaPlugin;
import de.zalreno.android.tommy.file.FileExistsException;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.FileStorageType;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilePlugin extends TommyCordovaPlugin {

    private static final String TAG = "FilePlugin";

    private static final int EC_FILE_NOT_FOUND = 100;

    private static final int EC_FILE_EXISTS = 101;

    private static final int EC_IO = 110;

    /**
     * Must be injected before initialize runs, because initialize registers this instance as a URL
     * handler straight away.
     */
    @Inject
    private FileService mFileService;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        addUrlHandler(mFileService);
    }

    /**
     * This is the only action marked async = false. It maps the path to a URI and returns it under
     * the key url.
     */
    @ActionHandler(value = "uri", async = false)
    public void performGetFileUri(JSONArray p_Params, CallbackContext p_CallbackContext) throws MissingParameterException {
        String a_Path = this.getParam(p_Params, 0, "path");
        String a_Url = mFileService.getUri(a_Path);
        this.sendSuccessCallback(p_CallbackContext, "url", a_Url);
    }

    @ActionHandler(value = "listDirs", async = true)
    public void performListDirectories(JSONArray p_Params, CallbackContext p_CallbackContext)
                    throws MissingParameterException, InvalidParameterException {
        String a_Path = this.getParam(p_Params, 0, "URI");

        // The pattern .* accepts every name, so every directory the service returns for the path
        // is listed. An empty collection gives an empty JSON array.
        Collection<String> a_Dirs = mFileService.listDirectories(a_Path, ".*");
        JSONArray a_Result = new JSONArray();
        for (String dir : a_Dirs) {
            a_Result.put(dir);
        }
        p_CallbackContext.success(a_Result);
    }

    @ActionHandler(value = "listFiles", async = true)
    public void performListFiles(JSONArray p_Params, CallbackContext p_CallbackContext)
                    throws MissingParameterException, InvalidParameterException {
        String a_Path = this.getParam(p_Params, 0, "URI");

        // Same as listDirs but for files. The order of the array follows the collection's
        // iteration order.
        Collection<String> a_Files = mFileService.listFiles(a_Path, ".*");
        JSONArray a_Result = new JSONArray();
        for (String file : a_Files) {
            a_Result.put(file);
        }
        p_CallbackContext.success(a_Result);
    }

    @ActionHandler(value = "isFile", async = true)
    public void performFileCheck(JSONArray p_Params, CallbackContext p_CallbackContext)
                    throws MissingParameterException, InvalidParameterException {
        String a_Path = this.getParam(p_Params, 0, "URI");

        // The service's result is only compared with null. Any non-null return counts as true, and
        // the caller gets a boolean, not the returned value.
        this.sendSuccessCallback(p_CallbackContext, "isFile", mFileService.isFile(a_Path) != null);
    }

    @ActionHandler(value = "isDir", async = true)
    public void performDirCheck(JSONArray p_Params, CallbackContext p_CallbackContext)
                    throws MissingParameterException, InvalidParameterException {
        String a_Path = this.getParam(p_Params, 0, "URI");

        // Same null test as isFile, answered under the key isDir.
        this.sendSuccessCallback(p_CallbackContext, "isDir", mFileService.isDirectory(a_Path) != null);
    }

    @ActionHandler(value = "readJson", async = true)
    public void performReadJsonFile(JSONArray p_Params, CallbackContext p_CallbackContext)
                    throws MissingParameterException, InvalidParameterException, FileNotFoundException, IOException {
        String a_Path = this.getParam(p_Params, 0, "URI");

        // The bytes are decoded with the platform default charset. The first non-blank character
        // picks the JSON type: "[" parses as an array, and anything else parses as an object,
        // including empty text, which then fails. A parse failure is rethrown as an IOException
        // that carries the whole file content, so the IOException handler answers it with code
        // 110.
        String a_Content = new String(this.readFile(a_Path));
        if (a_Content.trim().startsWith("[")) {
            try {
                p_CallbackContext.success(new JSONArray(a_Content));
            } catch (JSONException e) {
                throw new IOException("Invalid JSON content: " + a_Content, e);
            }
        } else {
            try {
                p_CallbackContext.success(new JSONObject(a_Content));
            } catch (JSONException e) {
                throw new IOException("Invalid JSON content: " + a_Content, e);
            }
        }
    }

    @ActionHandler(value = "readText", async = true)
    public void performReadTextFile(JSONArray p_Params, CallbackContext p_CallbackContext)
                    throws MissingParameterException, InvalidParameterException, FileNotFoundException, IOException {
        String a_Path = this.getParam(p_Params, 0, "URI");

        // Decoded with the platform default charset, the same way as readJson.
        p_CallbackContext.success(new String(this.readFile(a_Path)));
    }

    @ActionHandler(value = "readBlob", async = true)
    public void performReadBlobFile(JSONArray p_Params, CallbackContext p_CallbackContext)
                    throws MissingParameterException, InvalidParameterException, FileNotFoundException, IOException {
        String a_Path = this.getParam(p_Params, 0, "URI");

        // The raw bytes are passed to the callback as binary data, with no decoding.
        p_CallbackContext.success(this.readFile(a_Path));
    }

    /**
     * Reads the whole file into memory, so the file's size sets the size of the array. The output
     * buffer closes first and the input stream closes in the outer finally, so the input is closed
     * even when copying fails. A missing file surfaces as the FileNotFoundException declared by
     * the service's read.
     */
    private byte[] readFile(String path) throws FileNotFoundException, IOException {
        InputStream a_In = mFileService.read(path).getInputStream();
        try {
            ByteArrayOutputStream a_Out = new ByteArrayOutputStream();
            try {
                StreamUtils.copy(a_In, a_Out);
                return a_Out.toByteArray();
            } finally {
                a_Out.close();
            }
        } finally {
            a_In.close();
        }
    }

    @ActionHandler(value = "writeJson", async = true)
    public void performWriteJsonFile(JSONArray p_Params, CallbackContext p_CallbackContext)
                    throws MissingParameterException, InvalidParameterException, FileExistsException, IOException {
        String a_Path = this.getParam(p_Params, 0, "URI");
        FileStorageType a_Storage = this.getParam(p_Params, 1, FileStorageType.class, "storage type");
        String a_Data;
        // Parameter 2 is tried first as a JSON object and then as an array. A string, number or
        // anything else is rejected as invalid parameter 2. toString re-serializes the data
        // without whitespace, so the caller's formatting is not kept.
        try {
            a_Data = p_Params.getJSONObject(2).toString();
        } catch (JSONException e) {
            try {
                a_Data = p_Params.getJSONArray(2).toString();
            } catch (JSONException e1) {
                throw new InvalidParameterException(2, "The data is no valid JSON string.");
            }
        }
        // The stream is opened only after the data has been validated, so invalid data never
        // reaches the file service. This write call is the only step that can raise the declared
        // FileExistsException.
        OutputStream a_Out = mFileService.write(a_Path, a_Storage);
        try {
            // Encoded with the platform default charset, so text read back with readJson decodes
            // the same way on the same device.
            a_Out.write(a_Data.getBytes());
        } finally {
            a_Out.close();
        }
        // Success is sent only after close has returned without an exception. A failed write or
        // close skips it and propagates as an IOException.
        p_CallbackContext.success();
    }

    @ActionHandler(value = "writeText", async = true)
    public void performWriteTextFile(JSONArray p_Params, CallbackContext p_CallbackContext)
                    throws MissingParameterException, InvalidParameterException, FileExistsException, IOException {
        String a_Path = this.getParam(p_Params, 0, "URI");
        FileStorageType a_Storage = this.getParam(p_Params, 1, FileStorageType.class, "storage type");
        // Unlike writeJson, the content must already be a string. It is written as given, with no
        // validation.
        String a_Content = this.getParam(p_Params, 2, "text content");

        OutputStream a_Out = mFileService.write(a_Path, a_Storage);
        try {
            a_Out.write(a_Content.getBytes());
        } finally {
            a_Out.close();
        }
        p_CallbackContext.success();
    }

    @ActionHandler(value = "delete", async = true)
    public void performDelete(JSONArray p_Params, CallbackContext p_CallbackContext)
                    throws MissingParameterException, InvalidParameterException, IOException {
        String a_Path = this.getParam(p_Params, 0, "URI");

        // The path is passed straight to the service, and success follows only if delete does not
        // throw.
        mFileService.delete(a_Path);
        p_CallbackContext.success();
    }

    @ExceptionHandler(FileNotFoundException.class)
    public void onFileNotFoundException(FileNotFoundException p_Exception, CallbackContext p_CallbackContext) {
        LOG.e(TAG, p_Exception.getMessage(), p_Exception);
        sendErrorCallback(p_CallbackContext, EC_FILE_NOT_FOUND, p_Exception.getMessage(), p_Exception);
    }

    @ExceptionHandler(FileExistsException.class)
    public void onFileExistsException(FileExistsException p_Exception, CallbackContext p_CallbackContext) {
        LOG.e(TAG, p_Exception.getMessage(), p_Exception);
        sendErrorCallback(p_CallbackContext, EC_FILE_EXISTS, p_Exception.getMessage(), p_Exception);
    }

    /**
     * This also catches the IOException that readJson raises for invalid JSON, so malformed
     * content is reported as an I/O error.
     */
    @ExceptionHandler(IOException.class)
    public void onIOException(IOException p_Exception, CallbackContext p_CallbackContext) {
        LOG.e(TAG, p_Exception.getMessage(), p_Exception);
        sendErrorCallback(p_CallbackContext, EC_IO, p_Exception.getMessage(), p_Exception);
    }
}
