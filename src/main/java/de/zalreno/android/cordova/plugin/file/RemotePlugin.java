/*
 * Connects the web layer to the injected remote manager, which runs requests identified by string
 * ids. start and resume hand the manager a progress monitor that posts to a Handler created on
 * initialize. handleMessage turns each posted message into a JSON object and either keeps the
 * request's callback open or ends it. pause and abort act on one id, or with no id call the
 * manager's variant without an id, and both answer at once. All reads and writes of the callback
 * map are synchronized on the map itself.
 */
package de.zalreno.android.cordova.plugin.file;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.zalreno.android.commons.progress.HandlerProgressMonitor;
import de.zalreno.android.commons.progress.ProgressMessage;
import de.zalreno.android.cordova.plugin.ActionHandler;
import de.zalreno.android.cordova.plugin.ExceptionHandler;
import de.zalreno.android.cordova.plugin.MissingParameterException;
import de.zalreno.android.cordova.plugin.TommyCordovaPlugin;
import de.zalreno.android.tommy.file.remote.RemoteManager;
import de.zalreno.android.tommy.file.remote.RequestStatus;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one callback per request id in mRemoteRequests, and keeps it open while progress arrives.
 * The screen stays on from start or resume until the last request's final status.
 */
public class RemotePlugin extends TommyCordovaPlugin implements Handler.Callback {

    private static final String TAG = "RemotePlugin";

    /**
     * Sent by onIllegalStateException for any IllegalStateException an action throws.
     */
    private static final int EC_DUPLICATE_REQUEST = 150;

    @Inject
    private RemoteManager mRemoteManager;

    private Handler mCallbackHandler;

