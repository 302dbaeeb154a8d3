/*
 * Reads PNG header data and image rows from a PngInputStream. The header is parsed on demand: the
 * first call to getInfo, obtainImageRowBuffer or readImageRowWithNoFilterByte runs readHeader,
 * which reads IHDR, checks it, skips chunks up to pHYs or IDAT, and builds PngInfo; later calls
 * reuse it. Row bytes then come from the stream's IdatInputStream, in buffers one byte longer than
 * getBytesPerRow.
 */
package de.zalreno.simplepng;

import static de.zalreno.simplepng.PngUtils.CHUNK_IDAT;
import static de.zalreno.simplepng.PngUtils.CHUNK_IHDR;
import static de.zalreno.simplepng.PngUtils.CHUNK_PHYS;
import static de.zalreno.simplepng.PngUtils.readInt4FromBytes;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class SimplePngReader implements PngReader {
	private final PngInputStream mIn;
	private boolean mHeaderRead = false;
	private PngInfo mInfo;
	private boolean mClosed = false;

	public SimplePngReader(InputStream in) throws IllegalArgumentException, IOException {
		if (in == null) {
			throw new IllegalArgumentException("The input stream is null.");
		}
		mIn = new PngInputStream(in);
	}

	@Override
	public PngInfo getInfo() throws IOException {
		readHeader();
		return mInfo;
	}

	@Override
	public byte[] obtainImageRowBuffer() throws IOException {
		readHeader();
		return new byte[mInfo.getBytesPerRow() + 1];
	}

	@Override
	public void readImageRowWithNoFilterByte(byte[] buffer) throws IllegalArgumentException, IOException {
		if (buffer == null) {
			throw new IllegalArgumentException("The buffer is null.");
		}

		readHeader();

		final int len = buffer.length;
		// A buffer from obtainImageRowBuffer always passes this check.
		if (len != mInfo.getBytesPerRow() + 1) {
			throw new IllegalArgumentException("Buffer size is invalid.");
		}

		final IdatInputStream idatIn = mIn.getIdatInputStream();
		int off = 0;
		// Reads until the buffer is full, since one read may return fewer bytes.
		while (off < len) {
			final int n = idatIn.read(buffer, off, len - off);
			if (n <= 0) {
				throw new EOFException("Cannot fill buffer: length=" + len);
			}
			off += n;
		}
	}

	private synchronized void readHeader() throws IOException {
		checkClosed();
		if (mHeaderRead) {
			return;
		}
		// IHDR must come first, so any other first chunk name, or none, fails here.
		if (!CHUNK_IHDR.equals(mIn.nextChunk())) {
			throw new IOException("Invalid PNG data: Missing IHDR chunk.");
		}
		final byte[] buf = new byte[13];
		readChunkFully(buf);

		// IHDR layout: width at bytes 0-3, height at 4-7, bit depth at 8, color type at 9.
		final int width = readInt4FromBytes(buf, 0);
		final int height = readInt4FromBytes(buf, 4);

		final byte colorType = buf[9];
		// Color types: 0 gray, 2 RGB, 4 gray with alpha, 6 RGB with alpha.
		final boolean grayscale = colorType == 0 || colorType == 4;
		final boolean alpha = colorType == 4 || colorType == 6;
		if (width <= 0 || height <= 0) {
			throw new IOException("Invalid PNG data: Invalid image dimensions.");
		}
		// rows are read as 8-bit gray or RGB samples, with or without alpha
		if (buf[8] != 8 || colorType == 3) {
			throw new IOException("Unsupported PNG data: Only 8-bit gray and RGB images are read.");
		}
		// Example: color type 6 gives 4 channels, and color type 0 gives 1.
		final int channels = grayscale ? (alpha ? 2 : 1) : (alpha ? 4 : 3);
		// Computed as long so a large width cannot wrap; width 600,000,000 with 4 channels gives
		// 2.4 billion and is rejected.
		if ((long) width * channels + 1 > Integer.MAX_VALUE) {
			throw new IOException("Invalid PNG data: Image width is too large.");
		}
		int dpi = -1;

		String chunkName = mIn.nextChunk();

		// Chunks other than pHYs and IDAT are skipped unread.
		while (!CHUNK_IDAT.equals(chunkName) && !CHUNK_PHYS.equals(chunkName)) {
			chunkName = mIn.nextChunk();
		}
		if (CHUNK_PHYS.equals(chunkName)) {
			final byte[] buf2 = new byte[9];
			readChunkFully(buf2);

			final int unit = readInt4FromBytes(buf2, 0);
			// Reads only the first pixels-per-unit value. Example: 3780 gives (3779.5 × 0.0254) ≈
			// 95.999, rounded to 96.
			dpi = Math.round((unit - 0.5f) * 0.0254f);
		}

		mInfo = PngInfo.Builder.newBuilder().setWidth(width).setHeight(height).setGrayscaled(grayscale).setAlpha(alpha).setDpi(dpi).build();
		// Set last, so a parse that throws leaves the flag false.
		mHeaderRead = true;
	}

	private void readChunkFully(byte[] buffer) throws IOException {
		final int len = buffer.length;
		int off = 0;
		while (off < len) {
			final int n = mIn.readChunkData(buffer, off, len - off);
			if (n <= 0) {
				throw new IOException("Cannot fill buffer: length=" + len);
			}
			off += n;
		}
	}

	private void checkClosed() throws IOException {
		if (mClosed) {
			throw new IOException("Writer is closed.");
		}
	}

	@Override
	public void close() throws IOException {
		if (mClosed) {
			return;
		}
		// The flag is set before closing, so a later close returns at once even if this one
		// throws.
		mClosed = true;
		mIn.close();
	}
}
