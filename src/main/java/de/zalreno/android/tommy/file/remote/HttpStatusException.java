package de.zalreno.android.tommy.file.remote;

import java.io.IOException;

/**
 * This exception may be thrown when a http request status was not equal 200.
 */
public final class HttpStatusException extends IOException {

    /** Java: The stream serial version UID. */
    private static final long serialVersionUID = -255212737804317869L;

    /** The HTTP status code. */
    private final int mStatusCode;

    /** The HTTP status message. */
    private final String mStatusMsg;

    /**
     * Constructor,
     *
     * @param statusCode
     *            The HTTP status code.
     * @param statusMsg
     *            The HTTP status message.
     */
    HttpStatusException(int statusCode, String statusMsg) {
        mStatusCode = statusCode;
        mStatusMsg = statusMsg;
    }

    /**
     * Get the HTTP status code.
     *
     * @return The HTTP status code.
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Get the HTTP status message.
     *
     * @return The HTTP status message.
     */
    public String getStatusMessage() {
        return mStatusMsg;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage() {
        return "[" + mStatusCode + "] " + mStatusMsg;
    }
}
