package de.zalreno.android.commons.component;

/**
 * Exception thrown when component handling fails.
 */
public class ComponentException extends RuntimeException {
	/** Serial version id.*/
	private static final long serialVersionUID = 4743723301302773146L;

	
	/**
	 * Creates a new ComponentException.
	 * 
	 * @param aMessage The error message.
	 */
	ComponentException(final String aMessage) {
		// Package-private, so only this package creates it. It is unchecked, so callers need not
		// declare it.
		super(aMessage);
	}
	
	/**
	 * Creates a new ComponentException.
	 * 
	 * @param aMessage The error message.
	 * @param aThrowable The exception root cause.
	 */
	ComponentException(final String aMessage, final Throwable aThrowable) {
		super(aMessage, aThrowable);
	}
}
