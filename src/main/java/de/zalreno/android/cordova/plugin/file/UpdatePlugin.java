/*
 * Drives one long-running update job at a time (prepare, perform or rollback) from JavaScript and
 * streams its progress back to the callback that started it. Each starting action stores its
 * CallbackContext in mCallback, turns on the keep-screen-on window flag and gives the job a
 * HandlerProgressMonitor bound to mCallbackHandler. The job's progress messages then arrive in
 * handleMessage. That method sends kept-alive interim results, and on a finished message it sends
 * a final success or error, clears mCallback and turns the flag off. Every action and
 * handleMessage is synchronized on the plugin, so mCallback is only read and written under that
 * one lock.
 */
package de.zalreno.android.cordova.plugin.file;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import de.zalreno.android.commons.progress.HandlerProgressMonitor;
import de.zalreno.android.commons.progress.ProgressMessage;
import de.zalreno.android.cordova.plugin.ActionHandler;
import de.zalreno.android.cordova.plugin.TommyCordovaPlugin;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.file.UpdateHandler;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePlugin extends TommyCordovaPlugin implements Handler.Callback {

	private static final String TAG = "UpdatePlugin";

	@Inject
	private UpdateHandler mUpdateHandler;

	/**
	 * Built in initialize with new Handler(this), so it uses the looper of the thread that ran
	 * initialize and hands every progress message to handleMessage on that thread.
	 */
	private Handler mCallbackHandler;

	/**
	 * Callback of the running job, or null when none runs; being non-null is the "update is
	 * running" guard checked by prepare, perform, rollback and clean.
	 */
	private CallbackContext mCallback;

	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		mCallbackHandler = new Handler(this);
	}

	
	@ActionHandler(value = "status", async = true)
	public synchronized void performGetUpdateStatus(JSONArray args, CallbackContext callbackContext) {
		sendSuccessCallback(callbackContext, "status", mUpdateHandler.getStatus().name());
	}


	@ActionHandler(value = "resumable", async = true)
	public synchronized void performResumeStatus(JSONArray args, CallbackContext callbackContext) {
		// A null timestamp means nothing can be resumed; otherwise the reply carries resumable
		// true together with that timestamp.
		Long status = mUpdateHandler.getResumableStatus();
		if (status == null) {
			sendSuccessCallback(callbackContext, "resumable", false);
		} else {
			sendSuccessCallback(callbackContext, "resumable", true, "timestamp", status);
		}
	}


	@ActionHandler(value = "timestamp", async = true)
	public synchronized void performGetTimestamp(JSONArray args, CallbackContext callbackContext) throws IOException {
		sendSuccessCallback(callbackContext, "ts", mUpdateHandler.getTimestamp());
	}


	@ActionHandler(value = "prepare", async = true)
	public synchronized void performPrepareUpdate(JSONArray args, CallbackContext callbackContext) {
		String url = getParam(args, 0, "URL");
		Map<String, String> headerAttributes = getParamMap(args, 1, "attributes");
		Map<String, String> downloadParams = getParamMap(args, 2, "parameters");

		// Only one job may own the callback, so a second start fails here before any state is
		// changed.
		if (mCallback != null) {
			throw new IllegalStateException("Update is already running.");
		} else {
			mCallback = callbackContext;
		}

		try {

			// Leftovers of an earlier run are removed first; any failure here is swallowed so it
			// cannot stop the new prepare.
			mUpdateHandler.clean();

		} catch (Exception e) {
			// ignore
		}

		try {

			setScreenOnFlagEnabled(true);
			
			// Progress and the final result come back later through handleMessage, not through
			// this call, so the callback is left unanswered here.
			mUpdateHandler.prepare(url, headerAttributes, downloadParams, new HandlerProgressMonitor(mCallbackHandler, 500));
			
		} catch (RuntimeException e) {

			// The job could not be started, so the guard and the screen flag are released before
			// rethrowing; otherwise every later start would be refused.
			mCallback = null;
			setScreenOnFlagEnabled(false);
			throw e;
			
		}
	}


	@ActionHandler(value = "perform", async = true)
	public synchronized void performPerformUpdate(JSONArray args, CallbackContext callbackContext) {
		String url = getParam(args, 0, "URL");
		boolean fileMapUpload = getParam(args, 1, Boolean.class, "fileMapUpload");
		Map<String, String> headerAttributes = getParamMap(args, 2, "attributes");
		Map<String, String> downloadParams = getParamMap(args, 3, "parameters");

		if (mCallback != null) {
			throw new IllegalStateException("Update is already running.");
		} else {
			mCallback = callbackContext;
		}

		try {
			setScreenOnFlagEnabled(true);
			mUpdateHandler.perform(url,
					headerAttributes,
					downloadParams,
					fileMapUpload,
					new HandlerProgressMonitor(mCallbackHandler, 500));
		} catch (RuntimeException e) {
			mCallback = null;
			setScreenOnFlagEnabled(false);
			throw e;
		}
	}


	@ActionHandler(value = "rollback", async = true)
	public synchronized void performRollback(JSONArray args, CallbackContext callbackContext) {
		if (mCallback != null) {
			throw new IllegalStateException("Update is already running.");
		} else {
			mCallback = callbackContext;
		}

		try {
			setScreenOnFlagEnabled(true);
			mUpdateHandler.rollback(new HandlerProgressMonitor(mCallbackHandler, 500));
		} catch (RuntimeException e) {
			mCallback = null;
			setScreenOnFlagEnabled(false);
			throw e;
		}
	}


	@ActionHandler(value = "cancel", async = true)
	public synchronized void performCancel(JSONArray args, CallbackContext callbackContext) {
		// Only asks the handler to cancel and replies at once; mCallback is not touched, so the
		// running job's callback is still released only by handleMessage on a finished message.
		mUpdateHandler.cancel();
		sendSuccessCallback(callbackContext);
	}


	@ActionHandler(value = "clean", async = true)
	public synchronized void performClean(JSONArray args, CallbackContext callbackContext) throws TommyException {

		if (mCallback != null) {
			throw new IllegalStateException("Update is already running.");
		}

		mUpdateHandler.clean();
		sendSuccessCallback(callbackContext);
	}


	@Override
	public synchronized boolean handleMessage(Message rawMessage) {
		ProgressMessage msg = HandlerProgressMonitor.obtainMessage(rawMessage);

		// Messages that arrive while no job is registered, such as after the finished one, are
		// dropped.
		if (mCallback == null) {
			// progress is finished or currently not running
			return true;
		}

		JSONObject result = new JSONObject();
		try {

			// A finished message reports its final status, while an interim one reports the
			// current task under the same "status" key.
			if (msg.hasFinished()) {
				result.put("status", msg.getStatus());

			} else {
				result.put("status", msg.getTask());
			}

			result.put("totalWorked", msg.getWorked());
			result.put("total", msg.getTotal());

			Bundle extras = msg.getExtras();
			// Each extra is copied only when present in the bundle, so the JSON holds just the
			// keys that this message carries.
			if (extras.containsKey("downloadSize"))
				result.put("downloadSize", extras.getLong("downloadSize"));
			if (extras.containsKey("updateTs"))
				result.put("updateTs", extras.getLong("updateTs"));
			if (extras.containsKey("updateAvailable"))
				result.put("updateAvailable", extras.getBoolean("updateAvailable"));
			if (extras.containsKey("notEnoughStorageSpace"))
				result.put("notEnoughStorageSpace", extras.getBoolean("notEnoughStorageSpace"));
			if (extras.containsKey("cancellable"))
				result.put("cancellable", extras.getBoolean("cancellable"));

		} catch (JSONException e) {
			// should not be possible
			Log.e(TAG, "Error while creating callback message.", e);
			// Building the JSON failed, so the job's callback gets a plain error string and the
			// guard is released.
			mCallback.error("Error while creating callback message.");
			mCallback = null;
			return true;
		}

		if (msg.hasFinished()) {
			try {
				// checkException throws if the job ended in error; the same result object is then
				// sent as the error payload, and errorCode is added only for a positive code (code
				// 3 adds errorCode 3, code 0 adds nothing).
				msg.checkException();
				mCallback.success(result);
			} catch (Exception e) {
				if (msg.getExceptionCode() > 0) {
					try {
						result.put("errorCode", msg.getExceptionCode());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				mCallback.error(result);
			} finally {
				// Cleared in finally so that both success and error free the guard for the next
				// job.
				mCallback = null;
			}
			setScreenOnFlagEnabled(false);
			
		} else {
			
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
			// Keeping the callback open lets JavaScript receive repeated progress results on the
			// same callback until the final one.
			pluginResult.setKeepCallback(true);
			mCallback.sendPluginResult(pluginResult);
			
		}

		return true;
	}
	
	private void setScreenOnFlagEnabled(final boolean enabled) {
		// Window flags are changed through runOnUiThread, which runs the task at once when already
		// on the UI thread and posts it otherwise.
		final Activity activity = cordova.getActivity();
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (enabled)
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}
	
}
