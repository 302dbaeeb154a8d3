/*
 * Unchecked error thrown when a memory reservation cannot be obtained in time.
 */
package de.zalreno.android.tommy.core;

public class MemoryException extends RuntimeException {

	private static final long serialVersionUID = -1813913214982972427L;

	public MemoryException(final String message) {
		super(message);
	}
}
