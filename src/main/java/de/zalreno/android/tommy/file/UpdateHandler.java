/*
 * Runs a two-phase incremental update of the local resource storage and keeps its progress in a
 * serialized Status enum inside the external "update" directory, so the state outlives the
 * process. prepare downloads a remote file map; when the download finishes, UpdatePostProcessor
 * calls postProcessPrepareUpdate, which compares that map with the current one and records the
 * needed downloads and removals in UpdateData before marking PREPARED. perform then downloads,
 * resumes or skips the changed files, and performUpdateTodos applies the batch through a resource
 * storage editor, writes the new file map, commits and cleans up. Download progress comes back
 * through onProgressMessage wrapped in an UpdateProgressMonitor, whose KEY_CONTEXT extra selects
 * which post-processing step runs. cancel, rollback and getResumableStatus all branch on the
 * persisted status.
 */
package de.zalreno.android.tommy.file;

import android.app.Application;
import android.database.sqlite.SQLiteFullException;
import android.util.Log;

import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.component.Components;
import de.zalreno.android.commons.progress.DefaultProgressMonitor;
import de.zalreno.android.commons.progress.ProgressMessage;
import de.zalreno.android.commons.progress.ProgressMessageReceiver;
import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.FileUtils;
import de.zalreno.android.commons.util.StreamUtils;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.file.batch.FileUpdateBatch;
import de.zalreno.android.tommy.file.batch.ResourceUpdateBatch;
import de.zalreno.android.tommy.file.remote.DownloadTarget;
import de.zalreno.android.tommy.file.remote.FileSource;
import de.zalreno.android.tommy.file.remote.PostProcessor;
import de.zalreno.android.tommy.file.remote.RemoteManager;
import de.zalreno.android.tommy.file.remote.RequestHandle;
import de.zalreno.android.tommy.file.remote.RequestMethod;
import de.zalreno.android.tommy.file.remote.RequestStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Component
@Singleton
public class UpdateHandler implements ProgressMessageReceiver {
    /**
     * Keys of extras put on the caller's progress monitor: whether the run can still be cancelled,
     * and after preparation whether there is anything to update, the new map timestamp, the byte
     * size to download and whether storage looked too small.
     */
    public static final String KEY_UPDATE_CANCELLABLE = "cancellable";
    public static final String KEY_UPDATE_AVAILABLE = "updateAvailable";
    public static final String KEY_UPDATE_TS = "updateTs";
    public static final String KEY_DOWNLOAD_SIZE = "downloadSize";
    public static final String KEY_NOT_ENOUGH_STORAGE_SPACE = "notEnoughStorageSpace";
    
    /**
     * Set as the error code when applying fails with an SQLiteFullException, either thrown
     * directly or as the direct cause of another exception.
     */
    public static final int ERROR_CODE_NOT_ENOUGH_STORAGE_SPACE = 507;
    
    /**
     * Task names passed to working(): each phase reports PREPARE, then REQUEST while downloading,
     * then PROCESS while post-processing or rolling back.
     */
    private static final String TASK_PREPARE = "PREPARE";
    private static final String TASK_REQUEST = "REQUEST";
    private static final String TASK_PROCESS = "PROCESS";
    static final String MSG_KEY_STATUS = "status";
    /**
     * Values passed to setFinished; the two error values reuse the names of RequestStatus
     * constants, so a connection failure finishes with a value distinct from other errors.
     */
    private static final String STATUS_FINISHED = "COMPLETE";
    private static final String STATUS_CANCELLED = "CANCELLED";
    private static final String STATUS_ERROR = RequestStatus.ERROR.name();
    private static final String STATUS_CONNECTION_ERROR = RequestStatus.ERROR_CONNECTION.name();
    
    /**
     * Extra that carries the UpdateData on the caller's monitor; prepare and perform put it there,
     * and the post-processing steps read it back with getSerializableExtra.
     */
    private static final String KEY_UPDATE_DATA = "updateData";

    /**
     * The update directory holds status.dat and the saved UpdateData; prepare deletes and
     * recreates it, and clean deletes it, which makes getStatus report OK again.
     */
    private static final String UPDATE_BASE_DIR = "update";
    private static final String UPDATE_STATUS_FILE = "status.dat";
    private static final String TAG = "UpdateHandler";

    /**
     * Extra on the UpdateProgressMonitor that tells UpdatePostProcessor whether a finished
     * download belongs to prepare or to perform.
     */
    static final String KEY_CONTEXT = "context";
    static final String CONTEXT_PREPARE = "prepare";
    static final String CONTEXT_PERFORM = "perform";
    
    private final FileService mFileService;
    private final FileMapIO mFileMapIO;
    private final RemoteManager mRemoteManager;

