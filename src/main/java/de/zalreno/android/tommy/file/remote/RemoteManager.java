package de.zalreno.android.tommy.file.remote;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.progress.ProgressMessage;
import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.FileUtils;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.TommyRuntimeException;
import de.zalreno.android.tommy.core.config.Configuration;
import de.zalreno.android.tommy.file.UpdateHandler;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Provides methods to manage one or more customer requests
 * to an arbitrary server. The results will be delivered through a callback registered by
 * using a {@link ProgressMonitor}.
 */
@Component
@Singleton
public final class RemoteManager implements Handler.Callback {

    private static final String TAG = "RemoteManager";

    private static final String MSG_KEY_RESUME = "resume";
    private static final String MSG_KEY_DATA = "request";

    private static final String MSG_KEY_CANCELLED = "cancelled";
    private static final String MSG_KEY_STATUS = "requestStatus";

    private static final String DOWNLOAD_DATA_FILE_NAME = "download.dat";

    private static final String TWO_HYPHENS = "--";
    private static final String BOUNDARY = "-----e57b9539-0135-47fb-9257-4954e4454f7c";
    private static final String CRLF = "\r\n";

    private final WeakReference<Application> mApp;
    /**
     * Maps request id to its queued message. An entry exists from queue until handleMessage
     * finishes with it.
     */
    private final ConcurrentHashMap<String, Message> mRequests;
    /**
     * Maps request id to its open connections, so cancel can abort them. The sets are changed only
     * while holding the lock on this.
     */
    private final ConcurrentHashMap<String, Collection<RemoteConnection>> mConnections;

    private final int mReadTimeout;
    private final int mConnectTimeout;
    private final String mUserAgentStr;

    private Handler mHandler;

    @Inject
    RemoteManager(Application app, Configuration config) {
        // A weak reference, so this singleton does not keep the application alive.
        // getCheckedApplication throws once the reference is cleared.
        mApp = new WeakReference<Application>(app);
        mRequests = new ConcurrentHashMap<String, Message>();
        mConnections = new ConcurrentHashMap<String, Collection<RemoteConnection>>();
        mHandler = null;
        // Timeouts and user agent are read once. Later configuration changes are not seen by this
        // instance.
        mReadTimeout = config.getInt("pgx_RemoteApi_ReadTimeout");
        mConnectTimeout = config.getInt("pgx_RemoteApi_ConnectTimeout");
        mUserAgentStr = config.getString("pgx_RemoteApi_UserAgent");
    }

    /**
     * Gets the status of the request stored in the specified
     * {@link ProgressMessage}.
     *
     * @param message The source message.
     * @return The request status.
     */
    public static RequestStatus obtainStatus(ProgressMessage message) {
        if (message == null) {
            throw new IllegalArgumentException("The message is null.");
        }
        try {
            // Any failure, such as missing extras or a wrong type, is rethrown as
            // IllegalArgumentException.
            return (RequestStatus) message.getExtras().getSerializable(MSG_KEY_STATUS);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid progress message.", ex);
        }
    }

