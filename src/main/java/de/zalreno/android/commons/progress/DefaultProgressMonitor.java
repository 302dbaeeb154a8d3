package de.zalreno.android.commons.progress;

/**
 * Basic monitor sending the current progress and additional information to the given receiver.
 */
public class DefaultProgressMonitor extends AbstractProgressMonitor {
    /** Message receiver. */
    private final ProgressMessageReceiver mReceiver;
    
    // --------------------------------------------------------------------------------
    
    /**
     * Constructor.
     * 
     * @param pReceiver the message receiver
     * 
     * @throws IllegalArgumentException if the receiver is null
     */
    public DefaultProgressMonitor(final ProgressMessageReceiver pReceiver) {
        // The receiver is checked after the super constructor, so a null receiver fails only after
        // the base state exists.
        super();
        
        if (pReceiver == null) {
            throw (new IllegalArgumentException("The receiver is null.")); //$NON-NLS-1$
        }
        
        mReceiver = pReceiver;
    }
    
    // --------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void fireNotification(final boolean pForce) {
        // send the given values to the receiver
        mReceiver.onProgressMessage(this,
                new ProgressMessage(getTotal(), getWorked(), getTask(),
                        getExtras(), getStatus(), getException(), getErrorCode()));
    }
}
