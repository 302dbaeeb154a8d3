package de.zalreno.android.tommy.text;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * Reads names from the name table of a TrueType font file.
 */
final class TTFUtils {

	private static final int TAG_NAME = 0x6e616d65; // 'name'

	private static final int NAME_ID_FAMILY = 1;

	private static final int PLATFORM_MAC = 1;

	private static final int PLATFORM_WINDOWS = 3;

	private TTFUtils() {
	}

	/**
	 * Gives the font family name (name id 1): the Windows record (UTF-16BE) first, else the
	 * Macintosh record (Mac Roman).
	 *
	 * @param file The TrueType font file.
	 * @return The family name, or null when the file has no name table or no family name.
	 * @throws IOException The file can't be read.
	 */
	static String getTtfFontName(File file) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			// offset table: sfnt version, number of tables, searchRange, entrySelector, rangeShift
			raf.seek(4);
			final int numTables = raf.readUnsignedShort();
			raf.skipBytes(6);
			long nameTableOffset = -1;
			for (int i = 0; i < numTables; i++) {
				final int tag = raf.readInt();
				raf.skipBytes(4); // checksum
				final long offset = raf.readInt() & 0xffffffffL;
				raf.skipBytes(4); // length
				if (tag == TAG_NAME) {
					nameTableOffset = offset;
					break;
				}
			}
			if (nameTableOffset < 0) {
				return null;
			}

			// name table: format, count, string storage offset, then the name records
			raf.seek(nameTableOffset + 2);
			final int count = raf.readUnsignedShort();
			final long storageOffset = nameTableOffset + raf.readUnsignedShort();
			String macName = null;
			for (int i = 0; i < count; i++) {
				final int platformId = raf.readUnsignedShort();
				raf.skipBytes(4); // encoding id, language id
				final int nameId = raf.readUnsignedShort();
				final int length = raf.readUnsignedShort();
				final int offset = raf.readUnsignedShort();
				if (nameId != NAME_ID_FAMILY
						|| (platformId != PLATFORM_WINDOWS && (platformId != PLATFORM_MAC || macName != null))) {
					continue;
				}
				final long recordPos = raf.getFilePointer();
				final byte[] bytes = new byte[length];
				raf.seek(storageOffset + offset);
				raf.readFully(bytes);
				raf.seek(recordPos);
				if (platformId == PLATFORM_WINDOWS) {
					return new String(bytes, Charset.forName("UTF-16BE"));
				}
				macName = new String(bytes, Charset.forName("x-MacRoman"));
			}
			return macName;
		}
	}
}
