/*
 * Copies one file as a single batch step. The source must exist as a regular file. The current
 * target is then handed to the inherited backup so that a rollback can restore or delete it, and
 * only after that is the copy made. Progress counts one unit, with a start and an end notification
 * on the monitor around it.
 */
package de.zalreno.android.tommy.file.batch;

import android.util.Log;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CopyBatchEntry extends FileBatchEntry
{
    private static final String TAG                = "FileBatch";

    private static final long   serialVersionUID   = -8915499285301701546L;

    private final String        mSrcPath;

    private final String        mTargetPath;

    CopyBatchEntry(String srcPath, String targetPath, FileUpdateBatch.Builder updateBuilder)
    {
        super(updateBuilder);
        mSrcPath = srcPath;
        mTargetPath = targetPath;
    }

    @Override
    public void perform(ProgressMonitor monitor) throws IOException
    {
        // Notifiy listeners.
        monitor.fireNotification(true);

        boolean isLoggable = Log.isLoggable(TAG, Log.DEBUG);
        if(isLoggable)
        {
            Log.d(TAG, "Copying file from '" + mSrcPath + "' to '" + mTargetPath + "'...");
        }

        File srcFile = new File(mSrcPath);
        File targetFile = new File(mTargetPath);

        // This check runs before the backup, so a missing source records nothing for rollback and
        // leaves the target untouched.
        if(!srcFile.isFile()) throw new FileNotFoundException("File " + mSrcPath + " not found.");

        // Create backup
        createBackup(mTargetPath);

        // Copy file
        FileUtils.copy(srcFile, targetFile);

        if(isLoggable)
        {
            Log.d(TAG, "File '" + mSrcPath + "' copied to '" + mTargetPath + "'.");
        }

        // Update progress monitor.
        monitor.worked(1);

        // Notifiy listeners.
        monitor.fireNotification(false);
    }
}
