/*
 * Extracts a zip file from disk, sending each file entry to the directory of the first name
 * pattern that fully matches it. The entry count is read once at construction and serves as the
 * working steps. perform() compiles the patterns, streams the zip and checks each target path. It
 * then calls the inherited backup step and copies the bytes, ticking the monitor once per
 * extracted file.
 */
package de.zalreno.android.tommy.file.batch;

import android.util.Log;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * A batch entry which unzips a zip file into target directories chosen by patterns on the entry names.<br>
 */
public class UnzipBatchEntry extends FileBatchEntry {

    //  Internal fields.
    private static final long serialVersionUID = 5791493801115357485L;
    private static final String TAG = "FileBatch";

    //  Fields.
    private final String mZipPath;
    /**
     * Maps a regular expression on the zip entry name to a target directory path; insertion order
     * decides which pattern is tried first.
     */
    private final LinkedHashMap<String, String> mTargetPaths;
    /**
     * Number of entries in the zip's central directory, fixed at construction.
     */
    private final int mWorkingSteps;

    //  Constructors.

    UnzipBatchEntry(String zipPath, LinkedHashMap<String, String> targetPaths, FileUpdateBatch.Builder rollbackBuilder) throws IOException {
        super(rollbackBuilder);
        mZipPath = zipPath;
        mTargetPaths = targetPaths;
        // Opening the zip here makes construction fail early with an IOException if the file is
        // missing or not a readable zip.
        try (final ZipFile zipFile = new ZipFile(zipPath)) {
            mWorkingSteps = zipFile.size();
        }
    }

    //  Methods.

    @Override
    public int getWorkingSteps() {
        return mWorkingSteps;
    }

    @Override
    public void perform(ProgressMonitor monitor) throws IOException {
        //  Local variables.
        final boolean debug = Log.isLoggable(TAG, Log.DEBUG);

        //  Unzip.
        if (debug) {
            Log.d(TAG, "Unzipping file '" + mZipPath + "'...");
        }

        // Patterns are compiled once per perform call, and the LinkedHashMap keeps the order of
        // mTargetPaths.
        final LinkedHashMap<Pattern, File> targetPaths = new LinkedHashMap<>();
        for (final Map.Entry<String, String> targetPathEntry : mTargetPaths.entrySet()) {
            targetPaths.put(
                    Pattern.compile(targetPathEntry.getKey()),
                    new File(targetPathEntry.getValue())
            );
        }

        try (final ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(mZipPath)))) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                final String name = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    continue;
                }
                File targetDir = null;
                for (final Map.Entry<Pattern, File> pathEntry : targetPaths.entrySet()) {
                    final Pattern pattern = pathEntry.getKey();
                    // matches() needs the whole name to match: with 'img/.*' mapped to /a before
                    // '.*' mapped to /b, 'img/x.png' goes to /a and 'x.png' goes to /b.
                    if (pattern.matcher(name).matches()) {
                        targetDir = pathEntry.getValue();
                        break;
                    }
                }
                // An unmatched entry aborts the whole unzip, and files already written stay in
                // place.
                if (targetDir == null) {
                    throw new IOException("No target directory defined for zip entry: " + name);
                }

                // The full entry name, including its folders, is appended to the target directory,
                // so 'img/x.png' under /a becomes /a/img/x.png.
                final File targetFile = new File(targetDir, name);
                // Reject entries which would be written outside of the target directory.
                final String targetDirPath = targetDir.getCanonicalPath() + File.separator;
                // The trailing separator keeps a sibling such as /a2 from passing as inside /a;
                // 'img/../../x' under /a resolves to /x and is rejected.
                if (!targetFile.getCanonicalPath().startsWith(targetDirPath)) {
                    throw new IOException("Zip entry outside of target directory: " + name);
                }
                final String absolutePath = targetFile.getAbsolutePath();
                if (debug) {
                    Log.d(TAG, "Unzipping '" + name + "' to '" + absolutePath + "'...");
                }
                monitor.fireNotification(true);
                // The backup call comes before the copy, so it runs while any previous file at
                // that path is still in place.
                createBackup(absolutePath);
                // The stream is positioned at the current entry and reports end of data at that
                // entry's end, so only its bytes are read.
                FileUtils.copy(zipInputStream, targetFile);
                if (debug) {
                    Log.d(TAG, "Entry '" + name + "' unzipped.");
                }
                // Progress advances by one per extracted file, between the busy notification set
                // before and cleared after.
                monitor.worked(1);
                monitor.fireNotification(false);
            }
        }
    }

}