    /**
     * Gets the request handle stored in the specified
     * {@link ProgressMessage}.
     *
     * @param message The source message.
     * @return The request handle.
     */
    public static RequestHandle obtainHandle(ProgressMessage message) {
        if (message == null) {
            throw new IllegalArgumentException("The message is null.");
        }
        try {
            // handleMessage puts the handle on the monitor before any notification is fired.
            return (RequestHandle) message.getExtras().getSerializable(MSG_KEY_DATA);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid progress message.", ex);
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one thread and one handler.
     */
    private synchronized void startHandler() {
        if (mHandler == null) {
            // One background thread serves every request, so requests run one after another in
            // queue order, and a long download delays all later ones.
            HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            mHandler = new Handler(thread.getLooper(), this);
        }
    }

    /**
     * Creates and stores a multi-part upload handle.
     *
     * @param url       The url data should be uploaded to.
     * @param headers   Optional request headers.
     * @param urlParams Optional url parameters.
     * @param formData  Optional multi-part form parameters.
     * @param source    The upload source to get data from.
     * @return The created upload request handle.
     * @throws IllegalArgumentException When a parameter is not valid.
     * @throws TommyRuntimeException    When the parameters could not be stored.
     */
    public RequestHandle createMultiPartUploadHandle(String url, Map<String, String> headers, Map<String, String> urlParams,
                                                     Map<String, String> formData, UploadSource source)
            throws IllegalArgumentException, TommyRuntimeException {
        // The request is written to disk at once. start and resume find it only through this file,
        // under handle.getId().
        RequestHandle handle = new RequestHandle(url, headers, urlParams, formData, source, null);
        try {
            save(handle);
        } catch (IOException ex) {
            throw new TommyRuntimeException("Error while storing request data.", ex);
        }
        return handle;
    }

    /**
     * Creates and stores a download handle.
     *
     * @param method        The request method to use on download.
     * @param url           The url data should be downloaded from.
     * @param headers       Optional request headers.
     * @param urlParams     Optional url parameters.
     * @param postProcessor Optional post processor.
     * @return The created download request handle.
     * @throws IllegalArgumentException When a parameter is not valid.
     * @throws TommyRuntimeException    When the parameters could not be stored.
     */
    public RequestHandle createDownloadHandle(RequestMethod method, String url, Map<String, String> headers, Map<String, String> urlParams,
                                              PostProcessor postProcessor)
            throws IllegalArgumentException, TommyRuntimeException {
        RequestHandle handle = new RequestHandle(method, url, headers, urlParams, postProcessor);
        try {
            save(handle);
        } catch (IOException ex) {
            throw new TommyRuntimeException("Error while storing request data.", ex);
        }
        return handle;
    }

    /**
     * Creates and stores an upload handle.
     *
     * @param url           The url data should be uploaded to.
     * @param headers       Optional request headers.
     * @param urlParams     Optional url parameters.
     * @param source        The upload source to get data from.
     * @param postProcessor Optional post processor.
     * @return The created upload request handle.
     * @throws IllegalArgumentException When a parameter is not valid.
     * @throws TommyRuntimeException    When the parameters could not be stored.
     */
    public RequestHandle createUploadHandle(String url, Map<String, String> headers, Map<String, String> urlParams,
                                            UploadSource source, PostProcessor postProcessor)
            throws IllegalArgumentException, TommyRuntimeException {

        RequestHandle handle = new RequestHandle(url, headers, urlParams, source, postProcessor);
        try {
            save(handle);
        } catch (IOException ex) {
            throw new TommyRuntimeException("Error while storing request data.", ex);
        }
        return handle;
    }

    /**
     * Gets the user agent string to use. The string will be included in the
     * http-header section 'User-Agent'.
     */
    public String getUserAgentStr() {
        return mUserAgentStr;
    }

    /**
     * Gets the current application instance.
     *
     * @return The current application instance.
     * @throws IllegalStateException When the application instance is not available.
     */
    private Application getCheckedApplication() throws IllegalStateException {

        Application app = mApp.get();
        if (app == null) {
            throw new IllegalStateException("The application is not avaialble.");
        }
        return app;
    }

    /**
     * Gets the temporary directory used to store request data and files
     * by this instance.
     *
     * @return The temporary directory used to store request data and files
     * by this instance.
     */
    private File getTmpCacheDir() {
        // Layout: external cache dir / RemoteManager / request id / request.dat and download.dat.
        File baseDir = new File(getCheckedApplication().getExternalCacheDir(), getClass().getSimpleName());
        baseDir.mkdirs();
        return baseDir;
    }

    /**
     * Obtains the directory where temporary files used to process a
     * specific request are created.
     *
     * @param requestId A unique identifier for the request for
     *                  which temporary files should be stored. The id must be
     *                  a valid file system path.
     * @return The directory where temporary files used to process
     * a specific request are created.
     */
    private File getRequestDataDir(String requestId) {
        return new File(getTmpCacheDir(), requestId);
    }

    /**
     * Obtain the file which stores all data describing the request
     * with the specified unique identifier. The identifier must be
     * a valid file system path.
     *
     * @param requestId A unique identifier for the request.
     * @return The file where the request data is stored.
     */
    private File getRequestDataFile(String requestId) {
        return new File(getRequestDataDir(requestId), "request.dat");
    }

    /**
     * Starts a new request using the supplied request handle.
     *
     * @param requestId The transaction identifier for the new request to start.
     * @param callback  The callback providing post-request operations. Must not be <code>null</code>.
     * @throws IllegalArgumentException When a parameter is not valid (see parameter description).
     * @throws IllegalStateException    When the android context is not available.
     */
    public void start(String requestId, ProgressMonitor callback)
            throws IllegalArgumentException, IllegalStateException {
        if (requestId == null) {
            throw new IllegalArgumentException("The id is null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("The monitor is null.");
        }
        queue(requestId, false, callback);
    }

    /**
     * Resumes a paused request. Or, if not possible, download the data
     * from the start. If the request was started using a file-upload, the
     * upload always starts from the beginning.
     *
     * @param requestId The id of the request to resume.
     * @param callback  The callback providing post-request operations. Must not be <code>null</code>.
     * @throws IllegalArgumentException When a parameter is not valid (see parameter description).
     * @throws IllegalStateException    When the android context is not available.
     */
    public void resume(String requestId, ProgressMonitor callback)
            throws IllegalArgumentException, IllegalStateException {
        if (requestId == null) {
            throw new IllegalArgumentException("The id is null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("The monitor is null.");
        }
        queue(requestId, true, callback);
    }

    /**
     * Adds the request to the processing queue.
     *
     * @param requestId The id of the request to process.
     * @param resume    Whether the request is or is not a resumed one.
     * @param callback  The callback interface used to continuously pass progress events.
     * @throws IllegalStateException When the context is not available.
     */
    private void queue(String requestId, boolean resume, ProgressMonitor callback) throws IllegalStateException {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "[" + requestId + "] Add request to processing queue (resume: " + resume + ")");
        }
        // Restore request data
        RequestHandle handle = load(requestId);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "[" + requestId + "] Request data: " + handle);
        }

        // load throws IllegalArgumentException for an unknown or unreadable request. In that case
        // nothing is queued and no handler thread is started.
        startHandler();
        // Queue request for later processing (if not already done!)
        Message msg;
        synchronized (this) {
            // A second call for an id that is still queued or running is ignored. This includes a
            // resume for a request that is currently running.
            if (mRequests.containsKey(requestId)) {
                Log.w(TAG, "[" + requestId + "] Request is already queued (ignore this call)");
                return;
            }
            // The message goes into mRequests before it is sent. A pause or abort arriving before
            // the handler runs still finds it, and the check at the start of handleMessage sees
            // it.
            msg = mHandler.obtainMessage();
            msg.obj = callback;
            Bundle body = msg.getData();
            body.putSerializable(MSG_KEY_DATA, handle);
            body.putBoolean(MSG_KEY_RESUME, resume);
            mRequests.put(requestId, msg);
        }
        mHandler.sendMessage(msg);
    }

