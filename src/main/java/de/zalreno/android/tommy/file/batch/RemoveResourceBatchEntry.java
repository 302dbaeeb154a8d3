/*
 * Deletes one resource as a step of a resource batch. The path goes first to the FileService for
 * deletion and then to the storage editor, and progress advances by one with an end notification.
 * No backup is taken here.
 */
package de.zalreno.android.tommy.file.batch;

import android.util.Log;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.ResourceStorageEditor;

import java.io.IOException;

public class RemoveResourceBatchEntry extends ResourceBatchEntry
{
    private static final String TAG = "ResourceUpdateBatch";

    private static final long serialVersionUID = -427582725307672156L;

    private final String mPath;

    RemoveResourceBatchEntry(ResourceUpdateBatch.Builder rollbackBuilder, String path)
    {
        super(rollbackBuilder);
        mPath = path;
    }

    @Override
    public void perform(ProgressMonitor monitor, FileService fileService, ResourceStorageEditor editor) throws IOException
    {
        boolean isLoggable = Log.isLoggable(TAG, Log.DEBUG);
        if(isLoggable)
        {
            // The prefix shows progress so far, read before this step counts its own unit; for
            // example, "[3/10]" means three of ten units are done.
            Log.d(TAG, "[" + monitor.getWorked() + "/" + monitor.getTotal() + "] Deleting file '" + mPath + "'...");
        }

        // Delete file
        fileService.delete(mPath);
        editor.delete(mPath);

        // Update progress monitor.
        monitor.worked(1).fireNotification(false);
    }
}
