/*
 * Implements the notification service for API level 11 as a singleton that is injected with the
 * application and its configuration. Each send call picks an id, fetches or creates a cached
 * Notification.Builder for it, has configure validate the arguments and fill it in, then sets the
 * progress state and posts it through NotificationManager. The builder map is shared state,
 * guarded by this instance's lock. The application is held weakly, so every call fails with
 * IllegalStateException once it has been collected.
 */
package de.zalreno.android.pgx.notification;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.util.StringUtils;
import de.zalreno.android.tommy.core.config.Configuration;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Component(NotificationService.class)
@ApiVersion(11)
@Singleton
public class NotificationServiceApi11 implements NotificationService {

    private static final String TAG = "NotificationService";

    /**
     * Held weakly, so getCheckedApplication throws once the application is gone.
     */
    private final WeakReference<Application> mApp;
    /**
     * Keeps builders by notification id so repeated progress updates reuse one builder; configure
     * drops an entry when auto-cancel is set, and the cancel methods drop entries too.
     */
    private final HashMap<Integer, Notification.Builder> mNotifications;
    /**
     * Milliseconds read from configuration, used for both the LED on time and off time.
     */
    private final int mFlashTime;
    /**
     * Resolved once here; getIdentifier yields 0 when the drawable is absent.
     */
    private final int mInfoIconId;
    private final int mWarningIconId;
    private final int mErrorIconId;


    @Inject
    NotificationServiceApi11(Application app, Configuration configuration) {
        mApp = new WeakReference<>(app);
        mNotifications = new HashMap<>();

        String packageName = app.getPackageName();
        mFlashTime = configuration.getInt("pgx_NotificationApi_LedFlashTime");
        mInfoIconId = app.getResources().getIdentifier("pgx_notification_info", "drawable", packageName);
        mWarningIconId = app.getResources().getIdentifier("pgx_notification_warning", "drawable", packageName);
        mErrorIconId = app.getResources().getIdentifier("pgx_notification_error", "drawable", packageName);
    }

    protected final Application getCheckedApplication() throws IllegalStateException {
        Application app = mApp.get();
        if (app == null) {
            throw new IllegalStateException("The application is not avaialble.");
        }
        return app;
    }

    protected final NotificationManager getNotificationManager() throws IllegalStateException {
        return (NotificationManager) getCheckedApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public synchronized int sendNotification(Integer notificationId, NotificationType type, String iconName, String title,
                                             String message, boolean flashLed, Class<? extends Activity> activity)
            throws IllegalArgumentException {
        // A builder cached by an earlier progress call may come back here, but configure runs with
        // autoCancel true and removes it from the map, so the next call for this id starts with a
        // new builder.
        int id = ensureNotificationId(notificationId);
        Notification.Builder builder = getOrCreateBuilder(id);
        configure(builder, type, iconName, title, message, flashLed, true, activity);
        // A builder left by a progress notification of this id loses its bar and ongoing state.
        builder.setOngoing(false);
        builder.setProgress(0, 0, false);

        // Posting failures are only logged, and only when debug logging is enabled for TAG; the id
        // is returned either way.
        try {
            NotificationManager nm = getNotificationManager();
            nm.notify(id, builder.build());
        } catch (Exception ex) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Error while sending notification: " + ex.getMessage(), ex);
            }
        }

