/*
 * Reads a PNG byte stream chunk by chunk. The constructor checks the 8-byte PNG signature at once,
 * so a bad header fails at creation. nextChunk skips whatever the caller left unread of the
 * previous chunk, including its checksum, then reads the next length and four-letter name.
 * readChunkData returns data only up to that length, and readChunkChecksum reads the CRC once all
 * data is consumed. The three position fields are shared by these methods, whose public readers
 * are synchronized; the IdatInputStream gets this object to read through.
 */
package de.zalreno.simplepng;

import static de.zalreno.simplepng.PngUtils.LATIN1;
import static de.zalreno.simplepng.PngUtils.PNG_SIG;
import static de.zalreno.simplepng.PngUtils.convertToInt;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class PngInputStream implements Closeable {
	private final InputStream mIn;
	private final IdatInputStream mIdatIn;
	/**
	 * -1 means no chunk has been opened yet, which readChunkData rejects; true below keeps the
	 * first nextChunk from skipping a checksum.
	 */
	private int mCurrentChunkLength = -1;
	private int mCurrentChunkRead = 0;
	private boolean mCurrentChecksumRead = true;
	private String mCurrentChunkName;

	PngInputStream(InputStream in) throws IOException {
		mIn = in;
		mIdatIn = new IdatInputStream(this);
		checkSignature();
	}

	public IdatInputStream getIdatInputStream() {
		return mIdatIn;
	}

	private void checkSignature() throws IOException {
		final byte[] buf = new byte[PNG_SIG.length];
		readFully(buf);
		if (!Arrays.equals(buf, PNG_SIG)) {
			throw new IOException("Invalid PNG header.");
		}
	}

	public synchronized String nextChunk() throws IOException {
		// Example: a 13-byte chunk with 5 bytes read skips 8 data bytes, then 4 checksum bytes.
		skip(Math.max(mCurrentChunkLength, 0) - mCurrentChunkRead);
		if (!mCurrentChecksumRead) {
			skip(4);
		}
		mCurrentChecksumRead = false;

		final byte[] buf = new byte[4];
		try {
			readFully(buf);
		} catch (EOFException e) {
			return null;
		}
		// Big-endian, so bytes 0,0,0,13 give length 13.
		mCurrentChunkLength = convertToInt(buf);
		mCurrentChunkRead = 0;

		readFully(buf);
		return mCurrentChunkName = new String(buf, LATIN1);
	}

	public String getCurrentChunkName() {
		return mCurrentChunkName;
	}

	public int getCurrentChunkLength() {
		return mCurrentChunkLength;
	}

	public synchronized int readChunkData(byte[] buf) throws IOException {
		return readChunkData(buf, 0, buf.length);
	}

	public synchronized int readChunkData(byte[] buf, int off, int len) throws IOException {
		if (mCurrentChunkLength == -1) {
			throw new IOException("Invalid chunk. Call nextChunk first.");
		}
		// Returns 0, not -1, once the chunk is used up, while a -1 from the underlying stream is
		// passed through unchanged.
		if (mCurrentChunkLength == mCurrentChunkRead) {
			return 0;
		}

		final int maxLength = Math.min(len, mCurrentChunkLength - mCurrentChunkRead);
		final int n = mIn.read(buf, off, maxLength);
		if (n > 0) {
			mCurrentChunkRead += n;
		}
		return n;
	}

	public synchronized int readChunkChecksum() throws IOException {
		// The CRC follows the data in the stream, so it can be read only after every data byte.
		if (mCurrentChunkLength != mCurrentChunkRead) {
			throw new IOException("Unable to read checksum. Read chunk data first.");
		}

		mCurrentChecksumRead = true;
		final byte[] buf = new byte[4];
		readFully(buf);
		return convertToInt(buf);
	}

	private void readFully(byte[] buffer) throws IOException {
		final int len = buffer.length;
		int off = 0;
		while (off < len) {
			final int n = mIn.read(buffer, off, len - off);
			// A read of 0 is also treated as the end, so the loop cannot spin.
			if (n <= 0) {
				throw new EOFException("Cannot fill buffer: length=" + len);
			}
			off += n;
		}
	}

	private void skip(int n) throws IOException {
		int off = 0;
		while (off < n) {
			final long skipped = mIn.skip(n - off);
			// skip gives 0 at the end of the stream: a read tells the end from a pause
			if (skipped > 0) {
				off += skipped;
			} else if (mIn.read() < 0) {
				throw new EOFException("Cannot skip: length=" + n);
			} else {
				off++;
			}
		}
	}

	@Override
	public synchronized void close() throws IOException {
		try {
			// The finally still closes the underlying stream if closing the IDAT stream throws.
			mIdatIn.close();
		} finally {
			mIn.close();
		}
	}
}
