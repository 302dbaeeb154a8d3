/*
 * Answers the web layer's request for the storage server base address by joining the hosting
 * activity's server hostname and port with a colon and sending it under the key baseUrl. Any
 * exception, including a failed cast when the activity is not a TommyActivity, is logged and
 * reported as error code 1.
 */
package de.zalreno.android.cordova.plugin.applicationData;

import android.util.Log;

import de.zalreno.android.cordova.app.TommyActivity;
import de.zalreno.android.cordova.plugin.ActionHandler;
import de.zalreno.android.cordova.plugin.TommyCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class ApplicationDataPlugin extends TommyCordovaPlugin {

    private static final String TAG = "ApplicationDataPlugin";

    @ActionHandler(value = "getStorageApiBaseUrl", async = true)
    public void performGetStorageApiBaseUrl(JSONArray p_Params, CallbackContext p_CallbackContext) {
        try {
            TommyActivity a_Activity = (TommyActivity) cordova.getActivity();
            // No scheme or path is added, so a hostname h and port 8080 give exactly "h:8080".
            StringBuilder a_ResultBuilder = new StringBuilder();
            a_ResultBuilder.append(a_Activity.getServerHostname());
            a_ResultBuilder.append(":");
            a_ResultBuilder.append(a_Activity.getServerPort());
            sendSuccessCallback(p_CallbackContext, "baseUrl", a_ResultBuilder.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            sendErrorCallback(p_CallbackContext, 1, e.getMessage(), e);
        }
    }
}
