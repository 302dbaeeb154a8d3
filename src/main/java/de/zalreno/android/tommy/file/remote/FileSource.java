/*
 * Offers a file on disk as an upload source, with the mime type either given or guessed from the
 * name. Length, name and stream are read from the file on each call rather than at construction,
 * so they reflect the file's state at that moment.
 */
package de.zalreno.android.tommy.file.remote;

import de.zalreno.android.commons.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * File upload source.
 */
public class FileSource implements UploadSource {

    /** Java: The stream serial version UID. */
    private static final long serialVersionUID = 2321852895299622718L;

    private final File mFile;

    private final String mMimeType;

    public FileSource(File file) {
        // A null file fails here with a NullPointerException from getName, before the main
        // constructor's null check runs.
        this(file, FileUtils.guessMimeType(file.getName()));
    }

    public FileSource(String filePath) {
        // Here the guess is made from the whole path, not only the file name.
        this(new File(filePath), FileUtils.guessMimeType(filePath));
    }

    public FileSource(File file, String mimeType) {
        if (file == null) {
            throw new IllegalArgumentException("The file is null.");
        }
        if (mimeType == null) {
            throw new IllegalArgumentException("The mime-type is null.");
        }
        mFile = file;
        mMimeType = mimeType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLength() {
        // File.length returns 0 when the file does not exist.
        return mFile.length();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return mFile.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(mFile);
    }
}
