/*
 * Moves one resource file as a step of a resource batch. Paths that are not absolute are resolved
 * through the FileService. Backups are taken of the resolved source and target, any existing
 * target is deleted and checked, and then the file is moved. Progress advances by one and the end
 * notification fires through the chained monitor call.
 */
package de.zalreno.android.tommy.file.batch;

import android.util.Log;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.FileUtils;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.ResourceStorageEditor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MoveResourceFileBatchEntry extends ResourceBatchEntry
{
    private static final String TAG                         = "FileBatch";

    private static final long   serialVersionUID            = 8032786630393538792L;

    private final String mSrcPath;

    private final String mTargetPath;

    MoveResourceFileBatchEntry(ResourceUpdateBatch.Builder rollbackBuilder, String srcPath, String targetPath)
    {
        super(rollbackBuilder);
        mSrcPath = srcPath;
        mTargetPath = targetPath;
    }

    @Override
    public void perform(ProgressMonitor monitor, FileService fileService, ResourceStorageEditor editor) throws IOException
    {
        boolean isLoggable = Log.isLoggable(TAG, Log.DEBUG);
        if(isLoggable)
        {
            Log.d(TAG, "Moving file from '" + mSrcPath + "' to '" + mTargetPath + "'...");
        }

        // A rollback moves a backup back by the absolute paths it recorded.
        File srcFile = new File(new File(mSrcPath).isAbsolute() ? mSrcPath : fileService.getAbsolutePath(mSrcPath));
        File targetFile = new File(new File(mTargetPath).isAbsolute() ? mTargetPath : fileService.getAbsolutePath(mTargetPath));

        if(!srcFile.isFile())
        {
            throw new FileNotFoundException("File " + mSrcPath + " not found.");
        }

        // Create backup of the resolved files
        createBackup(srcFile.getPath());
        // Backing up the target before deleting it lets a rollback restore its contents; a target
        // that does not exist gets a removal recorded instead.
        createBackup(targetFile.getPath());

        if(targetFile.isFile())
        {
            // Delete the already backed-up target file.
            targetFile.delete();
            // Checking isFile after delete detects a failed delete, because File.delete reports
            // failure only through its return value.
            if(targetFile.isFile())
            {
                // The message names the path as given, which may be relative, not the resolved
                // one.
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
        monitor.worked(1).fireNotification(false);
    }
}
