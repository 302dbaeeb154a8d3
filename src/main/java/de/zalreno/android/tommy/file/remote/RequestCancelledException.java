package de.zalreno.android.tommy.file.remote;

/**
 * Special exception for cancelled requests.
 */
final class RequestCancelledException extends Exception {

    /** Java: The stream serial version UID. */
    private static final long serialVersionUID = -164674699287064066L;

    /**
     * Constructor.
     */
    public RequestCancelledException() {
        super();
    }
}
