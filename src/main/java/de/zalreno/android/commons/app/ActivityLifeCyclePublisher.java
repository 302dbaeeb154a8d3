package de.zalreno.android.commons.app;

import android.app.Activity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Common Activity lifecycle publisher.
 */
public final class ActivityLifeCyclePublisher {

	/** Listeners mapped by their activity and lifecycle type.*/
	private static final Map<Class<? extends Activity>, Map<LifeCycleType, List<ActivityLifeCycleListener>>> LISTENERS =
		new HashMap<Class<? extends Activity>, Map<LifeCycleType,List<ActivityLifeCycleListener>>>();
	
	/**
	 * Registers an Activity life cycle listener at the publisher.
	 * 
	 * @param aActivityClass The activity to get notified about.
	 * @param aType The kind of event to get notified about.
	 * @param aListener The listener.
	 */
	public static synchronized void addListener(final Class<? extends Activity> aActivityClass,
			final LifeCycleType aType, final ActivityLifeCycleListener aListener) {
		// Null arguments are rejected before anything is stored, so the registry never holds null
		// keys or listeners.
		if (aActivityClass == null) {
			throw new IllegalArgumentException("The activity class is null.");
		}
		
		if (aType == null) {
			throw new IllegalArgumentException("The type is null.");
		}
		
		if (aListener == null) {
			throw new IllegalArgumentException("The listener is null.");
		}
		
		// Load map for registered activities.
		Map<LifeCycleType, List<ActivityLifeCycleListener>> listenersMap;
		
		if (LISTENERS.containsKey(aActivityClass)) {
			listenersMap = LISTENERS.get(aActivityClass);
		}
		else {
			listenersMap = new HashMap<LifeCycleType, List<ActivityLifeCycleListener>>();
			LISTENERS.put(aActivityClass, listenersMap);
		}
		
		List<ActivityLifeCycleListener> curLifeCycleListeners;
		
		// Load listener list for requested event type.
		if (listenersMap.containsKey(aType)) {
			curLifeCycleListeners = listenersMap.get(aType);
		}
		else {
			curLifeCycleListeners = new LinkedList<ActivityLifeCycleListener>();
			
			listenersMap.put(aType, curLifeCycleListeners);
		}
		
		// Add listener to the list of listeners.
		if (curLifeCycleListeners.contains(aListener) == true) {
			// The same listener (by equals) may be registered only once per activity class and
			// event type; a second registration throws instead of being ignored.
			throw new IllegalArgumentException("Listener already registered.");
		}
		
		curLifeCycleListeners.add(aListener);
	}
	
	/**
	 * Removes a registered listener from the publisher.
	 * 
	 * @param aActivityClass The activity to get notifications about.
	 * @param aType The type of occurred event.
	 * @param aListener The registered listener.
	 */
	public static synchronized void removeListener(final Class<? extends Activity> aActivityClass,
			final LifeCycleType aType, final ActivityLifeCycleListener aListener) {
		if (aActivityClass == null) {
			throw new IllegalArgumentException("The activity class is null.");
		}
		
		if (aType == null) {
			throw new IllegalArgumentException("The type is null.");
		}
		
		if (aListener == null) {
			throw new IllegalArgumentException("The listener is null.");
		}
		
		//
		// Remove listener from registered events.
		//
		if (LISTENERS.containsKey(aActivityClass) == false) {
			// Removing a listener that was never registered is a silent no-op.
			return;
		}
		
		Map<LifeCycleType, List<ActivityLifeCycleListener>> listenersMap = LISTENERS.get(aActivityClass);
		
		if (listenersMap.containsKey(aType) == false) {
			return;
		}
		
		final List<ActivityLifeCycleListener> curLifeCycleListeners = listenersMap.get(aType);
		
		// Remove listener from the list of listeners.
		if (curLifeCycleListeners.remove(aListener) == true &&
			curLifeCycleListeners.isEmpty() == true) {
			// Empty lists and maps are pruned, so a key in LISTENERS always means at least one
			// listener is registered below it.
			listenersMap.remove(aType);
			
			if (listenersMap.isEmpty() == true) {
				LISTENERS.remove(aActivityClass);
			}
		}
	}
	
