/*
 * Base for the steps of a file batch. Each step keeps the rollback builder it was created with,
 * and before changing a path it calls createBackup so that builder collects the inverse step. An
 * existing file is copied to a fresh name in the backup directory and a move back to its path is
 * recorded. A missing file gets a recorded removal instead, so a rollback deletes whatever the
 * step created there.
 */
package de.zalreno.android.tommy.file.batch;

import android.util.Log;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

public abstract class FileBatchEntry implements Serializable
{
    private static final String   TAG                       = "FileBatch";

    private static final long     serialVersionUID          = 1L;

    /**
     * Null for steps made by a rollback builder, so running a rollback records no further backups.
     */
    private final FileUpdateBatch.Builder mRollbackBuilder;

    FileBatchEntry(FileUpdateBatch.Builder rollbackBuilder)
    {
        mRollbackBuilder = rollbackBuilder;
    }

    private File getBackupFile()
    {
        // A random UUID name per call keeps two backups of the same path, such as a file changed
        // by two steps, from overwriting each other.
        return new File(mRollbackBuilder.getBackupDir(), UUID.randomUUID().toString());
    }

    protected void createBackup(String filePath) throws IOException
    {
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

    public abstract void perform(ProgressMonitor monitor) throws IOException;

    /**
     * FileUpdateBatch.getWorkingSteps sums this value over all entries to size the progress total.
     */
    public int getWorkingSteps()
    {
        // Each file requires one step.
        return 1;
    }
}
