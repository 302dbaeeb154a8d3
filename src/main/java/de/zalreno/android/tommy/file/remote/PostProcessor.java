package de.zalreno.android.tommy.file.remote;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.tommy.core.TommyException;

import java.io.Serializable;

/**
 * Post-processor for {@link RequestHandle}.
 */
public interface PostProcessor extends Serializable {

    /**
     * Run the post processor.
     *
     * @param handle
     *            The handle that have been started the post processor. Use the handle for example
     *            to read downloaded data: {@link RequestHandle#getDownloadTarget()}.
     * @param monitor
     *            Progress monitor.
     * @throws TommyException
     *             If an error occurs during the post processing.
     */
    void runProcessor(RequestHandle handle, ProgressMonitor monitor)
            throws TommyException;
}
