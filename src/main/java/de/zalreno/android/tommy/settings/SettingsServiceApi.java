/*
 * Implements SettingsService on top of Firebase Analytics for an injected Application, which it
 * holds only weakly. Availability comes from a bool resource looked up by name at runtime. The two
 * analytics methods pass their calls to the FirebaseAnalytics instance for the application
 * context.
 */
package de.zalreno.android.tommy.settings;

import android.app.Application;
import android.content.res.Resources;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.zalreno.android.commons.component.Component;

import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.inject.Singleton;

@Component(SettingsService.class)
@Singleton
public class SettingsServiceApi implements SettingsService {

    private static final String TAG = "SettingsService";

    /**
     * Name of the bool resource that isFirebaseAvailable reads through getIdentifier, so no
     * generated R constant is needed.
     */
    private static final String FIREBASE_CONFIG_AVAILABLE = "firebaseConfigAvailable";


    private final WeakReference<Application> mApp;

    @Inject
    SettingsServiceApi(Application application) {
        mApp = new WeakReference<>(application);
    }

    @Override
    public boolean isFirebaseAvailable() {

        boolean firebaseConfigAvailable = false;

        try {
            // If no such bool exists, getIdentifier returns 0 and getBoolean then throws
            // NotFoundException; the catch below logs it and the result stays false.
            firebaseConfigAvailable = mApp.get().getResources().getBoolean(mApp.get().getResources().getIdentifier(
                FIREBASE_CONFIG_AVAILABLE, "bool", mApp.get().getPackageName()));
        } catch (Resources.NotFoundException ex) {
            Log.d(TAG, "Unable to find resource: " + FIREBASE_CONFIG_AVAILABLE + " : " + ex.getMessage());
        }

        return firebaseConfigAvailable;
    }

    @Override
    public void setAnalyticsCollectionEnabled(boolean enabled) {
        FirebaseAnalytics.getInstance(mApp.get().getApplicationContext()).setAnalyticsCollectionEnabled(enabled);
    }

    @Override
    public void resetAnalyticsData() {
        FirebaseAnalytics.getInstance(mApp.get().getApplicationContext()).resetAnalyticsData();
    }

}
