package de.zalreno.android.tommy.picture.exif;

/**
 * Exception thrown when the searched EXIF tag was not found.
 */
public class ExifTagNotFoundException extends Exception {
    
	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 5348800034501795463L;


	/**
	 * Creates a new {@link ExifTagNotFoundException} instance.
     */
    public ExifTagNotFoundException() {
    	// Checked exception raised by findTagInIFD when an IFD has no entry for the tag.
    	// parseExifDirectory catches it in both phases: it logs a warning for the Exif sub-IFD and
    	// ignores it for the interoperability IFD.
    	super();
    }

    
	/**
	 * Creates a new {@link ExifTagNotFoundException} instance.
	 * 
	 * @param message
	 *            The error message.
	 */
	public ExifTagNotFoundException(String message) {
		super(message);
	}

	
	/**
	 * Creates a new {@link ExifTagNotFoundException} instance.
	 * 
	 * @param cause
	 *            The cause (which is saved for later retrieval by the {@link #getCause()} method). (A null value is permitted, and indicates that
	 *            the cause is nonexistent or unknown.)
	 */
	public ExifTagNotFoundException(Throwable cause) {
		super(cause);
	}


	/**
	 * Creates a new {@link ExifTagNotFoundException} instance.
	 * 
	 * @param message
	 *            The error message.
	 * @param cause
	 *            The cause (which is saved for later retrieval by the {@link #getCause()} method). (A null value is permitted, and indicates that
	 *            the cause is nonexistent or unknown.)
	 */
	public ExifTagNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
