/*
 * Runs a persisted, resumable list of file steps and can undo them. A Builder collects steps, and
 * each forward builder owns a second builder that the steps fill with inverse steps as they back
 * files up; build() turns either one into a batch. The forward batch serializes itself, with its
 * remaining entries and the rollback builder, to a file in the backup directory on construction
 * and after every step, so Builder.load can resume it. rollback() builds and runs the inverse
 * batch, and cleanup() deletes the backup directory.
 */
package de.zalreno.android.tommy.file.batch;

import android.util.Log;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public final class FileUpdateBatch implements Serializable
{
    private static final String   TAG                       = "FileBatch";

    private static final long     serialVersionUID          = -4855429587511064677L;

    /**
     * Holds the steps still to run. perform removes each one after it succeeds, so the saved state
     * is the unfinished remainder.
     */
    private final List<FileBatchEntry> mEntries;

    /**
     * Null in a batch built by a rollback builder, which makes save() a no-op and getRollback()
     * return null for that batch.
     */
    private Builder mRollbackBuilder;

    private FileUpdateBatch        mRollbackBatch;

    FileUpdateBatch(List<FileBatchEntry> entries, Builder rollbackBuilder)
    {
        mEntries = entries;
        mRollbackBuilder = rollbackBuilder;
        mRollbackBatch = null;

        // Save the state of this batch to the backup dir.
        save();
    }

    /**
     * Until a rollback runs, each call builds a new snapshot from the inverse steps recorded so
     * far, so the rollback size methods reflect the backups made up to that moment.
     */
    private FileUpdateBatch getRollback()
    {
        if(mRollbackBatch != null)
        {
            return mRollbackBatch;
        }

        if(mRollbackBuilder == null)
        {
            return null;
        }

        return mRollbackBuilder.build();
    }

    public synchronized int getSize()
    {
        return mEntries.size();
    }

    public synchronized int getWorkingSteps()
    {
        int workingSteps = 0;

        for(FileBatchEntry entry : mEntries)
        {
            workingSteps += entry.getWorkingSteps();
        }

        return workingSteps;
    }

    public synchronized int getRollbackSize()
    {
        FileUpdateBatch rollbackBatch = getRollback();
        if(rollbackBatch == null)
        {
            return 0;
        }

        return rollbackBatch.getSize();
    }

    public synchronized int getRollbackWorkingSteps()
    {
        FileUpdateBatch rollbackBatch = getRollback();
        if(rollbackBatch == null)
        {
            return 0;
        }

        return rollbackBatch.getWorkingSteps();
    }

    public synchronized void perform(ProgressMonitor monitor) throws IOException
    {
        if(monitor == null)
        {
            throw new IllegalArgumentException("The monitor is null.");
        }

        // The list is the LinkedList copied in Builder.build, so removal through the iterator is
        // supported.
        Iterator<FileBatchEntry> iterator = mEntries.listIterator();
        while(iterator.hasNext())
        {
            FileBatchEntry batchEntry = iterator.next();

            // If a step throws, it stays in the list and the finally block still saves, so a
            // reloaded batch starts again at that step; the exception ends the loop.
            try
            {
                batchEntry.perform(monitor);
                iterator.remove();
            }
            finally
            {
                // Save the new state.
                save();
            }
        }
    }

    public synchronized boolean isRollbackPerformed()
    {
        return mRollbackBatch != null;
    }

    public synchronized void rollback(ProgressMonitor monitor) throws IOException
    {
        if(monitor == null)
        {
            throw new IllegalArgumentException("The monitor is null.");
        }

        // Storing the rollback batch freezes it: later calls return the stored one, and save()
        // stops writing. The builder stays for cleanup(). A second call performs only what the
        // stored batch still holds.
        mRollbackBatch = getRollback();
        if(mRollbackBatch != null)
        {
            mRollbackBatch.perform(monitor);
        }

        // Clear the entries of this batch.
        mEntries.clear();
    }

    /**
     * Clears both entry lists and deletes the backup directory together with the saved state and
     * the backup copies. Failures are only logged at debug level and are not rethrown.
     */
    public synchronized void cleanup()
    {
        try
        {
            mEntries.clear();
            mRollbackBuilder.reset();

            FileUtils.delete(mRollbackBuilder.getBackupDir());
        }
        catch(Exception e)
        {
            Log.d(TAG, "Error while cleaning backup directory.", e);
        }
    }

    /**
     * Skipped for rollback batches, which have no builder, and once a rollback has started, so the
     * state file keeps the last forward state. Write errors are logged rather than thrown, so a
     * step does not fail just because its state could not be stored.
     */
    private void save()
    {
        if(mRollbackBuilder == null || mRollbackBatch != null)
        {
            return;
        }

        File backupDir = mRollbackBuilder.getBackupDir();
        // The constructor saves before any step runs, so the directory may not exist yet.
        backupDir.mkdirs();

        File saveFile = new File(backupDir, ".fileupdate.batch");
        try(ObjectOutputStream objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(saveFile))))
        {
            objectOutputStream.writeObject(this);
        }
        catch(Exception e)
        {
            Log.e(TAG, "Error while saving state of file batch.", e);
        }
    }

    /**
     * Collects steps in call order. A builder from newBuilder is a forward builder holding an
     * inner rollback builder for the same backup directory; the inner builder has none of its own.
     * Each step receives the inner builder for its backups.
     */
    public static final class Builder implements Serializable
    {
        private static final long serialVersionUID = 6211214494439940630L;

        private final File mBackupDir;

        /**
         * Null exactly for the inner rollback builder. build() uses this to decide whether to
         * reverse, and passes it on, so steps built by the rollback builder record no backups.
         */
        private final Builder mRollbackBuilder;

        private final LinkedList<FileBatchEntry> mEntries;

        public static Builder newBuilder(File backupDir)
        {
            if(backupDir == null)
            {
                throw new IllegalArgumentException("The backup dir is null.");
            }

            return new Builder(backupDir, false);
        }

        /**
         * Any failure, such as a missing state file or a stored object that cannot be read or
         * cast, is wrapped in an IOException.
         */
        public static FileUpdateBatch load(File backupDir) throws IOException
        {
            File saveFile = new File(backupDir, ".fileupdate.batch");
            try(FileInputStream fileInputStream = new FileInputStream(saveFile);
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream))
            {
                return (FileUpdateBatch)objectInputStream.readObject();
            }
            catch(Exception e)
            {
                throw new IOException("Error while loading file batch.", e);
            }
        }

        Builder(File backupDir, boolean rollback)
        {
            mBackupDir = backupDir;
            if(rollback)
            {
                mRollbackBuilder = null;
            }
            else
            {
                mRollbackBuilder = new Builder(backupDir, true);
            }

            mEntries = new LinkedList<>();
        }

        public FileUpdateBatch build()
        {
            // Copy entries to prevent further modifications after calling build().
            LinkedList<FileBatchEntry> entries = new LinkedList<>(mEntries);
            // For example, if step one records an inverse for Y and step two one for Z, the
            // rollback batch undoes Z first and then Y; forward batches keep call order.
            if(mRollbackBuilder == null)
            {
                // Reverse entries to perform rollback from newest to oldest change.
                Collections.reverse(entries);
            }

            return new FileUpdateBatch(entries, mRollbackBuilder);
        }

        public void reset()
        {
            mEntries.clear();
        }

        public int getSize()
        {
            return mEntries.size();
        }

        public File getBackupDir()
        {
            return mBackupDir;
        }

        public Builder copyFile(String srcPath, String targetPath)
        {
            if(srcPath == null)
            {
                throw new IllegalArgumentException("The source path is null.");
            }
            if(targetPath == null)
            {
                throw new IllegalArgumentException("The target path is null.");
            }

            // Each step gets this builder's rollback builder rather than this builder, so its
            // backups land in the inverse list.
            mEntries.add(new CopyBatchEntry(srcPath, targetPath, mRollbackBuilder));
            return this;
        }

        public Builder moveFile(String srcPath, String targetPath)
        {
            if(srcPath == null)
            {
                throw new IllegalArgumentException("The source path is null.");
            }
            if(targetPath == null)
            {
                throw new IllegalArgumentException("The target path is null.");
            }

            mEntries.add(new MoveBatchEntry(srcPath, targetPath, mRollbackBuilder));
            return this;
        }

        public Builder removeFile(String path)
        {
            if(path == null)
            {
                throw new IllegalArgumentException("The path is null.");
            }

            mEntries.add(new RemoveBatchEntry(path, mRollbackBuilder));
            return this;
        }

        public Builder unzip(String zipFilePath, LinkedHashMap<String, String> targetPaths) throws IOException
        {
            if(zipFilePath == null)
            {
                throw new IllegalArgumentException("The zip path is null.");
            }
            if(targetPaths == null || targetPaths.isEmpty())
            {
                throw new IllegalArgumentException("The target paths are null or empty.");
            }

            mEntries.add(new UnzipBatchEntry(zipFilePath, targetPaths, mRollbackBuilder));
            return this;
        }
    }
}
