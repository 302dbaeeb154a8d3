package de.zalreno.simplepng;

import java.nio.charset.Charset;

final class PngUtils {
	static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	static final byte[] PNG_SIG = { (byte) 137, 80, 78, 71, 13, 10, 26, 10 };

	static final int MAX_IDAT_SIZE = 65536;

	/**
	 * IHDR (image header) chunk: hold basic information. First chunk of the data stream. There can only be one IHDR chunk.
	 */
	static final String CHUNK_IHDR = "IHDR";

	/**
	 * IDAT (image data) chunk: contents of image, compressed using deflate method. May have multiple consecutive chunks. End IDAT before
	 * beginning another chunk.
	 */
	static final String CHUNK_IDAT = "IDAT";

	/**
	 * IEND (image trailer) chunk: indicates the end of the data stream.
	 */
	static final String CHUNK_END = "IEND";

	/**
	 * pHYs (physical pixel dimension) chunk: indicates the intended pixel size or aspect ratio for display.
	 */
	static final String CHUNK_PHYS = "pHYs";

	private PngUtils() {
	}

	static void writeInt4toBytes(int value, byte[] buffer, int offset) {
		buffer[offset + 0] = (byte) ((value >> 24) & 0xFF);
		buffer[offset + 1] = (byte) ((value >> 16) & 0xFF);
		buffer[offset + 2] = (byte) ((value >> 8) & 0xFF);
		buffer[offset + 3] = (byte) (value & 0xFF);
	}

	static int readInt4FromBytes(byte[] buffer, int offset) {
		return (buffer[offset + 0] & 0xFF) << 24 | (buffer[offset + 1] & 0xFF) << 16 | (buffer[offset + 2] & 0xFF) << 8 | (buffer[offset + 3] & 0xFF);
	}

	static byte[] convertToBytes(int value) {
		final byte[] buffer = new byte[4];
		writeInt4toBytes(value, buffer, 0);
		return buffer;
	}

	static int convertToInt(byte[] buffer) {
		return readInt4FromBytes(buffer, 0);
	}
}
