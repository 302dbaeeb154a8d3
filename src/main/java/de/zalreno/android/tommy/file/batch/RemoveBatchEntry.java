/*
 * Deletes one file as a batch step after handing it to the backup, then removes parent directories
 * that became empty. Only the file itself is backed up; the removed directories record nothing.
 */
package de.zalreno.android.tommy.file.batch;

import android.util.Log;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class RemoveBatchEntry extends FileBatchEntry
{
    private static final String TAG                         = "FileBatch";

    private static final long   serialVersionUID            = 6220222188729392257L;

    private final String        mPath;

    RemoveBatchEntry(String path, FileUpdateBatch.Builder rollbackBuilder)
    {
        super(rollbackBuilder);
        mPath = path;
    }

    @Override
    public void perform(ProgressMonitor monitor) throws IOException
    {
        // Notifiy listeners.
        monitor.fireNotification(true);

        boolean isLoggable = Log.isLoggable(TAG, Log.DEBUG);
        if(isLoggable)
        {
            Log.d(TAG, "Deleting file '" + mPath + "'...");
        }

        File file = new File(mPath);

        // Create backup
        createBackup(mPath);

        // Delete file
        FileUtils.delete(file);

        if(isLoggable)
        {
            Log.d(TAG, "File '" + mPath + "' deleted.");
        }

        // If parent directories are empty, delete them as well.
        File parent = file.getParentFile();
        // Walks upward while the parent is an empty directory, treating a null listing as empty.
        // For example, deleting a/b/c/f.txt when c held only that file removes c, then b if it is
        // now empty, and stops at the first non-empty or missing parent.
        while(parent.isDirectory() && (parent.listFiles() == null || parent.listFiles().length == 0))
        {
            FileUtils.delete(parent);
            parent = parent.getParentFile();
        }

        // Update progress monitor.
        monitor.worked(1);

        // Notifiy listeners.
        monitor.fireNotification(false);
    }
}
