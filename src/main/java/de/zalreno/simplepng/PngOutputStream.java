/*
 * Writes a PNG to a byte stream: the constructor writes the signature at once, and writeChunk then
 * emits each chunk as length, name, data and a CRC over name and data. Image data goes through a
 * DeflaterOutputStream over an IdatOutputStream that is given this object, using a Deflater set to
 * the requested level. close finishes that stream, releases the Deflater and closes the output, in
 * that order.
 */
package de.zalreno.simplepng;

import static de.zalreno.simplepng.PngUtils.LATIN1;
import static de.zalreno.simplepng.PngUtils.PNG_SIG;
import static de.zalreno.simplepng.PngUtils.convertToBytes;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

final class PngOutputStream implements Closeable {
	private final OutputStream mOut;
	private final DeflaterOutputStream mIdatOut;
	private final Deflater mDeflater;
	private final CRC32 mCrc;

	PngOutputStream(OutputStream out, int compressionLevel) throws IOException {
		mOut = out;
		mDeflater = new Deflater(compressionLevel);
		mDeflater.setStrategy(Deflater.DEFAULT_STRATEGY);
		mIdatOut = new DeflaterOutputStream(new IdatOutputStream(this), mDeflater);
		mCrc = new CRC32();
		writeSignature();
	}

	public DeflaterOutputStream getIdatOutputStream() {
		return mIdatOut;
	}

	private void writeSignature() throws IOException {
		mOut.write(PNG_SIG);
	}

	public void writeChunk(String chunkName, byte[] data) throws IOException {
		writeChunk(chunkName, data, data.length);
	}

	/**
	 * Only the first length bytes of data are written and checksummed; the length header is
	 * written even when data is empty.
	 */
	public void writeChunk(String chunkName, byte[] data, int length) throws IOException {
		mOut.write(convertToBytes(length));
		final byte[] chunkNameBytes = chunkName.getBytes(LATIN1);
		mOut.write(chunkNameBytes);
		if (data.length > 0) {
			mOut.write(data, 0, length);
		}
		// The CRC covers the name bytes and data, not the length field.
		final int crc = computeCrc(chunkNameBytes, data, length);
		mOut.write(convertToBytes(crc));
	}

	public void flush() throws IOException {
		mOut.flush();
	}

	@Override
	public void close() throws IOException {
		try {
			mIdatOut.close();
		} finally {
			try {
				// A Deflater passed in to DeflaterOutputStream is not ended by its close, so it is
				// ended here; the nested finally blocks still close the output if either step
				// fails.
				mDeflater.end();
			} finally {
				mOut.close();
			}
		}
	}

	private int computeCrc(byte[] chunkName, byte[] data, int length) {
		final CRC32 crc32 = mCrc;
		crc32.reset();
		crc32.update(chunkName);
		if (length > 0) {
			crc32.update(data, 0, length);
		}
		// The cast keeps the low 32 bits of the CRC value, which convertToBytes writes big-endian.
		return (int) crc32.getValue();
	}
}
