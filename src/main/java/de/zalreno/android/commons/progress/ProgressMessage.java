package de.zalreno.android.commons.progress;

import android.os.Bundle;

/**
 * The basic container for progress information.
 */
public final class ProgressMessage {
	/** Absolute number of all steps. */
	private final long mTotal;
	
	/** Absolute number of all finished steps. */
	private final long mWorked;
	
	/** Description of the current task. */
	private final String mTask;
	
	/** Additional Information. */
	private final Bundle mExtras;
	
	/** Final status. */
	private final String mStatus;
	
	/** Occurred error exception. */
	private final Exception mEx;
	
	/** Occurred error code. */
	private final Integer mExCode;
	
	// --------------------------------------------------------------------------------
	
	/**
	 * Constructor.
	 * 
	 * @param pTotal the total
	 * @param pWorked the worked
	 * @param pTask the current task
	 * @param pExtras additional informations
	 * @param pStatus the status
	 * @param pEx the exception
	 * @param pExCode the exception code
	 * 
	 * @throws IllegalArgumentException if the the total value or worked value is less than 0,
	 * 		   or the task, extras or status are null
	 */
	public ProgressMessage(final long pTotal, final long pWorked, final String pTask,
						   final Bundle pExtras, final String pStatus, final Exception pEx,
						   final Integer pExCode) {
		super();
		
		// Worked is not checked against total, so worked may exceed total.
		if (pTotal < 0) {
			throw (new IllegalArgumentException("The total value is less than 0.")); //$NON-NLS-1$
		}
		
		if (pWorked < 0) {
			throw (new IllegalArgumentException("The worked value is less than 0.")); //$NON-NLS-1$
		}
		
		if (pTask == null) {
			throw (new IllegalArgumentException("The task is null.")); //$NON-NLS-1$
		}
		
		if (pExtras == null) {
			throw (new IllegalArgumentException("The extras are null.")); //$NON-NLS-1$
		}
		
		if (pStatus == null) {
			throw (new IllegalArgumentException("The status is null.")); //$NON-NLS-1$
		}
		
		mTotal = pTotal;
		mWorked = pWorked;
		mTask = pTask;
		// Copying the bundle means later changes to the source extras do not alter this message.
		mExtras = new Bundle(pExtras);
		mStatus = pStatus;
		// The exception and its code may both be null.
		mEx = pEx;
		mExCode = pExCode;
	}
	
	// --------------------------------------------------------------------------------
	
	/**
	 * Returns the number total steps.
	 * 
	 * @return the maximum steps
	 */
	public long getTotal() {
		return (mTotal);
	}
	
	/**
	 * Returns the worked steps.
	 * 
	 * @return the worked steps
	 */
	public long getWorked() {
		return (mWorked);
	}
	
	/**
	 * Returns the current task description.
	 * 
	 * @return the current task description
	 */
	public String getTask() {
		return (mTask);
	}
	
	/**
	 * Returns the additional progress information.
	 * 
	 * @return the additional progress information
	 */
	public Bundle getExtras() {
		return (mExtras);
	}
	
	/**
	 * Throws the occurred exception, if any.
	 * 
	 * @throws Exception the occurred exception
	 * 
	 * @see ProgressMonitor#error(Exception)
	 */
	public void checkException() throws Exception {
		if (mEx != null) {
			// The stored exception is thrown as is, so the receiver sees the original exception
			// type.
			throw (mEx);
		}
	}
	
	/**
	 * Returns the exception code.
	 * 
	 * @return the exception code
	 */
	public Integer getExceptionCode() {
		// The code may be null if the sender passed none. HandlerProgressMonitor.obtainMessage
		// always passes a value, with 0 when no code was sent.
		return (mExCode);
	}
	
	// --------------------------------------------------------------------------------
	
	/**
	 * Checks if this progress has finished.
	 * 
	 * @return <code>true</code> indicates that the progress has finished
	 * 
	 * @see ProgressMonitor#setFinished(String)
	 */
	public boolean hasFinished() {
		// status is no longer "WORKING" => has finished
		return (!ProgressMonitor.WORKING_STATUS.equals(mStatus));
	}
	
	/**
	 * Returns the final status.
	 * 
	 * @return the final status
	 */
	public String getStatus() {
		return (mStatus);
	}
}