	/**
	 * Publish an activity lifecycle event.
	 * 
	 * @param aActivity The activity, which the lifecycle event occurred on.
	 * @param aType The type of event that occured.
	 * @param aParameter An optional parameter. Can be null (see {@link ActivityLifeCycleListener}).
	 */
	public static synchronized void fireEvent(final Activity aActivity, final LifeCycleType aType, final Object aParameter) {
		if (aActivity == null) {
			throw new IllegalArgumentException("The activity is null.");
		}
		
		if (aType == null) {
			throw new IllegalArgumentException("The type is null.");
		}
		
		//
		// Notify listeners about event.
		//
		Class<?> activityClass = aActivity.getClass();
		
		// One set for the whole class walk, so a listener registered for both a subclass and its
		// superclass is notified only once, for the most specific class.
		final HashSet<ActivityLifeCycleListener> alreadyNotifiedListeners = new HashSet<ActivityLifeCycleListener>();
		
		// Notify all listeners registered for the activity class hierarchy and given event type.
		do {
			final Collection<ActivityLifeCycleListener> listeners =
				getListenersToBeNotified(activityClass, aType, alreadyNotifiedListeners);
			
			for (ActivityLifeCycleListener curListener : listeners) {
				// Listeners run while the publisher lock is held. They may add or remove listeners
				// from inside the callback, because they iterate over a copied list.
				curListener.onLifeCycleEvent(aActivity, aType, aParameter);
			}
			
			// The walk runs from the concrete class up to and including Activity, then stops
			// because Activity's superclass is not an Activity. Listeners registered for
			// Activity.class therefore receive events from every activity.
			activityClass = activityClass.getSuperclass();
		}
		while (Activity.class.isAssignableFrom(activityClass) == true);
	}
	
	/**
	 * Returns a list of the registered listeners being interested in the given lifecycle event.
	 * Already notified listeners will not be contained in the result list.
	 * 
	 * @param aActivityClass The activity class.
	 * @param aType The lifecycle event.
	 * @param aAlreadyNotifiedListeners The already notified listeners.
	 * 
	 * @return A list of listeners to be notified of the given event occurred for the given activity.
	 * 		   Returned listeners are added to <b>aAlreadyNotifiedListeners</b>!
	 */
	private static Collection<ActivityLifeCycleListener> getListenersToBeNotified(final Class<?> aActivityClass,
			final LifeCycleType aType, final HashSet<ActivityLifeCycleListener> aAlreadyNotifiedListeners) {
		if (LISTENERS.containsKey(aActivityClass) == false) {
			// Returns an immutable empty set and leaves aAlreadyNotifiedListeners unchanged.
			return Collections.emptySet();
		}
		
		final Map<LifeCycleType, List<ActivityLifeCycleListener>> listenersMap =
			LISTENERS.get(aActivityClass);
		
		if (listenersMap.containsKey(aType) == false) {
			return Collections.emptySet();
		}
		
		// A fresh list, so callbacks that change registrations do not disturb this iteration.
		final Collection<ActivityLifeCycleListener> result = new LinkedList<ActivityLifeCycleListener>();
		
		// Collect lifecycle listeners not notified yet.
		for (ActivityLifeCycleListener curLifeCycleListener : listenersMap.get(aType)) {
			if (aAlreadyNotifiedListeners.contains(curLifeCycleListener) == false) {
				result.add(curLifeCycleListener);
				
				// The caller's set is mutated here, which is what suppresses repeat notifications
				// further up the hierarchy.
				aAlreadyNotifiedListeners.add(curLifeCycleListener);
			}
		}
		
		return result;
	}
	
	/**
	 * Private constructor, preventing instantiation.
	 */
	private ActivityLifeCyclePublisher() {
	}
}