        return id;
    }

    @Override
    public synchronized int sendProgressNotification(Integer notificationId, NotificationType type, String iconName, String title, String message, int worked, int total, boolean flashLed, Class<? extends Activity> activity)
            throws IllegalArgumentException {

        // Requires 0 <= worked <= total; for example worked 3 of total 10 passes, while worked 11
        // of total 10 throws.
        if (worked < 0) {
            throw new IllegalArgumentException("The total worked value is lower than 0.");
        }
        if (total < 0) {
            throw new IllegalArgumentException("The total value is lower than 0.");
        }
        if (worked > total) {
            throw new IllegalArgumentException("The total work is greater than the total value.");
        }

        int id = ensureNotificationId(notificationId);
        Notification.Builder builder = getOrCreateBuilder(id);
        // Counts as finished only when worked equals total, for example 10 of 10, or 0 of 0; only
        // then is auto-cancel set and the cached builder dropped.
        configure(builder, type, iconName, title, message, flashLed, total == worked, activity);

        // Set the progress. A finished one can be swiped away.
        builder.setOngoing(total != worked);
        builder.setProgress(total, worked, false);

        try {
            NotificationManager nm = getNotificationManager();
            nm.notify(id, builder.build());
        } catch (Exception ex) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Error while sending notification: " + ex.getMessage(), ex);
            }
        }

        return id;
    }

    /**
     * Runs under the same lock as the synchronized send methods, so the lookup and the insert
     * happen together as one step.
     */
    private Notification.Builder getOrCreateBuilder(int notificationId) {
        synchronized (this) {
            if (mNotifications.containsKey(notificationId)) {
                return mNotifications.get(notificationId);
            }

            Application app = getCheckedApplication();
            Notification.Builder builder = new Notification.Builder(app);
            mNotifications.put(notificationId, builder);
            return builder;
        }
    }

    /**
     * A null id becomes Math.round(random * Integer.MAX_VALUE), for example 0.5 gives 1073741824;
     * a given id is returned unchanged.
     */
    private int ensureNotificationId(Integer notificationId) {
        if (notificationId == null) {
            notificationId = (int) Math.round(Math.random() * Integer.MAX_VALUE);
        }

        return notificationId;
    }

    private void configure(Notification.Builder builder,
                           NotificationType type,
                           String iconName,
                           String title,
                           String message,
                           boolean flashLed, boolean autoCancel,
                           Class<? extends Activity> activity)
            throws IllegalArgumentException {


        // These checks throw before the builder is modified, but the builder fetched for this id
        // stays cached.
        if (type == null) {
            throw new IllegalArgumentException("The notification type is null.");
        }
        if (StringUtils.isBlank(title)) {
            throw new IllegalArgumentException("The title is null or empty.");
        }
        if (StringUtils.isBlank(message)) {
            throw new IllegalArgumentException("The message is null or empty.");
        }

        Application app = getCheckedApplication();

        // Get the icon and the LED color.
        int iconId;
        int color;
        // Chooses the LED color and the default icon from the type: green and info for INFO,
        // yellow and warning for WARN, red and error for ERROR.
        switch (type) {
            case INFO:
                color = Color.GREEN;
                iconId = mInfoIconId;
                break;
            case WARN:
                color = Color.YELLOW;
                iconId = mWarningIconId;
                break;
            case ERROR:
                color = Color.RED;
                iconId = mErrorIconId;
                break;

            default:
                // Throws for any type constant that has no case above.
                throw new UnsupportedOperationException("Unknown notification type: " + type);
        }

        // A named drawable replaces the type's icon only when it resolves to a positive id;
        // otherwise a warning is logged and the default icon is kept.
        if (iconName != null) {
            String packageName = app.getPackageName();
            int id = app.getResources().getIdentifier(iconName, "drawable", packageName);
            if (id > 0) {
                iconId = id;
            } else {
                Log.w(TAG, String.format("Unable to locate resource. name='%s', defType='%s', defPackage='%s'", iconName, "drawable", packageName));
            }
        }

        // Setup the builder.
        if (activity != null) {
            Intent intent = new Intent(app, activity);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
            // updates its extras instead of creating a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        }
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(iconId);

        if (flashLed) {
            // Uses the type's color and blinks on and off for the same configured duration.
            builder.setLights(color, mFlashTime, mFlashTime);
        }
        builder.setAutoCancel(autoCancel);
        if (autoCancel) {
            // A finished notification no longer keeps its cached builder.
            synchronized (this) {
                // Removes the first map entry whose value is this builder, whatever id it is
                // stored under.
                mNotifications.values().remove(builder);
            }
        }
    }

    /**
     * Cancels the posted notification, then forgets its builder so the next send for this id
     * starts fresh; the inner lock on this is re-entrant.
     */
    @Override
    public void cancelNotification(int notification) {
        synchronized (this) {
            NotificationManager mgr = getNotificationManager();
            mgr.cancel(notification);
            synchronized (this) {
                mNotifications.remove(notification);
            }
        }
    }

    @Override
    public void cancelAllNotifications() {
        synchronized (this) {
            NotificationManager mgr = getNotificationManager();
            mgr.cancelAll();
            synchronized (this) {
                mNotifications.clear();
            }
        }
    }
}
