/*
 * Exposes three asynchronous Cordova actions that forward to the injected SettingsService:
 * querying Firebase availability, switching analytics collection on or off, and resetting
 * analytics data. Each handler reads at most one parameter, calls the service once, and then
 * reports success through the callback context. Only the availability query returns data, as a
 * single-key result object.
 */
package de.zalreno.android.cordova.plugin.settings;

import de.zalreno.android.cordova.plugin.ActionHandler;
import de.zalreno.android.cordova.plugin.InvalidParameterException;
import de.zalreno.android.cordova.plugin.MissingParameterException;
import de.zalreno.android.cordova.plugin.TommyCordovaPlugin;
import de.zalreno.android.tommy.settings.SettingsService;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class SettingsPlugin extends TommyCordovaPlugin {
	private static final String TAG = "SettingsPlugin";

	@Inject
	private SettingsService mSettingsService;

	/**
	 * Checks, if Firebase is available.
	 * 
	 * <pre>
	 * Result:
	 * {
	 *   'firebaseAvailable' : true|false
	 * }
	 * </pre>
	 */
	@ActionHandler(value = "isFirebaseAvailable", async = true)
	public void performIsFirebaseAvailable(final JSONArray paramsArray,
			final CallbackContext cbc) {
		final boolean firebaseAvailable = mSettingsService
				.isFirebaseAvailable();
		sendSuccessCallback(cbc, "firebaseAvailable", firebaseAvailable);
	}

	/**
	 * Enables or disables analytics collection.
	 * 
	 * <pre>
	 * Parameters:
	 * 0 : boolean
	 *   true | false
	 * </pre>
	 */
	@ActionHandler(value = "enableAnalyticsCollection", async = true)
	public void performEnableAnalyticsCollection(final JSONArray paramsArray,
			final CallbackContext cbc) throws MissingParameterException,
			InvalidParameterException {
		// Reading the parameter comes before the service call, so any exception thrown here leaves
		// the analytics setting unchanged.
		final boolean enable = getParam(paramsArray, 0, Boolean.class,
				"enable analytics collection").booleanValue();
		mSettingsService.setAnalyticsCollectionEnabled(enable);
		// Success is sent only after the service call returns. An exception from the service is
		// passed up instead of acknowledged.
		cbc.success();
	}

	/**
	 * Resets all analytics data.
	 */
	@ActionHandler(value = "resetAnalyticsData", async = true)
	public void performResetAnalyticsData(final JSONArray paramsArray,
			final CallbackContext cbc) {
		mSettingsService.resetAnalyticsData();
		cbc.success();
	}
}
