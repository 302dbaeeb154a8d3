package de.zalreno.android.tommy.file.remote;

import de.zalreno.android.tommy.core.TommyException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Upload source data. Holds meta information about an uploadable file and an
 * {@link #getInputStream()} method for transferring the data.
 */
public interface UploadSource extends Serializable {

    /**
     * Get the length of the provided data.
     *
     * @return The length of the provided data.
     */
    long getLength();

    /**
     * Get the name of the provided data.
     *
     * @return The name of the provided data.
     */
    String getName();

    /**
     * Get the mime type of the provided data.
     *
     * @return The mime type of the provided data.
     */
    String getMimeType();

    /**
     * Get an input stream for the provided data.
     *
     * @return The input stream for the provided data.
     * @throws IOException
     *             If an I/O error occurs.
     * @throws TommyException
     *             If an error occurs.
     */
    InputStream getInputStream() throws IOException, TommyException;
}
