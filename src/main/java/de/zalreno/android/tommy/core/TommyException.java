/*
 * Checked exception carrying an integer error code. Constructors given an explicit code store it,
 * and those given only a message use EC_DEFAULT. Those given a cause take the code from it via
 * findErrorCode, so a wrapped error keeps its code.
 */
package de.zalreno.android.tommy.core;

public class TommyException extends Exception {

	public static final int EC_DEFAULT = 1;
	private static final long serialVersionUID = -8615761162628214777L;
	private final int mErrorCode;
	
	public TommyException(final String message) {
		this(EC_DEFAULT, message);
	}
	
	public TommyException(final Throwable cause) {
		this(findErrorCode(cause), cause);
	}
	
	public TommyException(final String message, final Throwable cause) {
		this(findErrorCode(cause), message, cause);
	}
	
	public TommyException(final int errorCode, final String message) {
		super(message);
		mErrorCode = errorCode;
	}
	
	public TommyException(final int errorCode, final Throwable cause) {
		super(cause);
		mErrorCode = errorCode;
	}
	
	public TommyException(final int errorCode, final String message, final Throwable cause) {
		super(message, cause);
		mErrorCode = errorCode;
	}
	
	/**
	 * Returns the cause's own code when it is a TommyException or TommyRuntimeException;
	 * otherwise, including for null, returns EC_DEFAULT.
	 */
	static int findErrorCode(final Throwable cause) {
		if (null == cause)
			return EC_DEFAULT;
		else if (cause instanceof TommyException)
			return ((TommyException)cause).getErrorCode();
		else if (cause instanceof TommyRuntimeException)
			return ((TommyRuntimeException)cause).getErrorCode();
		else
			return EC_DEFAULT;
	}
	public final int getErrorCode() {
		return mErrorCode;
	}
}
