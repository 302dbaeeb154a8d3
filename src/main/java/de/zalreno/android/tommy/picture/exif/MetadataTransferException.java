package de.zalreno.android.tommy.picture.exif;

/**
 * Exception thrown when a SegmentDataPatcher can't fully parse and/or copy the exif data.
 */
public class MetadataTransferException extends Exception {
    
	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = -1999633105420099923L;
	

	/**
	 * Creates a new {@link MetadataTransferException} instance.
	 */
	public MetadataTransferException() {
		// Thrown in two places: by parseExifDirectory when the APP1 header is malformed, and by
		// patchExifSize when only one tag of a width/height pair was found. patchExifData wraps it
		// in a TommyException.
		super();
	}
	
	/**
	 * Creates a new {@link MetadataTransferException} instance.
	 * 
	 * @param message
	 *            The error message.
	 */
	public MetadataTransferException(String message) {
		super(message);
	}
	
	/**
	 * Creates a new {@link MetadataTransferException} instance.
	 * 
	 * @param cause
	 *            The cause (which is saved for later retrieval by the {@link #getCause()} method). (A null value is permitted, and indicates that
	 *            the cause is nonexistent or unknown.)
	 */

	public MetadataTransferException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Creates a new {@link MetadataTransferException} instance.
	 * 
	 * @param message
	 *            The error message.
	 * @param cause
	 *            The cause (which is saved for later retrieval by the {@link #getCause()} method). (A null value is permitted, and indicates that
	 *            the cause is nonexistent or unknown.)
	 */
	public MetadataTransferException(String message, Throwable cause) {
		super(message, cause);
	}
}