    private Map<String, CallbackContext> mRemoteRequests;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Handler(this) binds to the looper of the thread that calls initialize, so handleMessage
        // runs on that thread.
        mCallbackHandler = new Handler(this);
        mRemoteRequests = new HashMap<>();
    }

    @ActionHandler(value = "start", async = true)
    public void performStart(JSONArray p_Params, CallbackContext p_CallbackContext)
            throws MissingParameterException {
        String a_Id = getParam(p_Params, 0, "id");

        synchronized (mRemoteRequests) {
            // An unknown id throws here, before anything is stored or the screen kept on.
            mRemoteManager.start(a_Id, new HandlerProgressMonitor(mCallbackHandler, 250));
            // put replaces a callback already stored for the same id, and the replaced callback
            // receives no further results.
            mRemoteRequests.put(a_Id, p_CallbackContext);
            setScreenOnFlagEnabled(true);
        }
    }

    @ActionHandler(value = "resume", async = true)
    public void performResume(JSONArray p_Params, CallbackContext p_CallbackContext)
            throws MissingParameterException {
        String a_Id = getParam(p_Params, 0, "id");

        synchronized (mRemoteRequests) {
            // Same order as start: if the manager call throws, nothing is stored and the screen
            // flag stays unchanged.
            mRemoteManager.resume(a_Id, new HandlerProgressMonitor(mCallbackHandler, 250));
            mRemoteRequests.put(a_Id, p_CallbackContext);
            setScreenOnFlagEnabled(true);
        }
    }

    @ActionHandler(value = "pause", async = true)
    public void performPause(JSONArray p_Params, CallbackContext p_CallbackContext) {
        // A missing parameter gives null, which selects the manager's call without an id.
        String a_Id = getOptParam(p_Params, 0);

        if (a_Id == null) {
            mRemoteManager.pause();
        } else {
            mRemoteManager.pause(a_Id);
        }

        // This success only confirms the call. The request's own callback is ended separately,
        // when a PAUSED status reaches handleMessage.
        p_CallbackContext.success();
    }

    @ActionHandler(value = "abort", async = true)
    public void performAbort(JSONArray p_Params, CallbackContext p_CallbackContext) {
        String a_Id = getOptParam(p_Params, 0);

        if (a_Id == null) {
            mRemoteManager.abort();
        } else {
            mRemoteManager.abort(a_Id);
        }

        p_CallbackContext.success();
    }

    @ActionHandler(value = "isPaused", async = true)
    public void performIsPaused(JSONArray p_Params, CallbackContext p_CallbackContext)
            throws MissingParameterException {
        String a_Id = getParam(p_Params, 0, "id");

        sendSuccessCallback(p_CallbackContext, "isPaused", mRemoteManager.isPaused(a_Id));
    }

    @ActionHandler(value = "isQueued", async = true)
    public void performIsQueued(JSONArray p_Params, CallbackContext p_CallbackContext)
            throws MissingParameterException {
        String a_Id = getParam(p_Params, 0, "id");

        sendSuccessCallback(p_CallbackContext, "isQueued", mRemoteManager.isQueued(a_Id));
    }

    @Override
    public boolean handleMessage(Message p_Message) {
        synchronized (mRemoteRequests) {
            ProgressMessage a_ProgressMessage = HandlerProgressMonitor.obtainMessage(p_Message);
            String a_Id = RemoteManager.obtainHandle(a_ProgressMessage).getId();
            // A message for an id with no stored callback is dropped, for example one that arrives
            // after its final status. Returning true marks the message as handled.
            CallbackContext a_CallbackContext = mRemoteRequests.get(a_Id);
            if (a_CallbackContext == null) {
                return true;
            }
            RequestStatus a_Status = RemoteManager.obtainStatus(a_ProgressMessage);
            Bundle a_Extras = a_ProgressMessage.getExtras();
            JSONObject a_JsonMessage = new JSONObject();
            try {
                // The extras are copied first, so the fixed keys id, status, totalWorked and total
                // overwrite any extra with the same name.
                for (String a_Key : a_Extras.keySet()) {
                    a_JsonMessage.put(a_Key, a_Extras.get(a_Key));
                }
                a_JsonMessage.put("id", a_Id);
                a_JsonMessage.put("status", a_Status);
                a_JsonMessage.put("totalWorked", a_ProgressMessage.getWorked());
                a_JsonMessage.put("total", a_ProgressMessage.getTotal());
            } catch (JSONException e) {
                // When building the message fails, nothing is answered and the callback stays
                // stored, so later messages for the id still reach it.
                Log.e(TAG, "Error while creating callback message.", e);
                return true;
            }

            // ERROR and ERROR_CONNECTION end the request with an error. COMPLETE, PAUSED and
            // ABORTED end it with success. Each of these removes the callback, and the last one
            // left clears the keep-screen-on flag.
            switch (a_Status) {
                case ERROR:
                case ERROR_CONNECTION:
                    mRemoteRequests.remove(a_Id);
                    // The flag is recomputed from the map after the removal. With ids a and b
                    // stored, ending a keeps the screen on and ending b then clears it.
                    setScreenOnFlagEnabled(!mRemoteRequests.isEmpty());
                    a_CallbackContext.error(a_JsonMessage);
                    break;
                case COMPLETE:
                case PAUSED:
                case ABORTED:
                    mRemoteRequests.remove(a_Id);
                    setScreenOnFlagEnabled(!mRemoteRequests.isEmpty());
                    a_CallbackContext.success(a_JsonMessage);
                    break;
                default:
                    // Any other status is progress. Keeping the callback open lets later messages
                    // reach the same JavaScript handler.
                    PluginResult a_Result = new PluginResult(PluginResult.Status.OK, a_JsonMessage);
                    a_Result.setKeepCallback(true);
                    a_CallbackContext.sendPluginResult(a_Result);

            }

            return true;
        }
    }

    @ExceptionHandler(IllegalStateException.class)
    public void onIllegalStateException(IllegalStateException p_Exception, CallbackContext p_CallbackContext) {
        LOG.e(TAG, p_Exception.getMessage(), p_Exception);
        sendErrorCallback(p_CallbackContext, EC_DUPLICATE_REQUEST, p_Exception.getMessage(), p_Exception);
    }


    /**
     * Window flags are changed on the UI thread, so the change is posted there through
     * runOnUiThread.
     */
    private void setScreenOnFlagEnabled(final boolean enabled) {
        final Activity act = cordova.getActivity();
        act.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (enabled) {
                    act.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    act.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

        });
    }
}
