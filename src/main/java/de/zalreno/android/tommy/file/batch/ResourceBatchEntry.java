/*
 * Base for the steps of a resource batch, parallel to FileBatchEntry but bound to a
 * ResourceUpdateBatch.Builder, with a perform that also receives a FileService and a
 * ResourceStorageEditor. createBackup copies an existing file to a random name in that builder's
 * backup directory and records a move back, or records a removal for a missing path, so the
 * builder gathers the inverse steps.
 */
package de.zalreno.android.tommy.file.batch;

import android.util.Log;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.FileUtils;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.ResourceStorageEditor;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

public abstract class ResourceBatchEntry implements Serializable
{
    private static final String TAG                       = "ResourceUpdateBatch";

    private static final long serialVersionUID = 1L;

    private final ResourceUpdateBatch.Builder mRollbackBuilder;

    protected ResourceBatchEntry(ResourceUpdateBatch.Builder rollbackBuilder)
    {
        mRollbackBuilder = rollbackBuilder;
    }

    protected void createBackup(String filePath) throws IOException
    {
        // A null builder turns backups off, so steps created without a rollback builder change
        // files without recording anything.
        if(filePath == null || mRollbackBuilder == null) return;

        File file = new File(filePath);

        if(file.isDirectory())
        {
            // Skip directories, only files will be backed up.
            return;
        }

        if(file.isFile())
        {
            File backupFile = getBackupFile();

            if(Log.isLoggable(TAG, Log.DEBUG))
            {
                Log.d(TAG, "Backup: Copy original file '" + filePath + "' to backup location '" + backupFile + "'.");
            }
            FileUtils.copy(file, backupFile);

            mRollbackBuilder.moveFile(backupFile.getAbsolutePath(), filePath);
        }
        else
        {
            // File doesn't exist, mark it as none-existing to remove it during rollback.
            mRollbackBuilder.removeFile(filePath);

            if(Log.isLoggable(TAG, Log.DEBUG))
            {
                Log.d(TAG, "Backup: Mark '" + filePath + "' as none-existing.");
            }
        }
    }

    private File getBackupFile()
    {
        // A fresh UUID per call keeps backups of the same path from colliding.
        return new File(mRollbackBuilder.getBackupDir(), UUID.randomUUID().toString());
    }

    public abstract void perform(ProgressMonitor monitor, FileService fileService, ResourceStorageEditor editor) throws IOException;

    /**
     * Returns one unit per step, matching the monitor.worked(1) call in each of the subclasses
     * shown.
     */
    public int getWorkingSteps()
    {
        // Each resource requires one step.
        return 1;
    }
}
