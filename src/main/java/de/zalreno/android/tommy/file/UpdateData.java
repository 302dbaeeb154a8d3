/*
 * Tracks the progress of a resource update and persists it as two serialized files in the
 * temporary directory. The object itself goes to update.dat, while the transient file-operations
 * builder is stored separately in file-ops.dat. load restores the object, and getFileOperations
 * lazily reads the builder back or starts a new one. save writes both files, but writes the
 * builder only if it was ever obtained.
 */
package de.zalreno.android.tommy.file;

import de.zalreno.android.tommy.file.batch.ResourceUpdateBatch;
import de.zalreno.android.tommy.file.remote.DownloadTarget;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds the state of a resource update, persisted in the temporary directory.
 */
final class UpdateData implements Serializable {

    /**
     * Kept fixed so that an update.dat saved before a compatible change to this class still
     * deserializes.
     */
    private static final long serialVersionUID = -8854637120026882937L;

    private static final String UPDATE_DATA_FILE = "update.dat";
    private static final String FILE_OPS_DATA_FILE = "file-ops.dat";

    private final File mTempDir;
    private String mDownloadHandleId;
    private DownloadTarget mDownloadedFileMap;
    private DownloadTarget mDownloadedData;
    /**
     * Excluded from update.dat, so it is null after load until getFileOperations reloads it from
     * file-ops.dat.
     */
    private transient ResourceUpdateBatch.Builder mFileUpdates;
    /**
     * The atomics let concurrent addDownload calls update the totals without losing increments;
     * they are restored from update.dat by load.
     */
    private final AtomicInteger mDownloadFilesCount;
    private final AtomicLong mDownloadFilesSize;
    private long mNewFileMapTs;

    UpdateData(File tempDir) {
        mTempDir = tempDir;
        mDownloadFilesCount = new AtomicInteger(0);
        mDownloadFilesSize = new AtomicLong(0L);
    }

    /**
     * Fails with an IOException if update.dat is missing. ClassNotFoundException is wrapped so
     * callers handle a single exception type.
     */
    public static UpdateData load(File tempDir) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(
                new FileInputStream(new File(tempDir, UPDATE_DATA_FILE))))) {
            try {
                return (UpdateData) in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds the path only; the file may not exist yet.
     */
    public File getDownloadFileMapFile() {
        return new File(mTempDir, "download-files.filemap");
    }

    /**
     * Synchronized so that two threads cannot both build or read a separate builder. If
     * file-ops.dat exists, its saved builder is resumed; otherwise a fresh builder rooted at the
     * temporary directory is created.
     */
    public synchronized ResourceUpdateBatch.Builder getFileOperations() throws IOException {
        if (mFileUpdates == null) {
            File file = new File(mTempDir, FILE_OPS_DATA_FILE);
            if (file.isFile()) {
                try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(
                        new FileInputStream(file)))) {
                    mFileUpdates = (ResourceUpdateBatch.Builder) in.readObject();
                } catch (ClassNotFoundException e) {
                    throw new IOException(e.getMessage(), e);
                }
            } else {
                mFileUpdates = ResourceUpdateBatch.Builder.newBuilder(mTempDir);
            }
        }
        return mFileUpdates;
    }

    public void setDownloadHandle(String handleId) {
        mDownloadHandleId = handleId;
    }

    public String getDownloadedHandle() {
        return mDownloadHandleId;
    }

    public void setDownloadedFileMap(DownloadTarget target) {
        mDownloadedFileMap = target;
    }

    public DownloadTarget getDownloadedFileMap() {
        return mDownloadedFileMap;
    }

    public void setDownloadedData(DownloadTarget target) {
        mDownloadedData = target;
    }

    public DownloadTarget getDownloadedData() {
        return mDownloadedData;
    }

    /**
     * Each call counts one file and adds its size. For example, calls with 100 and 250 give a
     * count of 2 and a size of 350.
     */
    public void addDownload(long size) {
        mDownloadFilesCount.incrementAndGet();
        mDownloadFilesSize.addAndGet(size);
    }

    public int getDownloadFilesCount() {
        return mDownloadFilesCount.get();
    }

    public long getDownloadFilesSize() {
        return mDownloadFilesSize.get();
    }

    public void setNewFileMapTs(long newFileMapTs) {
        mNewFileMapTs = newFileMapTs;
    }

    public long getNewFileMapTs() {
        return mNewFileMapTs;
    }

    public void save() throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                new FileOutputStream(new File(mTempDir, UPDATE_DATA_FILE))))) {
            out.writeObject(this);
        }
        // A builder that was never requested stays null, so an existing file-ops.dat is left
        // untouched rather than overwritten.
        if (mFileUpdates != null) {
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                    new FileOutputStream(new File(mTempDir, FILE_OPS_DATA_FILE))))) {
                out.writeObject(mFileUpdates);
            }
        }
    }
}
