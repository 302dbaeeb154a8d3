package de.zalreno.android.tommy.file;

/**
 * Listens for a finished update.
 */
public interface UpdateFinishedListener {

    /**
     * Called when the update has been finished.
     */
    void onUpdateFinished();
}
