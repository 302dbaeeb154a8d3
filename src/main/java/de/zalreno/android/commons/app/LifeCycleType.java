package de.zalreno.android.commons.app;

/**
 * Enumeration of the different life cycle events of an Activity.
 */
public enum LifeCycleType {
	/** Event notifying, that an activity is currently being created.*/
	CREATING,
	
	/** Event notifying, that an activity has been created.*/
	CREATED,
	
	/** Event notifying, that an activity is currently being resumed.*/
	RESUMING,
	
	/** Event notifying, that an activity has been resumed.*/
	RESUMED,
	
	/** Event notifying, that an activity is currently being restarted.*/
	RESTARTING,
	
	/** Event notifying, that an activity has been restarted.*/
	RESTARTED,
	
	/** Event notifying, that an activity is currently being started.*/
	STARTING,
	
	/** Event notifying, that an activity has been started.*/
	STARTED,
	
	/** Event notifying, that an activity is currently being paused.*/
	PAUSING,
	
	/** Event notifying, that an activity has been paused.*/
	PAUSED,
	
	/** Event notifying, that an activity is currently being stopped.*/
	STOPPING,
	
	/** Event notifying, that an activity has been stopped.*/
	STOPPED,
	
	/** Event notifying, that an activity is currently being destroyed.*/
	DESTROYING,
	
	/** Event notifying, that an activity has been destroyed.*/
	DESTROYED
}