    /**
     * Loads the request data from the temporary data dir and restores
     * a working instance of {@link RequestHandle}.
     *
     * @param requestId The identifier of the request to restore.
     * @return A valid instance of {@link RequestHandle} representing
     * the specified request.
     * @throws IllegalArgumentException When the request data is not
     *                                  yet saved or broken.
     */
    private RequestHandle load(String requestId) {

        File file = getRequestDataFile(requestId);
        if (!file.exists()) {
            throw new IllegalArgumentException("The request is unknown.");
        }

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (RequestHandle) in.readObject();
        } catch (Exception ex) {
            // Unreadable request data removes the whole request directory, including any partial
            // download. Afterwards the id is unknown.
            cleanup(requestId, true);
            throw new IllegalArgumentException("The request data is invalid.", ex);
        }
    }

    /**
     * Saves the request data contained in the parameter handle.
     * The data will be saved in the temporary cache directory until the
     * request is finished, aborted or fails.
     *
     * @param handle The handle containing the request data to save.
     * @throws IOException When the data could not be saved.
     */
    private void save(RequestHandle handle) throws IOException {

        File file = getRequestDataFile(handle.getId());
        // Creates the request directory if needed and overwrites any earlier request.dat.
        file.getParentFile().mkdirs();

        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(handle);
        }
    }

    /**
     * Pauses a currently performed request.
     *
     * @param requestId The identifier of the request to pause.
     * @throws IllegalArgumentException When the id is <code>null</code>.
     */
    public void pause(String requestId) {
        if (requestId == null) {
            throw new IllegalArgumentException("The id is null");
        }
        cancel(requestId, RequestStatus.PAUSED);
    }

    /**
     * Pauses all known requests.
     */
    public void pause() {
        // Only requests that are queued or running are paused. Iterating the concurrent key set
        // tolerates removals during the loop.
        for (String id : mRequests.keySet()) {
            pause(id);
        }
    }

    /**
     * Aborts a currently performed request and deletes all
     * corresponding temporary files.
     *
     * @param requestId The identifier of the request to abort.
     * @throws IllegalArgumentException When the id is <code>null</code>.
     */
    public void abort(String requestId) throws IllegalArgumentException {
        if (requestId == null) {
            throw new IllegalArgumentException("The id is null");
        }
        cancel(requestId, RequestStatus.ABORTED);
    }

    /**
     * Aborts all requests currently processed or paused.
     */
    public void abort() {
        for (String id : mRequests.keySet()) {
            abort(id);
        }
        // Delete all cached files
        try {
            // Deletes the data of every request, including paused ones that are not in mRequests.
            FileUtils.delete(getTmpCacheDir());
        } catch (Exception ex) {
            Log.e(TAG, "Error while deleting temporary request data.", ex);
        }
    }

    /**
     * Cancels a requests using the supplied reason.
     *
     * @param requestId The identifier of the request to cancel.
     * @param reason    The reason for cancellation.
     */
    private void cancel(String requestId, RequestStatus reason) {
        synchronized (this) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "[" + requestId + "] Cancel request: reason=" + reason);
            }
            // Cancelling only marks the monitor and aborts the open connections. The handler
            // thread acts on the mark at its next handleCancelled check. Ids that are unknown or
            // finished are ignored.
            Message msg = mRequests.get(requestId);
            if (msg != null) {
                ((ProgressMonitor) msg.obj).putExtra(MSG_KEY_CANCELLED, reason);
                // Connections are aborted while holding the lock. Register and release also lock
                // on this, so the set cannot change during the loop.
                Collection<RemoteConnection> connections = mConnections.get(requestId);
                if (connections != null) {
                    for (RemoteConnection connection : connections) {
                        connection.abort();
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "[" + requestId + "] Connection aborted due cancel request");
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets whether the specified request was cancelled or not.
     *
     * @param requestId The request to check.
     * @return Whether or not the specified request was cancelled.
     */
    public boolean isCancelled(String requestId) {

        synchronized (this) {
            Message msg = mRequests.get(requestId);
            // Unknown or finished ids are reported as not cancelled.
            if (msg == null) {
                return false;
            }
            // Get the status to process
            Object extra = ((ProgressMonitor) msg.obj).getSerializableExtra(MSG_KEY_CANCELLED);
            return extra != null;
        }
    }

    /**
     * Whenever a cancellation request was received for
     * the supplied handle, this method will process
     * the cancellation and will throw a {@link RequestCancelledException}.
     * If no cancellation request was received, the method
     * returns normally.
     *
     * @param handle  The request handle to check for cancellation.
     * @param monitor The monitor holding the cancellation state.
     * @throws RequestCancelledException When the supplied handle was cancelled.
     */
    private void handleCancelled(RequestHandle handle, ProgressMonitor monitor)
            throws RequestCancelledException {

        RequestStatus reason = (RequestStatus) monitor.getSerializableExtra(MSG_KEY_CANCELLED);
        if (reason == null) {
            return;
        }
        monitor.putExtra(MSG_KEY_STATUS, reason);

        // Only ABORTED deletes the request directory. PAUSED keeps request.dat and download.dat so
        // resume can continue.
        switch (reason) {
            case ABORTED:
                cleanup(handle.getId(), true);
                break;
            default:
                break;
        }
        // The listener receives the cancel reason as status. The exception then unwinds the
        // transfer up to handleMessage.
        monitor.fireNotification(true);
        throw new RequestCancelledException();
    }

    /**
     * Gets whether the request with the specific identifier is currently
     * paused (not running, but resumable).
     *
     * @param requestId The unique identifier of the request to check.
     */
    public boolean isPaused(String requestId) {
        // Paused means not queued while request.dat remains. A completed request loses
        // request.dat, and an aborted one loses its whole directory.
        return !isQueued(requestId) && getRequestDataFile(requestId).isFile();
    }

    /**
     * Gets whether the request with the specific identifier is currently alive or not.
     *
     * @param requestId The unique identifier of the request to check.
     */
    public boolean isQueued(String requestId) {
        return mRequests.containsKey(requestId);
    }

    /**
     * Request for registering a connection used to communicate
     * to the outside world. Must be released using {@link #releaseConnection(String, RemoteConnection)}
     *
     * @param id         The identifier of the connection.
     * @param connection The connection to register.
     */
    void registerConnection(String id, RemoteConnection connection) {
        synchronized (this) {
            Collection<RemoteConnection> conns;
            // The set is created on the first registration and dropped again in releaseConnection
            // once it is empty.
            if (mConnections.containsKey(id)) {
                conns = mConnections.get(id);
            } else {
                conns = new HashSet<>();
                mConnections.put(id, conns);
            }
            conns.add(connection);
        }
    }

    /**
     * Requests for releasing a connection.
     *
     * @param id         The unique identifier of the connection.
     * @param connection The connection to release.
     */
    void releaseConnection(String id, RemoteConnection connection) {
        synchronized (this) {
            Collection<RemoteConnection> conns = mConnections.get(id);
            if (conns == null) {
                Log.w(TAG, "Trying to release a not registered connection for handle: id=" + id);
                return;
            }
            if (!conns.remove(connection)) {
                Log.w(TAG, "Trying to release a not registered connection for handle: id=" + id);
                return;
            }
            // Cleanup empty sets
            if (conns.isEmpty()) {
                // Empty sets are removed, so cancel finds null for requests with no open
                // connection.
                mConnections.remove(id);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        RequestHandle handle;
        boolean resume;
        String id;
        ProgressMonitor monitor;
        synchronized (this) {
            // Prepare the processing state
            Bundle body = msg.getData();
            // This handle is the instance load read back from disk, not the object returned by a
            // create method.
            handle = (RequestHandle) body.get(MSG_KEY_DATA);
            resume = body.getBoolean(MSG_KEY_RESUME);
            id = handle.getId();
            monitor = (ProgressMonitor) msg.obj;
            // Add the handle to the notifications
            monitor.putExtra(MSG_KEY_DATA, handle);
            // First of all check whether the message should be cancelled...
            try {
                // A request that was cancelled while waiting in the queue stops here, before any
                // START notification. An abort also deletes its stored data.
                handleCancelled(handle, monitor);
            } catch (RequestCancelledException ex) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Skip cancelled request: " + id);
                }
                // no longer queued: a paused request can resume
                mRequests.remove(id);
                return true;
            }
        }

        Log.i(TAG, "[" + id + "] Processing request: " + handle.getRequestMethod() + " " + handle.getUrl());
        // Notify host about start of operation
        sendProgressCallback(RequestStatus.START, 0, 0, monitor);

        // Start doing requests
        try {
            try {
                performRequest(handle, resume, monitor);
                Log.i(TAG, "[" + id + "] Request completed successfully");

            } catch (ConnectTimeoutException | SocketTimeoutException | SocketException | SSLException | UnknownHostException e) {
                // Aborting a connection in cancel makes a blocking read or write fail with one of
                // these exceptions. If a cancel was recorded, handleCancelled turns the failure
                // into RequestCancelledException, so no connection error is reported.
                if (isCancelled(id)) {
                    handleCancelled(handle, monitor);
                }
                Log.e(TAG, "[" + id + "] Error while processing request because of connection problems: " + e.getMessage(), e);
                sendProgressCallback(RequestStatus.ERROR_CONNECTION, -1, -1, monitor);
                monitor.fireNotification(true);
            } catch (IOException ex) {
                // An abort can also fail a blocked read or write with a plain IOException.
                if (isCancelled(id)) {
                    handleCancelled(handle, monitor);
                }
                // The cause is matched only by its simple class name. Any cause with that name is
                // reported as a storage error, whatever errno it carries.
                if (ex.getCause() != null && ex.getCause().getClass().getSimpleName().equals("ErrnoException")) {
                    // HTTP 507 (insufficient storage)
                    monitor.errorCode(UpdateHandler.ERROR_CODE_NOT_ENOUGH_STORAGE_SPACE);
                }
                Log.e(TAG, "[" + id + "] Error while processing request: " + ex.getMessage(), ex);
                // cleanup cached request data
                cleanup(id, true);
                // Notify host
                sendProgressCallback(RequestStatus.ERROR, -1, -1, monitor);
            } catch (Exception ex) {
                if (isCancelled(id)) {
                    handleCancelled(handle, monitor);
                }
                Log.e(TAG, "[" + id + "] Error while processing request: " + ex.getMessage(), ex);
                // cleanup cached request data
                cleanup(id, true);
                // Notify host
                sendProgressCallback(RequestStatus.ERROR, -1, -1, monitor);
            }
        } catch (RequestCancelledException ex) {
            Log.i(TAG, "[" + id + "] Request cancelled successfully");
        } finally {
            synchronized (this) {
                // Only after this does the id count as not queued. isPaused then depends only on
                // whether request.dat still exists.
                mRequests.remove(id);
            }
        }
        return true;
    }

    /**
     * Notifies the host that some state has changed.
     *
     * @param status    The new status (optional, send <code>null</code> to keep it as is).
     * @param worked    The current worked amount (optional, send <code>-1</code> to keep it as is).
     * @param totalWork The total work to do (optional, send <code>-1</code> to keep it as is).
     * @param monitor   The monitor to get notified.
     */
    private void sendProgressCallback(
            RequestStatus status, long worked, long totalWork, ProgressMonitor monitor) {
        // Update status
        if (status != null) {
            // null and -1 mean "leave unchanged". The notification is flagged true when the status
            // or total changed, or when worked is 0 or equal to the total. Plain progress steps in
            // between pass false.
            monitor.putExtra(MSG_KEY_STATUS, status);
        }
        // Update total
        if (totalWork != -1) {
            monitor.setTotal(totalWork);
        }
        // Update done
        if (worked != -1) {
            monitor.worked(worked);
        }

        // Notify monitor
        monitor.fireNotification(totalWork != -1 || status != null
                || monitor.getWorked() == 0 || monitor.getWorked() == monitor.getTotal());
    }

    /**
     * Deletes the temporary cache directory for processing
     * data files of the specified handle.
     *
     * @param id   The id of the handle to delete all cached files
     *             for.
     * @param full Whether all files including the 'download.dat' should
     *             be deleted.
     */
    private void cleanup(String id, boolean full) {
        // The request directory holds request.dat and, for downloads, download.dat. A full cleanup
        // removes the directory and everything in it.
        File dir = getRequestDataDir(id);
        if (dir.exists()) {
            if (full) {
                try {
                    FileUtils.delete(dir);
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "[" + id + "] Temporary request data deleted: " + dir);
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "[" + id + "] Unable to delete request data: " + dir);
                }
            } else {
                // A partial cleanup keeps download.dat and deletes every other file, including
                // request.dat.
                File files[] = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Preserve 'download.dat', delete all other files
                        if (file.getName().equals(DOWNLOAD_DATA_FILE_NAME)) {
                            continue;
                        }
                        try {
                            FileUtils.delete(file);
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "[" + id + "] Temporary request data deleted: " + file);
                            }
                        } catch (Exception ex) {
                            Log.w(TAG, "[" + id + "] Unable to delete request data: " + file);
                        }
                    }
                }
                // Delete directory when empty
                if (dir.list() == null || dir.list().length == 0) {
                    // The directory stays when download.dat was kept. list() returns null on an
                    // I/O error, and deletion is attempted in that case too.
                    dir.delete();
                }
            }
        }
    }

    /**
     * Performs the request described by the handle, including uploads,
     * downloads and post-processing.
     *
     * @param handle  The handle containing the request data to process.
     * @param resume  Whether the request should be resumed or not.
     * @param monitor The callback to provide status information for.
     * @throws IOException             When request could not be fulfilled.
     * @throws TommyException          When request could not be fulfilled.
     * @throws RequestCancelledException When a cancellation request was received.
     */
    private void performRequest(RequestHandle handle, boolean resume, ProgressMonitor monitor)
            throws IOException, TommyException, RequestCancelledException {

        // Steps run in this order: pre-process, resume check, connect, upload, status check,
        // download, post-process, cleanup. Cancellation is checked between steps and inside the
        // transfer loops.
        String id = handle.getId();

        // Do pre-processing
        sendProgressCallback(RequestStatus.PRE_PROCESS, 0, 1, monitor);

        // If we have a parameter source we do not support resuming.
        // Determine resuming for downloading requests only
        long resumePos = !handle.hasUploadableData() ? checkResume(handle, resume) : 0;

        // ...check only, if we reached here no cancellation request is available!
        handleCancelled(handle, monitor);
        // Open remote connection
        try (RemoteConnection connection = new RemoteConnection(this, handle, true, handle.hasUploadableData(),
                false, resumePos, mConnectTimeout, mReadTimeout)) {
            // Handle data uploads
            if (handle.isMultiPartUpload()) {                           // DataSource containing files requires multipart form data
                // The boundary named in this header must be the same string written around each
                // part in upload, and it must not occur inside any part's data.
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            } else if (handle.hasUploadableData()) {                    // Single element uploads.
                // A single upload sends the source bytes unwrapped, with the source's own MIME
                // type and no boundary.
                connection.setRequestProperty("Content-Type", handle.getUploadSource().getMimeType());
            }
            // Connect to server
            connection.connect();

            // Do some uploading...
            upload(handle, connection, monitor);

            // Well... wait for result
            connection.checkStatusCode();

            // Download data
            download(handle, connection, resumePos, monitor);
        }

        // All data uploaded and downloaded. Do post-processing
        sendProgressCallback(RequestStatus.POST_PROCESS, 0, 1, monitor);
        // Do some post-processing
        if (handle.getPostProcessor() != null) {
            // The post processor runs after the connection is closed and before cleanup, so
            // download.dat still exists here.
            handle.getPostProcessor().runProcessor(handle, monitor);
        }
        // cleanup temporary files
        cleanup(id, false);
        // Inform that request was finished successfully (reset total to use busy state)
        sendProgressCallback(null, 1, -1, monitor);
        // The partial cleanup above deleted request.dat. From now on isPaused is false and this id
        // can no longer be started or resumed.
        sendProgressCallback(RequestStatus.COMPLETE, 0, 0, monitor);
    }

    /**
     * @param handle The request data.
     * @param resume Whether to check resuming state or not.
     * @return The offset to start processing and resuming each
     * request. When set to <code>0</code> the request will be processed
     * from its start, when set to the actual download size, processing
     * will continue from this position.
     */
    private long checkResume(RequestHandle handle, boolean resume) {

        // Only requests without uploadable data reach this method, so uploads always restart from
        // zero.
        if (!resume) {
            return 0;
        }
        String id = handle.getId();
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "[" + id + "] Check resuming earlier download");
        }
        DownloadTarget target = handle.getDownloadTarget();
        // The size of data left by an earlier attempt becomes the position the download continues
        // from.
        long size = target.getSize();
        // Nothing to resume...
        if (size == 0) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "[" + id + "] No partial download found");
            }
            return 0;
        }

        // Check server supporting partial content requests
        if (!resumeAvailable(handle, size)) {               // Resuming not possible, start from beginning
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "[" + id + "] Resuming not supported on server side");
            }
            // If the server cannot serve partial content, the old partial data is discarded so the
            // full response is not appended to it.
            target.delete();
            return 0;
        }

        // Resume downloading partial content
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "[" + id + "] Resuming earlier download from position: " + size);
        }
        return size;
    }

    /**
     * Launches a test request starting at the given position
     * and checks whether the server answers with partial content.
     *
     * @param handle The handle to use for the request.
     * @param pos    The position to check for resuming.
     * @return Whether the request can be resumed at the
     * given position.
     */
    private boolean resumeAvailable(RequestHandle handle, long pos) {
        // The probe uses fixed timeouts of 10 * 1000 and 30 * 1000 rather than the configured
        // ones.
        try (RemoteConnection connection = new RemoteConnection(this, handle, true, false,
                true, pos, 10 * 1000, 30 * 1000)) {

            connection.connect();
            // Only 206 Partial Content allows resuming. Any other status, or any exception, means
            // the download restarts from zero.
            return connection.getStatusCode() == HttpURLConnection.HTTP_PARTIAL;
        } catch (Exception ex) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "[" + handle.getId() + "] Error while checking resumable status: " + ex.getMessage(), ex);
            } else {
                Log.d(TAG, "[" + handle.getId() + "] Error while checking resumable status: " + ex.getMessage());
            }
            return false;
        }
    }

    /**
     * Uploads the multipart form data contained in the parameter
     * handle.
     *
     * @param handle     The request data.
     * @param connection The connection to use to communicate
     *                   with the sever.
     * @param monitor      The callback to provide status information for.
     * @throws IOException             When the upload fails.
     * @throws TommyException          When the upload fails.
     * @throws RequestCancelledException When a cancellation request was received.
     */
    private void upload(RequestHandle handle, RemoteConnection connection,
                        ProgressMonitor monitor) throws IOException, TommyException, RequestCancelledException {

        // Without uploadable data nothing is written to the request body.
        if (!handle.hasUploadableData()) {
            // Reset total, this call will set progress-dialogs to standby state,
            // but no data was uploaded so far.
            sendProgressCallback(null, 1, -1, monitor);
            return;
        }

        String id = handle.getId();
        // Set output stream
        try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {

            byte[] buf;

            // Write post parameters, if given
            handleCancelled(handle, monitor);
            Map<String, String> params = handle.getMultipartParameters();
            if (params != null && !params.isEmpty()) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "[" + id + "] Uploading multipart parameters...");
                }

                for (Map.Entry<String, String> entry : params.entrySet()) {
                    handleCancelled(handle, monitor);
                    // Each part is "--", the boundary and CRLF, then the part headers, an empty
                    // line, the body and a closing CRLF.
                    out.writeBytes(TWO_HYPHENS);
                    out.writeBytes(BOUNDARY);
                    out.writeBytes(CRLF);
                    out.writeBytes("Content-Disposition: form-data; name=\"");
                    // writeBytes keeps only the low eight bits of each char, so keys, file names
                    // and MIME types must be single-byte characters. Only the values are written
                    // as UTF-8.
                    out.writeBytes(entry.getKey());
                    out.writeBytes("\"");
                    out.writeBytes(CRLF);
                    out.writeBytes("Content-Type: text/plain; charset=UTF-8");
                    out.writeBytes(CRLF);
                    out.writeBytes(CRLF);
                    // Encode the value as announced in the part header
                    out.write(entry.getValue().getBytes("UTF-8"));
                    out.writeBytes(CRLF);
                    out.flush();
                }
            }
            // write file upload stuff
            UploadSource source = handle.getUploadSource();
            // A multipart request may carry only form fields and no file part.
            if (source == null) {
                // Reset total, this call will set progress-dialogs to standby state,
                // but no data was uploaded so far.
                sendProgressCallback(null, 1, -1, monitor);
            } else {
                if (handle.isMultiPartUpload()) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "[" + id + "] Uploading file '" + source.getName() + "'...");
                    }

                    out.writeBytes(TWO_HYPHENS);
                    out.writeBytes(BOUNDARY);
                    out.writeBytes(CRLF);
                    out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"");
                    out.writeBytes(source.getName());
                    out.writeBytes("\"");
                    out.writeBytes(CRLF);
                    out.writeBytes("Content-Type: ");
                    out.writeBytes(source.getMimeType());
                    out.writeBytes(CRLF);
                    out.writeBytes("Content-Transfer-Encoding: binary");
                    out.writeBytes(CRLF);
                    out.writeBytes(CRLF);
                } else {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "[" + id + "] Uploading data...");
                    }
                }

                // The upload total is the source length alone. Multipart headers and form fields
                // are not counted.
                long uploadLength = source.getLength();
                buf = new byte[16 * 1024];
                // Copy bytes
                try (InputStream inputStream = source.getInputStream()) {
                    // Reset total, this call will set progress-dialogs to standby state,
                    // but no data was uploaded so far.
                    sendProgressCallback(null, 1, -1, monitor);
                    // Send upload callback notification
                    sendProgressCallback(RequestStatus.UPLOAD, 0, uploadLength, monitor);

                    int read;
                    // read blocks until at least one byte is available or returns -1 at end of
                    // stream, so the loop ends exactly at the end of the source.
                    while ((read = inputStream.read(buf)) > 0) {
                        handleCancelled(handle, monitor);
                        out.write(buf, 0, read);
                        // Update state
                        sendProgressCallback(null, read, -1, monitor);
                    }
                }
                // Append CRLF to mark end of file.
                if (handle.isMultiPartUpload()) {
                    // This CRLF ends the file body before the closing delimiter.
                    out.writeBytes(CRLF);
                }
            }
            // End multipart transfer
            if (handle.isMultiPartUpload()) {
                // The closing delimiter is "--", the boundary and "--" again. No part may be
                // written after it.
                out.writeBytes(TWO_HYPHENS);
                out.writeBytes(BOUNDARY);
                out.writeBytes(TWO_HYPHENS);
                out.writeBytes(CRLF);
            }
        }
    }

    /**
     * Downloads the response data of the parameter connection.
     *
     * @param handle     The request data.
     * @param connection The connection to use to communicate
     *                   with the sever.
     * @param resumePos  The size to resume downloading from. Set to <code>0</code>
     *                   when not using resuming.
     * @param monitor      The callback to provide status information for.
     * @throws IOException             When something goes wrong during the download.
     * @throws RequestCancelledException When a cancellation request was received.
     */
    private void download(RequestHandle handle, RemoteConnection connection, long resumePos,
                          ProgressMonitor monitor) throws IOException, RequestCancelledException {

        String id = handle.getId();
        // Setup the download
        DownloadTarget target = handle.getDownloadTarget();
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "[" + id + "] Downloading data...");
        }
        long length = connection.getContentLength();
        // Pass the content type to the target
        target.setMimeType(connection.getMimeType());
        // Send 'download'-notification based on the content length returned from
        // the server
        if (length > 0) {
            // When resuming, the server sends only the remaining bytes, so the total is that
            // length plus the resume position, and progress starts at the resume position.
            // Example: 4000 bytes already on disk and a content length of 6000 give worked 4000 of
            // a total 10000.
            sendProgressCallback(RequestStatus.DOWNLOAD, resumePos, length + resumePos, monitor);
        } else {
            sendProgressCallback(RequestStatus.DOWNLOAD, 0, 1, monitor);
        }
        File downloadFile = new File(getRequestDataDir(id), DOWNLOAD_DATA_FILE_NAME);
        downloadFile.getParentFile().mkdirs();

        // Prepare buffer to use for read/write loop
        byte[] buf = new byte[16 * 1024];

        // Open download streams
        try (InputStream downloadData = connection.getInputStream();
             OutputStream fileOut = target.getOutputStream(downloadFile, resumePos > 0)) {
            // Save request data before starting to download
            save(handle);
            // The handle was saved just above, so a pause from here on leaves request.dat for
            // resume to load. The target stream appends when resumePos is positive.
            handleCancelled(handle, monitor);
            int read;
            // Copy download data buffered
            while ((read = downloadData.read(buf)) > 0) {
                fileOut.write(buf, 0, read);
                // Notify pass
                if (length > 0) {        // Only, if content is known
                    // Progress is counted only when the content length is known. Otherwise it
                    // stays at 0 of 1 during the transfer.
                    sendProgressCallback(null, read, -1, monitor);
                }
                handleCancelled(handle, monitor);
            }
        }
        // Download finished - reset worked to indicate busy state
        if (length <= 0) {
            // With an unknown length no progress was reported while reading, so one step is sent
            // here.
            sendProgressCallback(null, 1, -1, monitor);
        }
    }
}
