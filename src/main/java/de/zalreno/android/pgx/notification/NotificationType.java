package de.zalreno.android.pgx.notification;

/**
 * The notification types.
 */
public enum NotificationType {

    /**
     * FOR INFO MESSAGES
     */
    INFO,

    /**
     * FOR WARN MESSAGES
     */
    WARN,

    /**
     * FOR ERROR MESSAGES
     */
    ERROR,
}
