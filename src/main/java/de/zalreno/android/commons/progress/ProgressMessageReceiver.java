package de.zalreno.android.commons.progress;

/**
 * An interface for implementations who are interested in progress information.
 */
public interface ProgressMessageReceiver {
	/**
	 * This method will be called if there's new progress information.
	 * 
	 * @param pSource the progress monitor triggering this call
	 * @param pProgressMsg the new progress information
	 */
	void onProgressMessage(final ProgressMonitor pSource, final ProgressMessage pProgressMsg);
}
