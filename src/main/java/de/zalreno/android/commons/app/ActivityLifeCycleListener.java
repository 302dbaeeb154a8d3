package de.zalreno.android.commons.app;

import android.app.Activity;

/**
 * Common Activity lifecycle listener interface.
 */
public interface ActivityLifeCycleListener {
	/**
	 * Called when a lifecycle related event occurs.
	 * 
	 * @param aActivity The affected activity.
	 * @param aLifeCycle The event which occurred.
	 * @param aParameter An optional parameter. Can be null.
	 */
	void onLifeCycleEvent(Activity aActivity, LifeCycleType aLifeCycle, Object aParameter);
}
