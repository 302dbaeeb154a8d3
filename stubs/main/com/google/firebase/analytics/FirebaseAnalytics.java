/*
 * Stand-in (stubs/): Firebase Analytics is an analytics service that can't be had here. This plain
 * stand-in keeps what the app's settings set and logs it; nothing is collected or sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics sInstance;

    private boolean mCollectionEnabled = true;

    private int mResetCount;

    private FirebaseAnalytics() {
    }

    /**
     * @return the one instance of the app
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
        Log.i(TAG, "Analytics collection enabled: " + enabled);
    }

    public synchronized void resetAnalyticsData() {
        mResetCount++;
        Log.i(TAG, "Analytics data reset (" + mResetCount + "), collection enabled: " + mCollectionEnabled);
    }
}
