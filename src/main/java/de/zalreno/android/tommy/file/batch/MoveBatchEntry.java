/*
 * Moves one file as a batch step after recording backups of both ends. The source is backed up
 * because the move takes it away, and the target because it will be deleted or newly created. Any
 * existing target is deleted, and the deletion is checked before FileUtils.move runs. The same
 * class also serves as the inverse step that createBackup records, moving a backup copy back onto
 * its original path.
 */
package de.zalreno.android.tommy.file.batch;

import android.util.Log;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MoveBatchEntry extends FileBatchEntry
{
    private static final String TAG                         = "FileBatch";

    private static final long   serialVersionUID            = 8032786630393538792L;

    private final String        mSrcPath;

    private final String        mTargetPath;

    MoveBatchEntry(String srcPath, String targetPath, FileUpdateBatch.Builder rollbackBuilder)
    {
        super(rollbackBuilder);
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
            Log.d(TAG, "Moving file from '" + mSrcPath + "' to '" + mTargetPath + "'...");
        }

        File srcFile = new File(mSrcPath);
        File targetFile = new File(mTargetPath);

        if(!srcFile.isFile())
        {
            throw new FileNotFoundException("File " + mSrcPath + " not found.");
        }

        // Create backup
        createBackup(mSrcPath);
        // Recorded after the source backup, so in the reversed rollback the target is restored or
        // removed first, and the source is then moved back from its copy.
        createBackup(mTargetPath);

        if(targetFile.isFile())
        {
            // Delete the already backed-up target file.
            targetFile.delete();
            // Checking isFile after delete detects a failed delete, because File.delete signals
            // failure only through its return value.
            if(targetFile.isFile())
            {
                throw new IOException("Unable to delete file: " + mTargetPath);
            }
            else if(isLoggable)
            {
                Log.d(TAG, "Target file '" + mTargetPath + "' deleted.");
            }
        }

        // Move file
        FileUtils.move(srcFile, targetFile);

        if(isLoggable)
        {
            Log.d(TAG, "File '" + mSrcPath + "' moved to '" + mTargetPath + "'.");
        }

        // Update progress monitor.
        monitor.worked(1);

        // Notifiy listeners.
        monitor.fireNotification(false);
    }
}
