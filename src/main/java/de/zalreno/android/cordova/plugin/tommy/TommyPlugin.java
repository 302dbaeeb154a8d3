/*
 * Provides two Cordova actions on the hosting TommyActivity: one reports package metadata, the
 * other requests a screen orientation. The Orientation enum maps each accepted mode string to an
 * ActivityInfo constant. The two sensor-based modes also carry a drawable name that is used as a
 * transition overlay. lockScreen matches the string against the enum and compares it with the
 * currently requested orientation. It uses the root view's size to decide whether the layout will
 * flip, may show a full-screen overlay on the UI thread, and then requests the new orientation.
 */
package de.zalreno.android.cordova.plugin.tommy;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.zalreno.android.cordova.app.TommyActivity;
import de.zalreno.android.cordova.plugin.ActionHandler;
import de.zalreno.android.cordova.plugin.TommyCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class TommyPlugin extends TommyCordovaPlugin {
	/**
	 * Only PORTRAIT and LANDSCAPE have a transition image, so only those two can ever trigger the
	 * overlay.
	 */
	private enum Orientation {
		UNLOCKED("unlocked", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, null),
		PORTRAIT_PRIMARY("portrait-primary", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, null),
		PORTRAIT_SECONDARY("portrait-secondary", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, null),
		LANDSCAPE_PRIMARY("landscape-primary", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, null),
		LANDSCAPE_SECONDARY("landscape-secondary", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, null),
		PORTRAIT("portrait", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, "transition_l2p"),
		LANDSCAPE("landscape", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, "transition_p2l");

		private final String mParamValue;
		private final int mAndroidOrientation;
		private final String mTransitionImage;

		private Orientation(final String paramName, final int androidOrientation,
				final String transitionImage) {
			mParamValue = paramName;
			mAndroidOrientation = androidOrientation;
			mTransitionImage = transitionImage;
		}

		public String getParameterValue() {
			return mParamValue;
		}

		public int getAndroidOrientation() {
			return mAndroidOrientation;
		}

		public String getTransitionImageName() {
			return mTransitionImage;
		}
	}

	/**
	 * Gets the application information:
	 * 
	 * <pre>
	 * Result:
	 * {
	 *   'packageName' : %package name%,
	 *   'versionCode' : %version code%,
	 *   'versionName' : %version name%,
	 *   'installTs' : %install timestamp in ms since 1.1.1970%,
	 *   'lastUpdateTs' : %last update timestamp in ms since 1.1.1970%
	 * }
	 * </pre>
	 */
	@ActionHandler(value = "applicationInfo", async = true)
	public void performGetApplicationInfo(final JSONArray paramsArray,
			final CallbackContext cbc) throws PackageManager.NameNotFoundException {
		final Application app = cordova.getActivity().getApplication();
		final String packageName = app.getPackageName();
		final PackageManager packageManager = app.getPackageManager();
		// Flags 0 request the basic PackageInfo fields used below.
		final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

		final int versionCode = packageInfo.versionCode;
		final String versionName = packageInfo.versionName;
		final long lastUpdateTime = packageInfo.lastUpdateTime;
		final long installTime = packageInfo.firstInstallTime;

		sendSuccessCallback(cbc,
				"packageName", packageName,
				"versionCode", versionCode,
				"versionName", versionName,
				"installTs", installTime,
				"lastUpdateTs", lastUpdateTime);
	}

	/**
	 * Locks the screen orientation.
	 * 
	 * <pre>
	 * Parameters:
	 * 0 : string
	 *   "unlocked" : unlocks the screen
	 *   "portrait-primary" : locks in portrait-mode
	 *   "portrait-secondary" : locks in reverse portrait-mode
	 *   "landscape-primary" : locks in landscape-mode
	 *   "landscape-secondary" : locks in reverse landscape-mode
	 *   "portrait" : locks to portrait mode with all rotations the operating
	 *                system allows
	 *   "landscape" : locks to landscape mode with all rotations the operating
	 *                system allows
	 * </pre>
	 */
	@ActionHandler(value = "lockScreen", async = true)
	public void performLockScreen(final JSONArray paramsArray, final CallbackContext cbc) {
		// Both are assigned only inside the loop. The labelled block lets the compiler see that
		// they are definitely assigned after it, because the fallback path returns.
		final Orientation targetType;
		final int targetOrientation;

		final String orientation = getParam(paramsArray, 0, "mode");
		orientationcheck:
		{
			for (final Orientation candidate: Orientation.values()) {
				// Matching ignores case, so "Landscape" selects LANDSCAPE.
				if (candidate.getParameterValue().equalsIgnoreCase(orientation)) {
					targetType = candidate;
					targetOrientation = targetType.getAndroidOrientation();
					break orientationcheck;
				}
			}
			//No valid orientation found => return silently
			sendSuccessCallback(cbc);
			return;
		}

		// This compares the requested orientation, not the physical one. If the same constant is
		// already requested, nothing changes apart from the success callback.
		final int currentOrientation = ((TommyActivity) cordova.getActivity()).getRequestedOrientation();
		if (currentOrientation != targetOrientation) {
			View v = ((TommyActivity) cordova.getActivity()).getRootView();
			int currentWidth = v.getWidth();
			int currentHeight = v.getHeight();
			// For example, a 1080x1920 view counts as portrait and 1920x1080 as landscape. Equal
			// sides count as portrait.
			int currentLayoutOrientation = currentWidth > currentHeight ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

			boolean showTransitionImage;

			// The overlay is considered only when the target family differs from the current
			// layout. For example, a 1920x1080 view with target "portrait" gives true. UNLOCKED
			// always gives false.
			switch (targetType) {
				case LANDSCAPE:
				case LANDSCAPE_PRIMARY:
				case LANDSCAPE_SECONDARY:
					showTransitionImage = currentLayoutOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case PORTRAIT:
				case PORTRAIT_PRIMARY:
				case PORTRAIT_SECONDARY:
					showTransitionImage = currentLayoutOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				default:
					showTransitionImage = false;
					break;
			}

			final String transitionImageName = targetType.getTransitionImageName();
			// PRIMARY and SECONDARY modes have no image name, so switching from landscape to
			// "portrait-primary" shows no overlay.
			if (showTransitionImage && transitionImageName != null) {
				final TommyActivity act = (TommyActivity) this.cordova.getActivity();
				final FrameLayout layout = act.getRootView();
				// View changes must run on the UI thread, because the action handler runs
				// asynchronously.
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The drawable is looked up by name in the app's own package. A result of
						// 0 means no such resource, so the overlay is skipped.
						final int id = act.getResources().getIdentifier(transitionImageName, "drawable",
								act.getApplicationInfo().packageName);
						if (id == 0) {
							return;
						}

						final ImageView overlay = new ImageView(act);
						overlay.setBackgroundColor(Color.WHITE);
						overlay.setImageResource(id);
						// FIT_XY stretches the image over the whole overlay, which covers the web
						// content during rotation.
						overlay.setScaleType(ImageView.ScaleType.FIT_XY);

						layout.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT));
						// Posting through the overlay runs the removal on the UI thread 4000 ms
						// later, whatever the rotation does.
						overlay.postDelayed(new Runnable() {
							@Override
							public void run() {
								layout.removeView(overlay);
							}
						}, 4000);
					}
				});
			}
			((TommyActivity) cordova.getActivity()).setRequestedOrientation(targetOrientation);
		}

		// Success is sent as soon as the orientation is requested, without waiting for the
		// rotation or for the overlay to be removed.
		sendSuccessCallback(cbc);
	}
}
