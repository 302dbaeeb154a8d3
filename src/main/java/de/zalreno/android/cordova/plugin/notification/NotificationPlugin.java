/*
 * Lets JavaScript show and cancel notifications through NotificationService and show toasts.
 * initialize subscribes the plugin to TommyActivity's DESTROYING life-cycle event,
 * onLifeCycleEvent then cancels all notifications, and onDestroy removes the subscription again.
 */
package de.zalreno.android.cordova.plugin.notification;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import de.zalreno.android.commons.app.ActivityLifeCycleListener;
import de.zalreno.android.commons.app.ActivityLifeCyclePublisher;
import de.zalreno.android.commons.app.LifeCycleType;
import de.zalreno.android.cordova.app.TommyActivity;
import de.zalreno.android.cordova.plugin.ActionHandler;
import de.zalreno.android.cordova.plugin.InvalidParameterException;
import de.zalreno.android.cordova.plugin.MissingParameterException;
import de.zalreno.android.cordova.plugin.TommyCordovaPlugin;
import de.zalreno.android.pgx.notification.NotificationService;
import de.zalreno.android.pgx.notification.NotificationType;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class NotificationPlugin extends TommyCordovaPlugin implements ActivityLifeCycleListener {

	@Inject
	private NotificationService mService;

	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		// Paired with the removeListener call in onDestroy.
		ActivityLifeCyclePublisher.addListener(TommyActivity.class, LifeCycleType.DESTROYING, this);
	}

	/**
	 * Runs after the activity's DESTROYING event, so the notifications are cancelled first.
	 */
	@Override
	public void onDestroy() {
		ActivityLifeCyclePublisher.removeListener(TommyActivity.class, LifeCycleType.DESTROYING, this);
		super.onDestroy();
	}

	@ActionHandler(value = "show", async = true)
	public void performShowNotification(JSONArray args, CallbackContext callbackContext)
			throws MissingParameterException {
		// The id, icon name, worked and total are optional and may be null; type, title, message
		// and led are required.
		Integer refId = getOptParam(args, 0, Integer.class, "notification id");
		NotificationType type = getParam(args, 1, NotificationType.class, "type");
		String iconName = getOptParam(args, 2);
		String title = getParam(args, 3, "title");
		String message = getParam(args, 4, "message");
		boolean withLed = getParam(args, 5, Boolean.class, "led");
		Integer worked = getOptParam(args, 6, Integer.class, "total worked");
		Integer total = getOptParam(args, 7, Integer.class, "total");

		Integer id;
		// A progress notification is sent only when both worked and total are given: worked 3 with
		// total 10 gives a progress notification, but worked 3 without a total gives a plain one.
		if (worked == null || total == null) {
			id = mService.sendNotification(refId, type, iconName, title, message, withLed,
					cordova.getActivity().getClass());
		} else {
			id = mService.sendProgressNotification(refId, type, iconName, title, message, worked, total, withLed,
					cordova.getActivity().getClass());
		}
		// The id the service returns is sent back, so JavaScript can later pass it to cancel.
		sendSuccessCallback(callbackContext, "id", id);
	}

	@ActionHandler(value = "cancel", async = true)
	public void performCancelNotification(JSONArray args, CallbackContext callbackContext)
			throws MissingParameterException, InvalidParameterException {
		// Unlike show, cancel requires the id.
		int refId = getParam(args, 0, Integer.class, "notification id");
		mService.cancelNotification(refId);
		callbackContext.success();
	}

	@ActionHandler(value = "showSimpleToast", async = false)
	public void performShowSimpleToast(JSONArray args, CallbackContext callbackContext)
			throws MissingParameterException, InvalidParameterException {
		String message = getParam(args, 0, "message");
		// Passed unchanged as the Toast duration; Android defines LENGTH_SHORT as 0 and
		// LENGTH_LONG as 1.
		int duration = getParam(args, 1, Integer.class, "duration");
		Context context = cordova.getActivity().getApplicationContext();
		Toast.makeText(context, message, duration).show();

		callbackContext.success();
	}

	@Override
	public void onLifeCycleEvent(Activity activity, LifeCycleType type, Object data) {
		// The activity, type and data arguments are ignored: any event delivered to this listener
		// cancels all notifications through the service.
		mService.cancelAllNotifications();
	}
}
