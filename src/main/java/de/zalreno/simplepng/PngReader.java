/*
 * Contract for reading a PNG's info and its image rows one buffer at a time.
 */
package de.zalreno.simplepng;

import java.io.Closeable;
import java.io.IOException;

public interface PngReader extends Closeable {
	PngInfo getInfo() throws IOException;

	byte[] obtainImageRowBuffer() throws IOException;

	void readImageRowWithNoFilterByte(byte[] buffer) throws IllegalArgumentException, IOException;
}
