package de.zalreno.android.tommy.file.remote;

import android.util.Log;

import de.zalreno.android.commons.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Represents the result of a download request.
 */
public final class DownloadTarget implements Serializable {

    /** Java: The stream serial version UID. */
    private static final long serialVersionUID = -2032660727171043452L;

    /** The log tag. */
    private static final String TAG = "RemoteManager";

    /**
     * The mime type of the downloaded data. <code>null</code> until it has been set by the
     * downloader.
     */
    private String mMimeType = null;

    /** The temporary data storage. */
    private File mFile = null;

    /**
     * Only instantiated within this package.
     */
    DownloadTarget() {
        super();
    }

    /**
     * Get an output stream for writing downloaded data into this download target. The parent
     * directories of the target file are created if necessary.
     *
     * @param downloadedFile
     *            The target file.
     * @param resume
     *            <code>true</code> to append to the existing file content.
     * @return The output stream for writing downloaded data into this download target.
     * @throws FileNotFoundException
     *             If the file could not be created.
     */
    OutputStream getOutputStream(File downloadedFile, boolean resume)
            throws FileNotFoundException {
        mFile = downloadedFile;
        mFile.getParentFile().mkdirs();
        return new FileOutputStream(mFile, resume);
    }

    /**
     * Set the mime type of the downloaded data. Must be set by the downloader.
     *
     * @param mimeType
     *            The downloaded data mime type.
     */
    void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    /**
     * Get the mime type of the downloaded data.
     *
     * @return The downloaded data mime type.
     */
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Get the size ob the downloaded data.
     *
     * @return The size of the downloaded data.
     */
    public long getSize() {
        if (this.mFile == null) return 0L;
        return this.mFile.length();
    }

    /**
     * Make an inputstream for the downloaded data.
     *
     * @return The input stream for the downloaded data. The stream.
     * @throws FileNotFoundException
     *             If the downloaded data file does not exists.
     */
    public InputStream getInputStream() throws FileNotFoundException {
        if (mFile == null) {
            throw new FileNotFoundException("Data not downloaded yet.");
        }
        return new FileInputStream(mFile);
    }

    /**
     * Delete the temporary data stored in this download target.
     */
    public void delete() {
        if (mFile == null) return;
        // delete temporary data
        try {
            FileUtils.delete(mFile);
            // delete parent too if empty
            File parentDir = mFile.getParentFile();
            String[] entries = parentDir.list();
            if (entries == null || entries.length == 0) {
                FileUtils.delete(parentDir);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while deleting temporary download data: " + mFile, e);
        }
    }
}
