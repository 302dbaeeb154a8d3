package de.zalreno.android.tommy.core.concurrent;

/**
 * Implementations of this interface are responsible for processing
 * a {@link ProcessMessage}.
 */
public interface ASyncProcessor {

    /**
     * Process the given message.
     *
     * @param aMsg The message to be processed.
     */
    void run(ProcessMessage aMsg);

}
