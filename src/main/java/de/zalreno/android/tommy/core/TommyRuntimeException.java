/*
 * Unchecked counterpart of TommyException with the same error code rules: a message alone gives
 * EC_DEFAULT, a cause passes its code on through TommyException.findErrorCode, and an explicit
 * code is stored as given.
 */
package de.zalreno.android.tommy.core;

public class TommyRuntimeException extends RuntimeException {

	/** The serial version UID. */
	private static final long serialVersionUID = -8615761162628214777L;

	/** The code for the defined error. */
	private final int mErrorCode;
	
	public TommyRuntimeException(final String message) {
		this(TommyException.EC_DEFAULT, message);
	}
	
	/**
	 * Wrapping a TommyException here keeps its code, so a checked error can be rethrown unchecked
	 * without losing it.
	 */
	public TommyRuntimeException(final Throwable cause) {
		this(TommyException.findErrorCode(cause), cause);
	}
	
	public TommyRuntimeException(final String message, final Throwable cause) {
		this(TommyException.findErrorCode(cause), message, cause);
	}
	
	public TommyRuntimeException(final int errorCode, final String message) {
		super(message);
		mErrorCode = errorCode;
	}
	
	public TommyRuntimeException(final int errorCode, final Throwable cause) {
		super(cause);
		mErrorCode = errorCode;
	}
	
	public TommyRuntimeException(final int errorCode, final String message, final Throwable cause) {
		super(message, cause);
		mErrorCode = errorCode;
	}
	
	public final int getErrorCode() {
		return mErrorCode;
	}
}
