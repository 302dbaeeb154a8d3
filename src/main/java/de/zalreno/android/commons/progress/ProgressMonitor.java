package de.zalreno.android.commons.progress;

import java.io.Serializable;

/**
 * An interface for reporting the progress of longer running tasks.
 */
public interface ProgressMonitor {
	/** The default indicator representing the working status. */
	String WORKING_STATUS = "WORKING";
	
	/**
	 * Sets the max. number of steps.
	 * 
	 * @param pTotal the maximum number of steps
	 * 
	 * @return the progress monitor
	 */
	ProgressMonitor setTotal(final long pTotal);
	
	/**
	 * Adds the given number of steps to the number of already worked
	 * steps.
	 * 
	 * @param pIncrement the number of steps to be added
	 * 
	 * @return the progress monitor
	 */
	ProgressMonitor worked(final long pIncrement);
	
	/**
	 * Sets the name of the current task.
	 * 
	 * @param pTask the name of the task
	 * 
	 * @return the progress monitor
	 */
	ProgressMonitor working(final String pTask);
	
	/**
	 * Get the maximum value of the progress meter.
	 * 
	 * @return the maximum value of the progress meter
	 * 
	 * @see ProgressMonitor#worked(long)
	 */
	long getTotal();
	
	/**
	 * Get the current value of the progress meter.
	 * 
	 * @return the current value of the progress meter
	 * 
	 * @see ProgressMonitor#worked(long)
	 */
	long getWorked();
	
	/**
	 * Get the name of the current task.
	 * 
	 * @return the name of the current task
	 * 
	 * @see ProgressMonitor#working(String)
	 */
	String getTask();
	
	/**
	 * Add additional data.
	 * 
	 * @param pKey the key of the additional data
	 * @param pValue the value of the additional data
	 * 
	 * @return the progress monitor
	 */
	ProgressMonitor putExtra(final String pKey, final String pValue);
	
	/**
	 * Add additional data.
	 * 
	 * @param pKey the key of the additional data
	 * @param pValue the value of the additional data
	 * 
	 * @return the progress monitor
	 */
	ProgressMonitor putExtra(final String pKey, final Serializable pValue);
	
	/**
	 * Add additional data.
	 * 
	 * @param pKey the key of the additional data
	 * @param pValue the value of the additional data
	 * 
	 * @return the progress monitor
	 */
	ProgressMonitor putExtra(final String pKey, final boolean pValue);

	/**
	 * Add additional data.
	 * 
	 * @param pKey the key of the additional data
	 * @param pValue the value of the additional data
	 * 
	 * @return the progress monitor
	 */
	ProgressMonitor putExtra(final String pKey, final int pValue);
	
	/**
	 * Add additional data.
	 * 
	 * @param pKey the key of the additional data
	 * @param pValue the value of the additional data
	 * 
	 * @return the progress monitor
	 */
	ProgressMonitor putExtra(final String pKey, final long pValue);
	
	/**
	 * Gets additional data.
	 * 
	 * @param pKey the key of the additional data
	 * 
	 * @return the value of the additional data
	 */
	String getStringExtra(final String pKey);
	
	/**
	 * Gets additional data.
	 * 
	 * @param pKey the key of the additional data
	 * 
	 * @return the value of the additional data
	 */
	Serializable getSerializableExtra(final String pKey);
	
	/**
	 * Gets additional data.
	 * 
	 * @param pKey the key of the additional data
	 * 
	 * @return the value of the additional data
	 */
	boolean getBooleanExtra(final String pKey);

	/**
	 * Gets additional data.
	 * 
	 * @param pKey the key of the additional data
	 * 
	 * @return the value of the additional data
	 */
	int getIntExtra(final String pKey);
	
	/**
	 * Gets additional data.
	 * 
	 * @param pKey the key of the additional data
	 * 
	 * @return the value of the additional data
	 */
	long getLongExtra(final String pKey);
	
	/**
	 * Removes a given value.
	 * 
	 * @param pKey the key of the additional data
	 * 
	 * @return the progress monitor
	 */
	ProgressMonitor removeExtra(final String pKey);
	
	/**
	 * Clears all extra data.
	 * 
	 * @return the progress monitor
	 */
	ProgressMonitor clearExtras();
	
	/**
	 * Notify the underlying implementation about the given progress/error
	 * 
	 * @param pForce <code>true</code> a new message will be sent even if the limit
	 * 		  between two messages is undercut
	 */
	void fireNotification(final boolean pForce);
	
	/**
	 * Checks if this progress has finished.
	 * 
	 * @return <code>true</code> indicates that the progress has finished
	 * 
	 * @see ProgressMonitor#setFinished(String)
	 */
	boolean hasFinished();
	
	/**
	 * Sets the final status of this progress.
	 * 
	 * @param pStatus the final status
	 * 
	 * @return the progress monitor
	 */
	ProgressMonitor setFinished(final String pStatus);
	
	/**
	 * Get the final status.
	 * 
	 * @return the final status
	 */
	String getStatus();
	
	/**
	 * Return the occurred exception.
	 * 
	 * @return the occurred exception or <code>null</code> if none
	 */
	Exception getException();
	
	/**
	 * Sets the occurred error exception.
	 * 
	 * @param pEx the occurred error exception
	 * 
	 * @return the progress monitor
	 */
	ProgressMonitor error(final Exception pEx);
	
	/**
	 * Returns the exception code.
	 * 
	 * @return the exception code
	 */
	int getErrorCode();
	
	/**
	 * Sets the occurred error code.
	 * 
	 * @param pExCode the occurred error code
	 * 
	 * @return the progress monitor
	 */
	ProgressMonitor errorCode(final int pExCode);
}
