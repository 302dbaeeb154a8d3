/*
 * Contract for writing a PNG described by PngInfo, taking image rows through writeImageRows or
 * writeRawImageRows.
 */
package de.zalreno.simplepng;

import java.io.Closeable;
import java.io.IOException;

public interface PngWriter extends Closeable {
	PngInfo getInfo();

	void writeImageRows(byte[] buffer, int length) throws IllegalArgumentException, IOException;

	void writeRawImageRows(byte[] buffer, int length) throws IllegalArgumentException, IOException;
}
