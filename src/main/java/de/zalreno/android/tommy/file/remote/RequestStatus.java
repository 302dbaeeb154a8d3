package de.zalreno.android.tommy.file.remote;

/**
 * Status for a started request.
 */
public enum RequestStatus {
    /**
     * Start status.
     */
    START,
    /**
     * Connection preparation status.
     */
    PRE_PROCESS,
    /**
     * File upload status.
     */
    UPLOAD,
    /**
     * File download status.
     */
    DOWNLOAD,
    /**
     * Post process status.
     */
    POST_PROCESS,
    /**
     * Complete status.
     */
    COMPLETE,
    /**
     * Connection error status.
     */
    ERROR_CONNECTION,
    /**
     * General error status.
     */
    ERROR,
    /**
     * Pause status.
     */
    PAUSED,
    /**
     * Abort status.
     */
    ABORTED
}
