package de.zalreno.android.tommy.file.batch;

import android.util.Log;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.FileUtils;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.ResourceStorageEditor;
import de.zalreno.android.tommy.file.remote.DownloadTarget;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A batch of resource update entries which can be performed and rolled back.<br>
 * Its state is saved to the backup directory after each performed entry.<br>
 */
public final class ResourceUpdateBatch implements Serializable {

    //  Internal fields.
    private static final long serialVersionUID = -4503425094343449376L;
    private static final String TAG = "ResourceUpdateBatch";

    //  Fields.
    private final List<ResourceBatchEntry> mEntries;
    /**
     * Set once rollback() starts and kept afterwards, so a repeated rollback() continues the same
     * pinned batch instead of building a new one from the builder.
     */
    private ResourceUpdateBatch mRollbackBatch;

    /**
     * The entries created by the builder receive this same rollback builder. It is null for a
     * rollback batch, so a rollback batch never saves its state. It stays after rollback() for
     * cleanup().
     */
    private Builder mRollbackBuilder;

    //  Constructors.

    ResourceUpdateBatch(List<ResourceBatchEntry> entries, Builder rollbackBuilder) {
        // The list is copied so that a later reset() or new additions on the builder do not change
        // this batch. perform() removes entries from this copy only.
        mEntries = new LinkedList<>(entries);
        mRollbackBuilder = rollbackBuilder;
        mRollbackBatch = null;
        // The initial state is written before anything is performed. For a rollback batch this
        // does nothing.
        save();
    }

    //  Private methods.

    private ResourceUpdateBatch getRollback() {
        final ResourceUpdateBatch rollbackBatch;
        if (mRollbackBatch != null) {
            rollbackBatch = mRollbackBatch;
        } else {
            // Until rollback() pins the result, each call builds a fresh batch from the builder's
            // current entries. The rollback sizes therefore reflect the entries recorded so far.
            rollbackBatch = mRollbackBuilder == null ? null : mRollbackBuilder.build();
        }
        return rollbackBatch;
    }

    //  Methods.

    public synchronized int getSize() {
        return mEntries.size();
    }

    public synchronized int getWorkingSteps() {
        int workingSteps = 0;
        for (final ResourceBatchEntry resourceBatchEntry : mEntries) {
            workingSteps += resourceBatchEntry.getWorkingSteps();
        }
        return workingSteps;
    }

    public synchronized int getRollbackSize() {
        final ResourceUpdateBatch rollbackBatch = getRollback();
        return rollbackBatch == null ? 0 : rollbackBatch.getSize();
    }

    public synchronized int getRollbackWorkingSteps() {
        final ResourceUpdateBatch rollbackBatch = getRollback();
        return rollbackBatch == null ? 0 : rollbackBatch.getWorkingSteps();
    }

    public synchronized void perform(ProgressMonitor monitor, FileService fileService, ResourceStorageEditor resourceStorageEditor) throws IOException {
        if (monitor == null) {
            throw new IllegalArgumentException("The monitor is null.");
        }
        if (fileService == null) {
            throw new IllegalArgumentException("The file service is null.");
        }
        if (resourceStorageEditor == null) {
            throw new IllegalArgumentException("The editor is null.");
        }
        // Each entry is removed as soon as it succeeds, so the saved state holds just the entries
        // still to do. A failing entry stays at the head, and its exception propagates after the
        // state is saved.
        final Iterator<ResourceBatchEntry> entryIterator = mEntries.listIterator();
        while (entryIterator.hasNext()) {
            final ResourceBatchEntry resourceBatchEntry = entryIterator.next();
            boolean remove = false;
            try {
                resourceBatchEntry.perform(monitor, fileService, resourceStorageEditor);
                remove = true;
            } finally {
                if (remove) {
                    entryIterator.remove();
                }
                // The state is saved after every entry, whether it succeeded or not, so the file
                // reflects progress up to the last attempted entry.
                save();
            }
        }
    }

    public synchronized boolean isRollbackPerformed() {
        return mRollbackBatch != null;
    }

    public synchronized void rollback(ProgressMonitor monitor, FileService fileService, ResourceStorageEditor resourceStorageEditor) throws IOException {
        if (monitor == null) {
            throw new IllegalArgumentException("The monitor is null.");
        }
        if (fileService == null) {
            throw new IllegalArgumentException("The file service is null.");
        }
        if (resourceStorageEditor == null) {
            throw new IllegalArgumentException("The editor is null.");
        }
        // The batch is pinned. Later calls skip the rebuild, and save() no longer writes this
        // batch's state.
        mRollbackBatch = getRollback();
        // If the rollback fails midway, its performed entries are already removed from the pinned
        // batch. Calling rollback() again continues with the rest.
        if (mRollbackBatch != null) {
            mRollbackBatch.perform(monitor, fileService, resourceStorageEditor);
        }
        // This is reached only if the rollback completed. After an exception the pending entries
        // stay.
        mEntries.clear();
    }

