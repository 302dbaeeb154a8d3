/*
 * Contract for posting, updating and cancelling status-bar notifications. Plain and progress
 * notifications are keyed by an integer id, which the send methods return so that callers can
 * update or cancel them later.
 */
package de.zalreno.android.pgx.notification;

import android.app.Activity;

public interface NotificationService {

    int sendNotification(Integer notificationId, NotificationType type, String iconName, String title, String message,
                         boolean flashLed, Class<? extends Activity> activity) throws IllegalArgumentException;

    int sendProgressNotification(Integer notificationId, NotificationType type, String iconName, String title,
                                 String message, int worked, int total, boolean flashLed, Class<? extends Activity> activity)
            throws IllegalArgumentException;

    void cancelNotification(int notification);

    void cancelAllNotifications();
}
