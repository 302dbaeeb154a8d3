/*
 * Extracts a downloaded zip, routing each file by its name either into the resource storage
 * through the editor or into the protected storage through the file service. Names containing a
 * '..' segment abort the unzip before any routing, and names whose target has no storage type are
 * skipped. Only files bound for protected storage pass through the inherited backup step before
 * being overwritten.
 */
package de.zalreno.android.tommy.file.batch;

import android.util.Log;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.FileStorageType;
import de.zalreno.android.tommy.file.ResourceStorageEditor;
import de.zalreno.android.tommy.file.remote.DownloadTarget;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A batch entry which unzips a downloaded zip into the resources or the protected storage.<br>
 */
public class UnzipResourceBatchEntry extends ResourceBatchEntry {

    //  Internal fields.
    private static final long serialVersionUID = -6112066757511475373L;
    private static final String TAG = "ResourceUpdateBatch";

    //  Fields.
    private final DownloadTarget mZip;
    /**
     * Supplied by the caller as the expected file count rather than read from the zip.
     */
    private final int mWorkingSteps;

    //  Constructors.

    UnzipResourceBatchEntry(final ResourceUpdateBatch.Builder rollbackBuilder, final DownloadTarget zip, final int workingSteps) throws IOException {
        super(rollbackBuilder);
        mZip = zip;
        mWorkingSteps = workingSteps;
    }

    //  Private methods.

    private static boolean leavesBaseDir(final String name) {
        // Splits on both slash and backslash and flags any '..' segment: 'a/../b' and 'a\..' are
        // flagged, while 'a..b' is not.
        for (final String segment : name.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    //  Methods.

    @Override
    public int getWorkingSteps() {
        return mWorkingSteps;
    }

    @Override
    public void perform(final ProgressMonitor monitor, final FileService fileService, final ResourceStorageEditor resourceStorageEditor) throws IOException {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Unzipping " + mWorkingSteps + " downloaded files ...");
        }

        // One 16 KiB buffer is reused for every entry.
        final byte[] buffer = new byte[16384];
        try (final ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(mZip.getInputStream()))) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.isDirectory()) {
                    continue;
                }
                final String filename = zipEntry.getName();
                if (leavesBaseDir(filename)) {
                    throw new IOException("Zip entry outside of target directory: " + filename);
                }
                final FileTarget fileTarget = FileTarget.getTarget(filename);
                final FileStorageType fileStorageType = fileTarget.getFileStorageType();
                // Such entries are skipped without a progress tick.
                if (fileStorageType == null) {
                    continue;
                }
                // Only files in the protected storage are backed up, before they are overwritten.
                if (fileStorageType != FileStorageType.RESOURCES) {
                    createBackup(filename);
                }
                // Any non-resource type is written to PROTECTED storage, and try-with-resources
                // closes each output before the next entry.
                try (final OutputStream out = fileStorageType == FileStorageType.RESOURCES ? resourceStorageEditor.write(filename) : fileService.write(filename, FileStorageType.PROTECTED)) {
                    int read;
                    // read returns -1 at the end of the current entry, which ends the copy for
                    // this file only.
                    while ((read = zipInputStream.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    out.flush();
                }
                // The notification is chained on the result of worked, so both happen once per
                // written file.
                monitor.worked(1).fireNotification(false);
            }
        }
    }

}