    /**
     * Taken from getExternalFilesDir, which Android returns as null when shared storage is not
     * available.
     */
    private final File mUpdateDir;
    /**
     * Notified only after an update has been applied and cleaned; a listener that throws is logged
     * and does not fail the update.
     */
    private final Set<UpdateFinishedListener> mUpdateFinishedListeners;

    @Inject
    UpdateHandler(Application application, FileService fileService, @Named("JSON") FileMapIO fileMapIO,
                  RemoteManager remoteManager) {
        mFileService = fileService;
        mFileMapIO = fileMapIO;
        mRemoteManager = remoteManager;
        mUpdateDir = application.getExternalFilesDir(UPDATE_BASE_DIR);
        // Copied on write: listeners may come and go while an update calls them.
        mUpdateFinishedListeners = new CopyOnWriteArraySet<>();
    }

    /**
     * Persisted by Java serialization in status.dat. The shown code writes PREPARING in prepare,
     * PREPARED after the file map is compared, APPLYING before files are rewritten, and returns to
     * OK when clean deletes the directory; CRITICAL is what getStatus reports when the file cannot
     * be read.
     */
    public enum Status {
        /**
         * The updater is ready to <code>prepare</code> the update.
         */
        OK,

        /**
         * The <code>prepare</code> method is running.
         */
        PREPARING,

        /**
         * The updater is ready to <code>perform</code> the update.
         */
        PREPARED,

        /**
         * The <code>perform</code> method is running.
         */
        APPLYING,

        /**
         * Something went wrong while updating. The status must be reset by calling <code>rollback</code>.
         */
        CRITICAL
    }

