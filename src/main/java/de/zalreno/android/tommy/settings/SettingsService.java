/*
 * Declares a Firebase availability check plus switching and resetting analytics collection.
 */
package de.zalreno.android.tommy.settings;

public interface SettingsService {

    boolean isFirebaseAvailable();

    void setAnalyticsCollectionEnabled(boolean enabled);
    void resetAnalyticsData();
}
