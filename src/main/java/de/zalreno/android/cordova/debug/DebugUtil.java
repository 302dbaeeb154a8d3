package de.zalreno.android.cordova.debug;

import android.app.Application;
import android.content.pm.ApplicationInfo;

public final class DebugUtil {

    private DebugUtil() {
        // private constructor
    }

    /**
     * Determines whether the current application runs in debug mode or not.
     * @param application  instance of the current Android application.
     * @return  {@code true} if the debug mode is enabled.
     */
    public static boolean isDebugMode(Application application) {
        // FLAG_DEBUGGABLE is one bit of the flags mask, so any nonzero result means the app is
        // marked debuggable.
        return (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

}
