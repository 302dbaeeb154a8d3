/*
 * Bundles an open input stream with its MIME type and a length, and rejects a null stream or type;
 * closing it closes the wrapped stream.
 */
package de.zalreno.android.tommy.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class LocalFile implements Closeable {

	private final InputStream mIn;
	private final String mMimeType;
	private final long mLength;
	
	public LocalFile(final InputStream in, final String mimeType, final long length) {
		if (null == in)
			throw new IllegalArgumentException("The input data is null.");
		if (null == mimeType)
			throw new IllegalArgumentException("The mime type is null.");
		
		mIn = in;
		mMimeType = mimeType;
		mLength = length;
	}
	
	public InputStream getInputStream() {
		return mIn;
	}
	
	public String getMimeType() {
		return mMimeType;
	}
	
	public long getLength() {
		return mLength;
	}
	
	@Override
	public void close() throws IOException {
		// Closing this object also closes the stream returned by getInputStream, so readers should
		// finish before calling close.
		mIn.close();
	}
}