    /**
     * Clears the entries, the rollback builder's recorded entries and the whole backup directory.
     * Any failure is only logged.
     */
    public synchronized void cleanup() {
        try {
            mEntries.clear();
            mRollbackBuilder.reset();
            FileUtils.delete(mRollbackBuilder.getBackupDir());
        } catch (final Exception e) {
            Log.d(TAG, "Error while cleaning backup directory.", e);
        }
    }

    /**
     * Writes the whole batch, including the rollback builder and its entries, to a fixed file name
     * in the backup directory, so one directory holds the state of one batch. Failures are logged
     * and do not stop perform().
     */
    private void save() {
        if (mRollbackBuilder == null || mRollbackBatch != null) {
            return;
        }
        final File backupDir = mRollbackBuilder.getBackupDir();
        // The result of mkdirs() is ignored. A missing directory shows up as the logged write
        // failure.
        backupDir.mkdirs();
        try (final ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(new File(backupDir, ".fileupdate.batch"))))) {
            out.writeObject(this);
        } catch (final Exception e) {
            Log.e(TAG, "Error while saving state of file batch.", e);
        }
    }

    //  Inner classes.

    /**
     * An implementation of the builder pattern to create a resource update batch.<br>
     */
    public static final class Builder implements Serializable {

        //  Internal fields.
        private static final long serialVersionUID = -2939891042885228710L;

        //  Fields.
        private final Builder mRollbackBuilder;
        private final File mBackupDir;
        private final LinkedList<ResourceBatchEntry> mEntries;

        //  Constructors.

        /**
         * Creates a builder for a resource update batch.
         * Please note that a backup directory for a batch must not be used for another batch builder except the batch of the builder has been cleaned up before.
         *
         * @param backupDir The backup directory
         */
        public static Builder newBuilder(File backupDir) {
            if (backupDir == null) {
                throw new IllegalArgumentException("The backup dir is null.");
            }
            return new Builder(backupDir, false);
        }

        /**
         * A rollback builder gets no rollback builder of its own, so undo recording goes only one
         * level deep. Both builders share the backup directory.
         */
        Builder(File backupDir, boolean rollback) {
            mBackupDir = backupDir;
            if (rollback) {
                mRollbackBuilder = null;
            } else {
                mRollbackBuilder = new Builder(mBackupDir, true);
            }
            mEntries = new LinkedList<>();
        }

        //  Methods.

        /**
         * Builds the batch.
         *
         * @return The batch
         */
        public ResourceUpdateBatch build() {
            // The batch gets a copy, so the builder can be reset and reused. A rollback builder
            // (the one without a rollback builder) undoes the newest change first. Building also
            // writes the batch state to the backup directory.
            final LinkedList<ResourceBatchEntry> entries = new LinkedList<>(mEntries);
            if (mRollbackBuilder == null) {
                Collections.reverse(entries);
            }
            return new ResourceUpdateBatch(entries, mRollbackBuilder);
        }

        /**
         * Resets the batch.
         */
        public void reset() {
            // Only this builder's entries are cleared. The rollback builder keeps what it
            // recorded.
            mEntries.clear();
        }

        /**
         * Returns the number of batch entries.
         *
         * @return The number of batch entries
         */
        public int getSize() {
            return mEntries.size();
        }

        public File getBackupDir() {
            return mBackupDir;
        }

        /**
         * Deletes a file.
         *
         * @param path The path of the file
         * @return The builder
         */
        public Builder removeFile(String path) {
            if (path == null) {
                throw new IllegalArgumentException("The path is null.");
            }
            // Each entry is given the rollback builder, not this builder.
            mEntries.add(new RemoveResourceBatchEntry(mRollbackBuilder, path));
            return this;
        }

        /**
         * Moves a file.
         *
         * @param sourcePath The source path
         * @param targetPath The target path
         * @return The builder
         */
        public Builder moveFile(String sourcePath, String targetPath) {
            if (sourcePath == null) {
                throw new IllegalArgumentException("The source path is null.");
            }
            if (targetPath == null) {
                throw new IllegalArgumentException("The target path is null.");
            }
            mEntries.add(new MoveResourceFileBatchEntry(mRollbackBuilder, sourcePath, targetPath));
            return this;
        }

        /**
         * size is used as the entry's working steps as given. It is not checked against the zip's
         * contents.
         */
        public Builder unzip(DownloadTarget zip, int size) throws IOException {
            if (zip == null) {
                throw new IllegalArgumentException("The zip is null.");
            }
            mEntries.add(new UnzipResourceBatchEntry(mRollbackBuilder, zip, size));
            return this;
        }

    }

}
