/*
 * Serves an in-memory byte array as an upload source. The constructor rejects a null or empty
 * array and a null name or mime type. Each call to getInputStream wraps the same array in a new
 * stream that starts at its first byte, so the data can be read more than once.
 */
package de.zalreno.android.tommy.file.remote;

import de.zalreno.android.tommy.core.TommyException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Byte array upload source.
 */
public class ByteArraySource implements UploadSource {

    /** Java: The stream serial version UID. */
    private static final long serialVersionUID = -5417985212865605043L;

    private final byte[] mData;

    private final String mName;

    private final String mMimeType;

    public ByteArraySource(byte[] data, String name, String mimeType) {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("The data is null or empty.");
        }
        if (name == null) {
            throw new IllegalArgumentException("The name is null.");
        }
        if (mimeType == null) {
            throw new IllegalArgumentException("The mime type is null.");
        }
        // The array is stored by reference and not copied, so any later writes by the caller to
        // its contents change what is uploaded.
        mData = data;
        mName = name;
        mMimeType = mimeType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLength() {
        return mData.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return mName;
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
    public InputStream getInputStream() throws IOException, TommyException {
        return new ByteArrayInputStream(mData);
    }
}
