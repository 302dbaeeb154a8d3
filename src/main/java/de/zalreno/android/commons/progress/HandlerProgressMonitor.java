package de.zalreno.android.commons.progress;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Basic monitor sending the current progress and additional information to an underlying handler.
 */
public class HandlerProgressMonitor extends AbstractProgressMonitor {
	/** The key for the total value. */
	private static final String MSG_KEY_TOTAL = "total";
	
	/** The key for the worked value. */
	private static final String MSG_KEY_WORKED = "worked";
	
	/** The key for the task name. */
	private static final String MSG_KEY_TASK = "task";
	
	/** The key for the status. */
	private static final String MSG_KEY_STATUS = "status";
	
	/** The key for the exception. */
	private static final String MSG_KEY_ERROR = "exception";
	
	/** The key for the error code. */
	private static final String MSG_KEY_ERROR_CODE = "exceptionCode";
	
	/** Message handler. */
	private final Handler mHandler;
	
	/** The time in ms between two calls to the message receiver. */
	private final int mMinInterval;
	
	/** Timestamp of the last notification. */
	private long mLastNotificationTs;
	
	// --------------------------------------------------------------------------------
	
	/**
	 * Extract the progress information from a message.
	 * 
	 * @param pMsg the message
	 * 
	 * @return the extracted progress information
	 * 
	 * @throws IllegalArgumentException if the message is not valid
	 */
	public static ProgressMessage obtainMessage(final Message pMsg) {
		if (pMsg == null) {
			throw (new IllegalArgumentException("The message is null.")); //$NON-NLS-1$
		}
		
		final Bundle data = pMsg.getData();
		
		// -1 marks a missing value. A real total or worked count is never negative, because the
		// setters reject negatives.
		final long total = data.getLong(MSG_KEY_TOTAL, -1);
		if (total == -1) {
			throw (new IllegalArgumentException("The message is no valid progress message: missing total value.")); //$NON-NLS-1$
		}
		
		final long worked = data.getLong(MSG_KEY_WORKED, -1);
		if (worked == -1) {
			throw (new IllegalArgumentException("The message is no valid progress message: missing worked value.")); //$NON-NLS-1$
		}
		
		final String task = data.getString(MSG_KEY_TASK, null);
		if (task == null) {
			throw (new IllegalArgumentException("The message is no valid progress message: missing task name.")); //$NON-NLS-1$
		}
		
		// The exception and the error code may be absent. In that case the result holds null and
		// 0.
		final String status = data.getString(MSG_KEY_STATUS);
		final Exception ex = (Exception) data.getSerializable(MSG_KEY_ERROR);
		final int exCode = data.getInt(MSG_KEY_ERROR_CODE);
		
		// The returned extras also contain the fixed keys total, worked, task, status, exception
		// and exceptionCode.
		return (new ProgressMessage(total, worked, task, data, status, ex, exCode));
	}
	
	// --------------------------------------------------------------------------------
	
	/**
	 * Constructor.
	 * 
	 * @param pHandler the message handler
	 * @param pMinInterval the time in ms between two calls the message handler (0 to disable the limit)
	 * 
	 * @throws IllegalArgumentException if the handler is null or the minimum interval is less than 0
	 */
	public HandlerProgressMonitor(final Handler pHandler, final int pMinInterval) {
		super();
		
		if (pHandler == null) {
			throw (new IllegalArgumentException("The handler is null.")); //$NON-NLS-1$
		}
		
		// With 0 there is no throttling; every call sends a message.
		if (pMinInterval < 0) {
			throw (new IllegalArgumentException("The minimum interval is less than 0.")); //$NON-NLS-1$
		}
		
		mHandler = pHandler;
		mMinInterval = pMinInterval;
		// A start value of -1 makes the first notification always pass the interval check.
		mLastNotificationTs = -1;
	}
	
	// --------------------------------------------------------------------------------
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void fireNotification(final boolean pForce) {
		final long curTs = System.currentTimeMillis();
		
		// With an interval of 500 and a last send at 1000, a call at 1300 is dropped unless
		// forced, and a call at 1500 is sent.
		if (pForce == true ||
			curTs - mLastNotificationTs >= mMinInterval) {
			// 1. create a new message
			final Message msg = mHandler.obtainMessage();
			
			// 2. copy the extra bundle
			final Bundle extras = getExtras();
			
			final Bundle out;
			
			/* To acquire the monitor for an object use the synchronized 
			 statement which synchronizes the execution of all statements
			 within the object, method, or block */ 
			synchronized (extras) {
				// The copy is made under the extras lock so that concurrent putExtra calls cannot
				// change the bundle mid-copy.
				out = new Bundle(extras.size() + 5);
				
				out.putAll(extras);
			}
			
			// The fixed keys are written after the extras, so they override any extra with the
			// same name, for example "total".
			out.putLong(MSG_KEY_TOTAL, getTotal());
			out.putLong(MSG_KEY_WORKED, getWorked());
			out.putString(MSG_KEY_TASK, getTask());
			out.putString(MSG_KEY_STATUS, getStatus());
			
			final Exception ex = getException();
			// The error code is sent with or without an exception, as DefaultProgressMonitor does.
			if (ex != null) {
				out.putSerializable(MSG_KEY_ERROR, ex);
			}
			out.putInt(MSG_KEY_ERROR_CODE, getErrorCode());
			
			// 3. set the bundle
			msg.setData(out);
			
			// 4. send a message
			mHandler.sendMessage(msg);
			
			// The timestamp moves only when a message was actually sent, so dropped calls do not
			// delay the next one.
			mLastNotificationTs = curTs;
		}
	}
}