    public synchronized Status getStatus() {
        final File statusFile = new File(mUpdateDir, UPDATE_STATUS_FILE);
        // A missing file means no update is in progress, either because none was started or
        // because clean has deleted the directory.
        if (!statusFile.exists()) {
            return Status.OK;
        }
        // Any read or cast failure becomes CRITICAL, which rollback resolves by calling clean.
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(statusFile)))) {
            return (Status) in.readObject();
        } catch (Exception e) {
            Log.e(TAG, "Unknown update status", e);
            return Status.CRITICAL;
        }
    }

    public void addUpdateFinishedListener(UpdateFinishedListener updateFinishedListener){
        mUpdateFinishedListeners.add(updateFinishedListener);
    }

    /**
     * Returns whether the listener was registered.
     */
    public boolean removeUpdateFinishedListener(UpdateFinishedListener updateFinishedListener){
        return mUpdateFinishedListeners.remove(updateFinishedListener);
    }

    /**
     * Returns the timestamp of the prepared update. Returns <code>null</code> if no prepared update exists.
     *
     * @return The timestamp of the prepared update.
     */
    public synchronized Long getResumableStatus() {
        final Status status = getStatus();
        // Only PREPARED and APPLYING have a fully parsed new file map, so only they can report its
        // timestamp; a failure to load UpdateData gives null, the same as having no update.
        switch (status) {
            case PREPARED:
            case APPLYING:
                try {
                    return UpdateData.load(mUpdateDir).getNewFileMapTs();
                } catch (Exception e) {
                    Log.e(TAG, "Unknown update status", e);
                    return null;
                }
        }
        return null;
    }

    /**
     * Reads the current file map of the resource storage and returns its timestamp; -1 is returned
     * when no map exists, when reading fails, or when the parser never reports a timestamp.
     */
    public long getTimestamp() {
        try (ResourceStorageEditor editor = mFileService.createResourceStorageEditor()) {
            try (InputStream in = editor.readFileMap()) {
                // An AtomicReference serves as a mutable holder that the anonymous callback can
                // write to, since captured locals must be effectively final.
                final AtomicReference<Long> timestamp = new AtomicReference<>(-1L);
                
                mFileMapIO.parse(in, new FileMapIO.FileMapParseCallback() {
                    @Override
                    public boolean onTimestampParsed(long ts) throws ParseException {
                        timestamp.set(ts);
                        // Returns false because only the header is needed; the file entries are
                        // not used here.
                        return false;
                    }

                    @Override
                    public boolean onFileEntryParsed(String path, String hash, long size) throws ParseException {
                        // Unused
                        return true;
                    }
                });
                
                return timestamp.get();
            }
        } catch (FileNotFoundException e) {
            return -1;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return -1;
        }

    }

    /**
     * Starts the download of new update data. The update data is prepared and can be performed with <code>perform</code>.
     *
     * @param url             The absolute URL of the update data.
     * @param headers         The HTTP header.
     * @param params          The request parameters.
     * @param progressMonitor The progress monitor.
     */
    public synchronized void prepare(String url, Map<String, String> headers, Map<String, String> params, ProgressMonitor progressMonitor) {
        // Bad arguments and a status other than OK are thrown to the caller; every later failure
        // is reported on the monitor as STATUS_ERROR instead.
        if (url == null) {
            throw new IllegalArgumentException("The URL is null.");
        }
        if (progressMonitor == null) {
            throw new IllegalArgumentException("The progress monitor is null.");
        }
        if (getStatus() != Status.OK) {
            throw new IllegalStateException("The handler is already in updating.");
        }

        // Two PREPARE steps: one after UpdateData is saved and one just before the REQUEST task
        // begins.
        progressMonitor.putExtra(KEY_UPDATE_CANCELLABLE, true).setTotal(2).working(TASK_PREPARE).fireNotification(true);
        Log.i(TAG, "Preparing incremental update...");

        try {
            // Wiping the directory discards any earlier status file and UpdateData, which is only
            // allowed because the status was checked to be OK.
            FileUtils.delete(mUpdateDir);
            mUpdateDir.mkdirs();

            // Initialize the update data
            final UpdateData updateData = new UpdateData(mUpdateDir);
            // Saved before the status becomes PREPARING, so cancel and clean can load it as soon
            // as that status is visible.
            updateData.save();

            setStatus(Status.PREPARING);
            // postProcessPrepareUpdate later reads the UpdateData back from this extra on the
            // caller's monitor.
            progressMonitor.putExtra(KEY_UPDATE_DATA, updateData).worked(1).fireNotification(false);

            // Prepare the request and start downloading the TOMMY file map file
            final RequestHandle requestHandle = mRemoteManager
                    .createDownloadHandle(RequestMethod.GET, url, headers, params, new UpdatePostProcessor());
            // The request id is saved so cancel and clean can abort this download;
            // postProcessPrepareUpdate clears it once the file map has arrived.
            updateData.setDownloadHandle(requestHandle.getId());
            updateData.save();

            // The wrapper makes this handler the receiver of download progress; onProgressMessage
            // and UpdatePostProcessor both cast the monitor they get back to UpdateProgressMonitor
            // to reach the caller's monitor.
            final UpdateProgressMonitor updateProgressMonitor = new UpdateProgressMonitor(this, progressMonitor);
            updateProgressMonitor.putExtra(KEY_CONTEXT, CONTEXT_PREPARE);
            progressMonitor.worked(1).fireNotification(true);
            progressMonitor.working(TASK_REQUEST).setTotal(1).fireNotification(true);

            // Further progress and the final result reach the caller through onProgressMessage and
            // UpdatePostProcessor, not through this method.
            mRemoteManager.start(requestHandle.getId(), updateProgressMonitor);
        } catch (Exception e) {
            Log.e(TAG, "Error while incremental update preparation.", e);
            // The persisted status is left unchanged here, so a failure after the PREPARING write
            // needs rollback, which calls clean.
            progressMonitor.error(e).setFinished(STATUS_ERROR).fireNotification(true);
        }
    }

    /**
     * Starts the download of the actual update data. This method has to be called if <code>prepare</code> finishes
     * successfully and the application wants to perform the update. After calling this method, the current resource is
     * replaced.
     *
     * @param url             The absolute URL of the update data.
     * @param headers         The HTTP header.
     * @param params          The request parameters.
     * @param progressMonitor The progress monitor.
     */
    public void perform(String url, Map<String, String> headers, Map<String, String> params, ProgressMonitor progressMonitor) {
        // Uses the upload form by default, sending the computed download file map as the request
        // body.
        perform(url, headers, params, true, progressMonitor);
    }
    
    public synchronized void perform(String url, Map<String, String> headers, Map<String, String> params,
            boolean uploadFileMap, ProgressMonitor progressMonitor) {
        // Only PREPARED and APPLYING are accepted; APPLYING lets an interrupted apply run again
        // without downloading.
        if (url == null) {
            throw new IllegalArgumentException("The URL is null.");
        }
        if (progressMonitor == null) {
            throw new IllegalArgumentException("The progress monitor is null.");
        }
        final Status updaterStatus = getStatus();
        if (updaterStatus != Status.PREPARED && updaterStatus != Status.APPLYING) {
            throw new IllegalStateException("The handler is not prepared for performing an update.");
        }

        progressMonitor.putExtra(KEY_UPDATE_CANCELLABLE, true).setTotal(2).working(TASK_PREPARE).fireNotification(true);
        Log.i(TAG, "Applying incremental application update...");

        try {
            final UpdateData updateData = UpdateData.load(mUpdateDir);
            progressMonitor.putExtra(KEY_UPDATE_DATA, updateData).worked(1).fireNotification(false);

            // If the update Status is PREPARED and we have files to download...
            if (updaterStatus == Status.PREPARED && updateData.getDownloadFilesCount() > 0) {
                final UpdateProgressMonitor updateProgressMonitor = new UpdateProgressMonitor(this, progressMonitor);
                updateProgressMonitor.putExtra(KEY_CONTEXT, CONTEXT_PERFORM);

                // Try to resume the download
                if (updateData.getDownloadedHandle() != null) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Resuming files from update server...");
                    }

                    try {
                        progressMonitor.worked(1).fireNotification(true);
                        progressMonitor.working(TASK_REQUEST).setTotal(1).fireNotification(true);
                        mRemoteManager.resume(updateData.getDownloadedHandle(), updateProgressMonitor);
                        // Returns right away; the resumed download finishes through
                        // UpdatePostProcessor in the perform context.
                        return;
                    } catch (IllegalArgumentException e) {
                        Log.d(TAG, "Resume failed", e);
                        // The handle was rejected, so the progress is reset to the two PREPARE
                        // steps and a new request is made below.
                        progressMonitor.setTotal(2).working(TASK_PREPARE).fireNotification(true);
                    }
                }

                // If resuming is not possible, start a new request
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Downloading files from update server...");
                }
                final RequestHandle requestHandle;
                // The upload form posts the file map that lists only new or changed files as JSON;
                // the download form sends only the headers and parameters.
                if (uploadFileMap){
                     requestHandle = mRemoteManager
                            .createUploadHandle(url, headers, params, new FileSource(updateData.getDownloadFileMapFile(), "application/json"), new UpdatePostProcessor());
                }else{
                    requestHandle = mRemoteManager
                            .createDownloadHandle(RequestMethod.GET, url, headers, params, new UpdatePostProcessor());
                }

                
                // Saved so a later cancel can pause this request and a later perform can try to
                // resume it.
                updateData.setDownloadHandle(requestHandle.getId());
                updateData.save();

                progressMonitor.worked(1).fireNotification(true);
                progressMonitor.working(TASK_REQUEST).setTotal(1).fireNotification(true);

                mRemoteManager.start(requestHandle.getId(), updateProgressMonitor);
            } else {
                // Nothing to download or the update is already being applied
                progressMonitor.worked(1).fireNotification(true);
                // Reached when only removals are pending or when the status is APPLYING; null
                // means no unzip step is added, and the UpdateData extra put above is what
                // performUpdateTodos reads.
                performUpdateTodos(null, progressMonitor);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while performing the incremental update.", e);
            progressMonitor.error(e).setFinished(STATUS_ERROR).fireNotification(true);
        }
    }

    /**
     * Performs a roll-back of the update.
     *
     * @param progressMonitor The progress monitor.
     */
    public synchronized void rollback(ProgressMonitor progressMonitor) {
        // Always ends by finishing the monitor, as COMPLETE on success or as STATUS_ERROR when any
        // step throws.
        if (progressMonitor == null) {
            throw new IllegalArgumentException("The progress monitor is null.");
        }

        Log.i(TAG, "Performing rollback of incremental application update...");

        Status updateStatus = getStatus();
        try {
            // OK needs no work but is still reported as COMPLETE; the states before APPLYING have
            // not touched resource files, so deleting the temporary data is enough.
            switch (updateStatus) {
                // nothing to do in an OK state
                case OK:
                    break;
                case PREPARING:
                case PREPARED:
                case CRITICAL:
                    clean();
                    break;
                case APPLYING:
                    // APPLYING may have changed resource files, so the backup batch recorded by
                    // the file operations undoes them before the data is deleted.
                    progressMonitor.setTotal(1).working(TASK_PROCESS).fireNotification(true);

                    final UpdateData updateData = UpdateData.load(mUpdateDir);

                    FileUpdateBatch backupBatch = null;
                    try {
                        // A missing or unreadable backup batch is not an error; the rollback
                        // continues with cleanup only.
                        backupBatch = FileUpdateBatch.Builder.load(updateData.getFileOperations().getBackupDir());
                    } catch (IOException ignored) {
                        // continue with no backup batch
                    }

                    if (backupBatch != null) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Undo file updates...");
                        }
                        // Total is the rollback steps plus two: one step reported before undoing
                        // and one after cleanup.
                        progressMonitor.setTotal(backupBatch.getRollbackWorkingSteps() + 2).worked(1)
                                .fireNotification(true);
                        backupBatch.rollback(progressMonitor);
                    } else {
                        progressMonitor.setTotal(2).worked(1).fireNotification(true);
                    }

                    try {
                        // In APPLYING a cleanup failure is only logged and the rollback still
                        // finishes as COMPLETE, while in the other states it reaches the outer
                        // catch and is reported as an error.
                        clean();
                    } catch (TommyException e) {
                        Log.e(TAG, "Error while update cleanup.", e);
                    }

                    progressMonitor.worked(1).fireNotification(true);

                    Log.i(TAG, "Rollback of incremental application update succeeded.");
            }

            Log.i(TAG, "Rollback of incremental application succeeded.");
            progressMonitor.setFinished(STATUS_FINISHED).fireNotification(true);
        } catch (Exception e) {
            Log.e(TAG, "Error while performing the rollback of the incremental update.", e);
            progressMonitor.error(e).setFinished(STATUS_ERROR).fireNotification(true);
        }
    }
    
    /**
     * Try to cancel update process action (either {@link #prepare(String, Map, Map, ProgressMonitor)} or
     * {@link #perform(String, Map, Map, ProgressMonitor)}).
     *Делает все, что необходимо чтобы прекратить выполнение операции обновления, если уже поздно об этом говорить,
     * то не делаем ничего. Метод безопасно несколько раз вызвать.
     *
     * @return true - если обновление можно было отменить, false - если ничего не сделали (поздно уже отменять)
     */
    public synchronized boolean cancel() {
        Status updateStatus = getStatus();
        try {
            // The persisted status decides what can still be stopped; any failure while loading or
            // calling the remote manager is logged and reported as false.
            switch (updateStatus) {
                case OK:
                    return false;
                case PREPARING:
                    // Aborts the file-map request and clears its id, but the status stays
                    // PREPARING, so rollback is needed to return to OK.
                    final UpdateData data = UpdateData.load(mUpdateDir);
                    final String requestHandle = data.getDownloadedHandle();
                    if (requestHandle != null) {
                        mRemoteManager.abort(requestHandle);
                    }
                    data.setDownloadHandle(null);
                    data.save();
                    return true;
                case APPLYING:
                case CRITICAL:
                    //нельзя отменить, когда запустили перезапись.
                    return false;
                default:
                    // Covers PREPARED: the perform download is paused but its handle is kept, so a
                    // later perform can resume it; if the remote manager then reports PAUSED,
                    // onProgressMessage finishes the caller's monitor as CANCELLED.
                    final UpdateData updateData = UpdateData.load(mUpdateDir);
                    final String downloadedHandle = updateData.getDownloadedHandle();
                    if (downloadedHandle != null) {
                        mRemoteManager.pause(downloadedHandle);
                    }
                    return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to cancel update process", e);
            return false;
        }
    }

    /**
     * Deletes temporary update data.
     *
     * @throws TommyException If the temporary update data could not be cleaned.
     */
    public synchronized void clean() throws TommyException {
        // Removing the update directory also removes status.dat, so getStatus reports OK
        // afterwards.
        Log.i(TAG, "Cleaning temporary incremental application update data");
        try {
            // Abort possible pending download requests and cleanup downloaded data
            final UpdateData updateData;
            // Best effort: a missing UpdateData or a failed abort or delete is only logged, so the
            // storage cleanup and directory removal below still run.
            try {
                updateData = UpdateData.load(mUpdateDir);
                final String requestHandle = updateData.getDownloadedHandle();
                if (requestHandle != null) {
                    mRemoteManager.abort(requestHandle);
                }
                DownloadTarget downloadedNewData = updateData.getDownloadedData();
                if (downloadedNewData != null) {
                    downloadedNewData.delete();
                }
                DownloadTarget downloadedFileMap = updateData.getDownloadedFileMap();
                if (downloadedFileMap != null) {
                    downloadedFileMap.delete();
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }

            // Cleanup the resource storage
            try (ResourceStorageEditor editor = mFileService.createResourceStorageEditor()) {
                // Failures from here on are wrapped in TommyException for the caller.
                editor.cleanup();
            }

            // Cleanup our update data directory
            FileUtils.delete(mUpdateDir);
        } catch (Exception e) {
            throw new TommyException("Error while cleaning temporary update data.", e);
        }
    }

    /**
     * Has no fields; it looks up the singleton handler through Components each time it runs. The
     * context extra picks the step, an unknown value does nothing, and a null value makes the
     * string switch throw NullPointerException.
     */
    static final class UpdatePostProcessor implements PostProcessor {
        private static final long serialVersionUID = -9174670718472986353L;
        
        @Override
        public void runProcessor(RequestHandle requestHandle, ProgressMonitor updateProgressMonitor) throws TommyException {
            final UpdateHandler updateHandler = Components.getComponents().getInstance(UpdateHandler.class);
            final String context = updateProgressMonitor.getStringExtra(KEY_CONTEXT);
            switch (context) {
                case CONTEXT_PREPARE:
                    updateHandler.postProcessPrepareUpdate(requestHandle.getDownloadTarget(),
                            ((UpdateProgressMonitor) updateProgressMonitor).getCallbackMonitor());
                    break;
                case CONTEXT_PERFORM:
                    updateHandler.performUpdateTodos(requestHandle.getDownloadTarget(),
                            ((UpdateProgressMonitor) updateProgressMonitor).getCallbackMonitor());
                    break;
            }
        }
    }

    synchronized void postProcessPrepareUpdate(DownloadTarget downloadedFileMap, ProgressMonitor callbackMonitor) {
        // Called when the file-map download finishes. Any failure here calls clean through
        // caughtCleanExecution, so a failed preparation returns the status to OK.
        callbackMonitor.working(TASK_PROCESS).setTotal(1).fireNotification(true);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Computing update operations...");
        }

        try {
            // Restore the UpdateData and save the download-data to resume it later
            final UpdateData updateData = (UpdateData) callbackMonitor.getSerializableExtra(KEY_UPDATE_DATA);
            // The file-map request is finished, so its id is cleared; the stored map is later
            // copied in as the current map by performUpdateTodos and deleted by clean.
            updateData.setDownloadHandle(null);
            updateData.setDownloadedFileMap(downloadedFileMap);
            updateData.save();

            // Create the file operations
            computeUpdateTodos(downloadedFileMap, updateData);

            // Save the update data and update status
            final int downloadFilesCount = updateData.getDownloadFilesCount();
            final long downloadFilesSize = updateData.getDownloadFilesSize();
            updateData.save();
            // PREPARED is written only after the computed operations are saved, so perform always
            // finds complete UpdateData.
            setStatus(Status.PREPARED);

            final int totalWork = updateData.getFileOperations().getSize();

            boolean enoughSpaceAvailable = isEnoughSpaceAvailable(downloadFilesSize);

            // An update counts as available when something must be downloaded or any file
            // operation exists; for example, no changed files and one removed file give a count of
            // 0 and one operation, so the extra is true.
            callbackMonitor.putExtra(KEY_UPDATE_AVAILABLE, downloadFilesCount > 0 || totalWork > 0)
                    .putExtra(KEY_DOWNLOAD_SIZE, downloadFilesSize).putExtra(KEY_UPDATE_TS, updateData.getNewFileMapTs())
                    .putExtra(KEY_NOT_ENOUGH_STORAGE_SPACE, !enoughSpaceAvailable);

            Log.i(TAG, "Update preparation finished (download files: " + downloadFilesCount + " (" + downloadFilesSize + " bytes); " +
                    "file operations: " + totalWork + "; enough storage space on device: " + enoughSpaceAvailable + ")");

            callbackMonitor.worked(1).setFinished(STATUS_FINISHED)
                    .fireNotification(true);
        } catch (Exception e) {
            caughtCleanExecution("Error while update preparation.", e);
            callbackMonitor.error(e).setFinished(STATUS_ERROR)
                    .fireNotification(true);
        }
    }

    /**
     * Builds a path-to-hash map of the current storage, then streams the downloaded map through
     * FileMapSyncHandler; closing the handler after parsing records the removals and closes the
     * download map writer.
     */
    private void computeUpdateTodos(DownloadTarget downloadedFileMap, UpdateData updateData) throws IOException, ParseException {
        final Map<String, String> currentFileMap = new HashMap<>();
        try (ResourceStorageEditor editor = mFileService.createResourceStorageEditor()) {
            try (InputStream in = editor.readFileMap()) {
                mFileMapIO.parse(in, new FileMapIO.FileMapParseCallback() {
                    @Override
                    public boolean onTimestampParsed(long ts) throws ParseException {
                        // Unused
                        return true;
                    }
                    
                    @Override
                    public boolean onFileEntryParsed(String path, String hash, long size) throws ParseException {
                        currentFileMap.put(path, hash);
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            // ignore
        }

        try (FileMapSyncHandler fileMapSyncHandler = new FileMapSyncHandler(currentFileMap, mFileMapIO, updateData)) {
            try (InputStream in = downloadedFileMap.getInputStream()) {
                mFileMapIO.parse(in, fileMapSyncHandler);
            }
        }
    }

    /**
     * Given to the remote manager with this handler as receiver; getCallbackMonitor hands back the
     * caller's monitor so progress and results reach it.
     */
    static final class UpdateProgressMonitor extends DefaultProgressMonitor {
        private final ProgressMonitor mMonitor;

        public UpdateProgressMonitor(ProgressMessageReceiver progressMessageReceiver, ProgressMonitor monitor) {
            super(progressMessageReceiver);
            mMonitor = monitor;
        }

        public ProgressMonitor getCallbackMonitor() {
            return mMonitor;
        }
    }

    /**
     * Compares the new file map with the current one while it is parsed. Each parsed path is taken
     * out of the current map: a new or changed hash is written to the download map and counted, an
     * equal hash is skipped, and paths left over at close are removed. For example, current {a:1,
     * b:2, c:3} and new {a:1, b:9, d:4} give downloads b and d and a removal of c.
     */
    private static class FileMapSyncHandler implements FileMapIO.FileMapParseCallback, AutoCloseable {
        private final Map<String, String> mCurrentFileMap;
        private final UpdateData mUpdateData;
        private final FileMapIO.FileMapWriter mFileMapWriter;
        private final boolean mDebugLog;

        FileMapSyncHandler(Map<String, String> currentFileMap, FileMapIO fileMapIO, UpdateData updateData) throws IOException {
            mCurrentFileMap = currentFileMap;
            mUpdateData = updateData;

            final File fileMapFile = updateData.getDownloadFileMapFile();
            fileMapFile.getParentFile().mkdirs();
            // The download map is written beside UpdateData in the file returned by
            // getDownloadFileMapFile; perform uploads this file.
            mFileMapWriter = fileMapIO.getFileMapWriter(new FileOutputStream(fileMapFile), 0);
            // The debug check is done once instead of for every entry.
            mDebugLog = Log.isLoggable(TAG, Log.DEBUG);
        }

        @Override
        public boolean onTimestampParsed(long timestamp) throws ParseException {
            try {
                // The new timestamp is both kept in UpdateData and written as the header of the
                // download map.
                mUpdateData.setNewFileMapTs(timestamp);
                mFileMapWriter.write(timestamp);
                return true;
            } catch (IOException e) {
                // The callback may only throw ParseException, so write failures are wrapped with
                // offset 0.
                throw new ParseException("Error while creating download FileMap: " + e.getMessage(), 0);
            }
        }

        @Override
        public boolean onFileEntryParsed(String file, String signature, long size) throws ParseException {
            // Removing the entry marks it as still present; a path listed twice in the new map
            // finds nothing the second time and is written and counted again.
            String currentSignature = mCurrentFileMap.remove(file);
            if (currentSignature == null) {
                try {
                    mFileMapWriter.write(file, signature, size);
                } catch (IOException e) {
                    throw new ParseException("Error while creating download FileMap: " + e.getMessage(), 0);
                }
                mUpdateData.addDownload(size);
            } else if (!signature.equals(currentSignature)) {
                if (mDebugLog) {
                    Log.d(TAG, "Update TODO: download update: " + file);
                }
                try {
                    mFileMapWriter.write(file, signature, size);
                } catch (IOException e) {
                    throw new ParseException("Error while creating download FileMap: " + e.getMessage(), 0);
                }
                mUpdateData.addDownload(size);
            }

            return true;
        }

        @Override
        public void close() throws IOException {
            final ResourceUpdateBatch.Builder fileOperations = mUpdateData.getFileOperations();

            // Whatever is left was not in the new map, so each such file is scheduled for removal.
            for (String file : mCurrentFileMap.keySet()) {
                fileOperations.removeFile(file);
            }

            // Close the writers
            if (mFileMapWriter != null) {
                mFileMapWriter.close();
            }
        }
    }

    /**
     * Logs the failure, then deletes the temporary data; a cleanup failure is only logged, so the
     * caller can still report the original error.
     */
    public void caughtCleanExecution(String message, Exception exception) {
        Log.e(TAG, message == null ? "" : message, exception);
        try {
            clean();
        } catch (TommyException e) {
            Log.e(TAG, "Error while update cleanup.", e);
        }
    }

    synchronized void performUpdateTodos(DownloadTarget downloadedNewData, ProgressMonitor progressMonitor) {
        // Not cancellable from here on, because the resource files are about to be rewritten.
        progressMonitor.putExtra(KEY_UPDATE_CANCELLABLE, false).working(TASK_PROCESS).setTotal(1).fireNotification(true);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Performing file update...");
        }

        try {
            final UpdateData updateData = (UpdateData) progressMonitor.getSerializableExtra(KEY_UPDATE_DATA);
            // The download that led here has finished, so its id is cleared and saved.
            updateData.setDownloadHandle(null);
            updateData.save();

            final ResourceUpdateBatch.Builder builder = updateData.getFileOperations();
            // The unzip step is added only when files were expected and a download was delivered;
            // the UpdateData is saved before APPLYING is written, so a later perform in APPLYING
            // can rebuild the same batch.
            if (updateData.getDownloadFilesCount() > 0 && downloadedNewData != null) {
                updateData.setDownloadedData(downloadedNewData);
                builder.unzip(downloadedNewData, updateData.getDownloadFilesCount());
                // Update the UpdateData object
                updateData.save();
            }
            setStatus(Status.APPLYING);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Updating files...");
            }
            final ResourceUpdateBatch updateBatch = builder.build();

            // Total is the batch steps plus four: after the build, after the editor opens, after
            // the commit, and at the end; a batch of 10 steps gives 14.
            progressMonitor.setTotal(updateBatch.getWorkingSteps() + 4).worked(1).fireNotification(true);

            try (ResourceStorageEditor editor = mFileService.createResourceStorageEditor()) {
                progressMonitor.worked(1).fireNotification(false);
                updateBatch.perform(progressMonitor, mFileService, editor);
                progressMonitor.fireNotification(true);
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Processing update batch finished");
                    Log.d(TAG, "Finalizing local resource update");
                }

                // Finalize the resource update and remember the new file map as the current one
                try (InputStream in = updateData.getDownloadedFileMap().getInputStream(); OutputStream out = editor.writeFileMap()) {
                    StreamUtils.copy(in, out);
                }

                editor.commit();
                progressMonitor.worked(1).fireNotification(false);
            }

            try {
                // Deletes the temporary data and the status file, so the handler is back in OK
                // before listeners run.
                clean();
            } catch (TommyException e) {
                Log.e(TAG, "Error while update cleanup.", e);
            }

            Log.i(TAG, "Incremental update finished");

            for (UpdateFinishedListener updateFinishedListener : mUpdateFinishedListeners){
                try {
                    updateFinishedListener.onUpdateFinished();
                }catch (Throwable throwable){
                    Log.e(TAG, "An error occured while calling an UpdateFinishedListener", throwable);
                }
            }

            progressMonitor.worked(1).setFinished(STATUS_FINISHED).fireNotification(true);
        } catch (SQLiteFullException e) {
            caughtCleanExecution("Error while applying incremental update.", e);
            progressMonitor.error(e).errorCode(ERROR_CODE_NOT_ENOUGH_STORAGE_SPACE).setFinished(STATUS_ERROR).fireNotification(true);
        } catch (FileNotFoundException e) {
            caughtCleanExecution("Error while applying incremental update.", e);
            progressMonitor.error(e).setFinished(STATUS_ERROR).fireNotification(true);
        } catch (Exception e) {
            caughtCleanExecution("Error while applying incremental update.", e);
            // Checks only the direct cause and uses an exact class match, so subclasses of
            // SQLiteFullException get no code.
            if (e.getCause() != null && e.getCause().getClass().equals(SQLiteFullException.class)) {
                progressMonitor.error(e).errorCode(ERROR_CODE_NOT_ENOUGH_STORAGE_SPACE).setFinished(STATUS_ERROR).fireNotification(true);
            } else {
                progressMonitor.error(e).setFinished(STATUS_ERROR).fireNotification(true);
            }
        }

    }

    /**
     * Not synchronized itself; each caller in the shown code is a synchronized method. The
     * directory is created first because the status may be written while it is missing.
     */
    private void setStatus(Status status) throws IOException {
        // Save the status
        mUpdateDir.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(
                new BufferedOutputStream(new FileOutputStream(new File(mUpdateDir, UPDATE_STATUS_FILE))))) {
            out.writeObject(status);
        }
    }

    @Override
    public void onProgressMessage(ProgressMonitor progressMonitor, ProgressMessage progressMessage) {
        // The monitor must be the UpdateProgressMonitor given to the remote manager; progress is
        // forwarded to the caller's monitor it wraps.
        progressMonitor = (((UpdateHandler.UpdateProgressMonitor) progressMonitor).getCallbackMonitor());

        final RequestStatus downloadStatus = RemoteManager.obtainStatus(progressMessage);
        switch (downloadStatus) {
            case DOWNLOAD:
                // Copies the download's totals onto the caller's monitor, replacing the one-step
                // REQUEST total.
                progressMonitor.setTotal(progressMessage.getTotal()).worked(progressMessage.getWorked())
                        .fireNotification(false);
                break;

            case PAUSED:
            case ABORTED:
                progressMonitor.setFinished(STATUS_CANCELLED).fireNotification(true);
                break;

            case ERROR:
                progressMonitor.error(new IOException("Error while requesting update data."))
                        .errorCode(progressMessage.getExceptionCode()).setFinished(STATUS_ERROR).fireNotification(true);
                break;
            case ERROR_CONNECTION:
                progressMonitor.error(new IOException("Error while requesting update data."))
                        .setFinished(STATUS_CONNECTION_ERROR).fireNotification(true);
                break;

            // Other statuses finish the monitor only if the message carries an exception; a
            // successful download finishes through UpdatePostProcessor instead.
            default:
                try {
                    progressMessage.checkException();
                } catch (Exception e) {
                    progressMonitor.error(e).setFinished(STATUS_ERROR).fireNotification(true);
                }
        }
    }

    private boolean isEnoughSpaceAvailable(long filesSize) {
        // Starts as false, so a failure to open or cast the editor reports too little space; a
        // ClassCastException from the cast is caught by the general catch.
        boolean isEnough = false;
        try (ResourceFileStorage.ResourceFileStorageEditor editor = (ResourceFileStorage.ResourceFileStorageEditor) mFileService.createResourceStorageEditor()) {
            isEnough = editor.isEnoughStorageSpaceForUpdate(filesSize);
        } catch (IOException e) {
            Log.e(TAG, "Error accessing resourceFileStorage: ", e);
        } catch (Exception e) {
            Log.e(TAG, "Error on auto-closable: ", e);
        }
        return isEnough;
    }
    
}
