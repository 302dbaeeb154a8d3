package de.zalreno.android.tommy.picture.exif;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Helper to inject metadata into the JPEG file
 */
public final class MetadataInjector {

	/**
	 * Prevent from instantiation.
	 */
	private MetadataInjector() {
	}


	/**
	 * Injects metadata into the JPEG file.
	 *
	 * @param targetFile The image file which gets metadata attached to.
	 * @param reader The reader which contains the metadata to inject.
	 *
	 * @throws IOException Thrown when the file can't be read or written.
	 */
	public static void injectAPP1(File targetFile, SegmentReader reader) throws IOException {

		// The whole target is buffered because the same file is then overwritten from its first
		// byte.
		int originalImageLength = (int) targetFile.length();
		byte[] newImageContent = new byte[originalImageLength];

		byte[] app1data = reader.getPatcher().getSegment(SegmentReader.SEGMENT_APP1);
		if (app1data == null) {
			// Without an APP1 segment the target file is left untouched.
			return;
		}

		try (FileInputStream inputStream = new FileInputStream(targetFile)) {
			// read entire image into memory
			int totalRead = 0;
			int remaining = originalImageLength;

			// read may return fewer bytes than asked, so keep reading until the buffer is full.
			while (remaining > 0) {
				int bytesRead = inputStream.read(newImageContent, totalRead, remaining);

				if (bytesRead == -1) {
					throw new IOException("Unexpected end of file.");
				}

				totalRead += bytesRead;
				remaining -= bytesRead;
			}
		}

		// search for the APP0 segment, the APP1 data is inserted behind it
		int segmentTag = 0;
		int segmentStartPosition = 2;// skip JPEG start tag

		if (getUshortBE(newImageContent, 0) != 0xFFD8) {
			throw new IOException(String.format("Not a JPEG file. Starts with: $%04X", getUshortBE(newImageContent, 0)));
		}

		// Each segment is a 2-byte marker followed by a 2-byte length that counts itself but not
		// the marker. A length of 16 read at position 4 puts the next marker at 20. After APP0 is
		// found, the position already lies just past it, which is the insertion point.
		while (segmentTag != 0xFFE0) {
			segmentTag = getUshortBE(newImageContent, segmentStartPosition);
			if (segmentTag == 0xFFD9 || segmentTag == 0xFFDA) {
				// end of image or start of the compressed data reached
				break;
			}
			segmentStartPosition += 2;// skip tag
			int segmentLength = getUshortBE(newImageContent, segmentStartPosition);
			segmentStartPosition += segmentLength;
		}
		if (segmentTag != 0xFFE0) {
			// APP0 tag not found, set start position to behind the jpeg start tag
			segmentStartPosition = 2;
		}

		// write new metadata into file
		try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {

			// JPEG tag to beginning of file
			outputStream.write(newImageContent, 0, segmentStartPosition);

			// Segments from SegmentDataPatcher already start with FF E1 and their length, so this
			// header is only added for raw data. Its length counts the 2 length bytes.
			if (getUshortBE(app1data, 0) != 0xFFE1) {
				writeUshortBE(outputStream, 0xFFE1);            // APP1 resource start tag
				writeUshortBE(outputStream, app1data.length + 2);
			}

			outputStream.write(app1data);

			outputStream.write(newImageContent, segmentStartPosition, originalImageLength - segmentStartPosition);
		}
	}


	/**
	 * Writes the given value in big endian to the stream.
	 *
	 * @param outputStream The target stream.
	 * @param value The value to write.
	 *
	 * @throws IOException Thrown if the stream can not be written to.
	 */
	private static void writeUshortBE(OutputStream outputStream, int value) throws IOException {
		// write(int) keeps only the low 8 bits, so no masking is needed.
		outputStream.write(value >> 8);
		outputStream.write(value);
	}

	/**
	 * Gets the {@link Integer} value which is 16 bit long at the given position.
	 *
	 * @param data The byte data which contains the value.
	 * @param startPos The position to read the integer from.
	 *
	 * @return Returns the value at the given position.
	 */
	private static int getUshortBE(byte[] data, int startPos) {
		// Masking stops bytes of 0x80 and above from sign-extending into the result.
		int value = (data[startPos] & 0xFF) << 8;
		value |= (data[startPos + 1] & 0xFF);
		return value;
	}
}
