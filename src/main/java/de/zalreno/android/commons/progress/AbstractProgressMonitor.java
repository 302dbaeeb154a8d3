package de.zalreno.android.commons.progress;

import android.os.Bundle;

import java.io.Serializable;

/**
 * Default implementation of the {@link ProgressMonitor} interface using a {@link Bundle} instance
 * to store additional variables.
 * 
 * As a progress monitor can occur in multi-threading environments, the access to the variables is
 * synchronized.
 */
public abstract class AbstractProgressMonitor implements ProgressMonitor {
    /** Number of all steps. */
    private long mTotal;
    
    /** Number of all finished steps. */
    private long mWorked;
    
    /** Description of the current task. */
    private String mTask;
    
    /** Additional Information. */
    private final Bundle mExtras;
    
    /** Final status. */
    private String mStatus;
    
    /** Occurred error exception. */
    private Exception mEx;
    
    /** Occurred error code. */
    private int mErrorCode;
    
    // --------------------------------------------------------------------------------
    
    /**
     * Constructor.
     */
    public AbstractProgressMonitor() {
        // The monitor starts in the working state with no steps and an empty task. The error code
        // keeps the field default of 0.
        mTotal = 0;
        mWorked = 0;
        mTask = "";
        // The initial capacity of 10 only sizes the bundle; it is not a limit on the number of
        // extras.
        mExtras = new Bundle(10);
        mStatus = WORKING_STATUS;
        mEx = null;
    }
    
    // --------------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    @Override
    public long getTotal() {
        return (mTotal);
    }
    
    /**
     * {@inheritDoc}
     * 
     * @throws IllegalArgumentException if the parameter is less than 0
     */
    @Override
    public ProgressMonitor setTotal(final long pTotal) {
        // Zero is allowed as a total.
        if (pTotal < 0) {
            throw (new IllegalArgumentException("The steps value is less than 0.")); //$NON-NLS-1$
        }
        
        mTotal = pTotal;
        // Setting a new total starts counting from zero again, so worked steps from an earlier
        // total are lost.
        mWorked = 0;
        
        return (this);
    }
    
    // --------------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     *
     * @see ProgressMonitor#worked(long)
     */
    @Override
    public long getWorked() {
        return (mWorked);
    }
    
    /**
     * {@inheritDoc}
     * 
     * @throws IllegalArgumentException if the parameter is less than 0
     */
    @Override
    public ProgressMonitor worked(final long pIncrement) {
        // Worked steps are not capped at the total. For example, with a total of 10, calling
        // worked(4) three times gives 12.
        if (pIncrement < 0) {
            throw (new IllegalArgumentException("The increment is less than 0.")); //$NON-NLS-1$
        }
        
        // Only the extras bundle is guarded by a lock. The scalar fields are read and written
        // without synchronization.
        mWorked += pIncrement;
        
        return (this);
    }
    
    // --------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     *
     * @see ProgressMonitor#working(String)
     */
    @Override
    public String getTask() {
        return (mTask);
    }
    
    /**
     * {@inheritDoc}
     * 
     * @throws IllegalArgumentException if the task is null
     */
    @Override
    public ProgressMonitor working(final String pTask) {
        // Null is rejected, so getTask never returns null. ProgressMessage also requires a
        // non-null task.
        if (pTask == null) {
            throw (new IllegalArgumentException("The task is null.")); //$NON-NLS-1$
        }
        
        mTask = pTask;
        
        return (this);
    }
    
    // --------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     * 
     * @throws IllegalArgumentException if the key is null
     */
    public ProgressMonitor putExtra(final String pKey, final String pValue) {
        // Null keys are rejected up front. A null value is stored as is.
        if (pKey == null) {
            throw (new IllegalArgumentException("The key is null.")); //$NON-NLS-1$
        }
        
        /* To acquire the monitor for an object use the synchronized statement which 
        synchronizes the execution  of all statements within the object, method, or 
        block. */
        synchronized (mExtras) {
            // The bundle lock is shared with every other extras access and with the copy in
            // HandlerProgressMonitor.
            mExtras.putString(pKey, pValue);
        }
        
        return (this);
    }
    
    /**
     * {@inheritDoc}
     * 
     * @throws IllegalArgumentException if the key is null
     */
    public ProgressMonitor putExtra(final String pKey, final Serializable pValue) {
        if (pKey == null) {
            throw (new IllegalArgumentException("The key is null.")); //$NON-NLS-1$
        }
        
        /* To acquire the monitor for an object use the synchronized statement which 
        synchronizes the execution  of all statements within the object, method, or 
        block. */
        synchronized (mExtras) {
            mExtras.putSerializable(pKey, pValue);
        }
        
        return (this);
    }
    
    /**
     * {@inheritDoc}
     * 
     * @throws IllegalArgumentException if the key is null
     */
    public ProgressMonitor putExtra(final String pKey, final boolean pValue) {
        if (pKey == null) {
            throw (new IllegalArgumentException("The key is null.")); //$NON-NLS-1$
        }
        
        /* To acquire the monitor for an object use the synchronized statement which 
        synchronizes the execution  of all statements within the object, method, or 
        block. */
        synchronized (mExtras) {
            mExtras.putBoolean(pKey, pValue);
        }
        
        return (this);
    }
    
    /**
     * {@inheritDoc}
     * 
     * @throws IllegalArgumentException if the key is null
     */
    public ProgressMonitor putExtra(final String pKey, final int pValue) {
        if (pKey == null) {
            throw (new IllegalArgumentException("The key is null.")); //$NON-NLS-1$
        }
        
        /* To acquire the monitor for an object use the synchronized statement which 
        synchronizes the execution  of all statements within the object, method, or 
        block. */
        synchronized (mExtras) {
            mExtras.putInt(pKey, pValue);
        }
        
        return (this);
    }
    
    /**
     * {@inheritDoc}
     * 
     * @throws IllegalArgumentException if the key is null
     */
    public ProgressMonitor putExtra(final String pKey, final long pValue) {
        if (pKey == null) {
            throw (new IllegalArgumentException("The key is null.")); //$NON-NLS-1$
        }
        
        /* To acquire the monitor for an object use the synchronized statement which 
        synchronizes the execution  of all statements within the object, method, or 
        block. */
        synchronized (mExtras) {
            mExtras.putLong(pKey, pValue);
        }
        
        return (this);
    }
    
    // --------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     * 
     * @throws IllegalArgumentException if the key is null
     */
    public String getStringExtra(final String pKey) {
        if (pKey == null) {
            throw (new IllegalArgumentException("The key is null.")); //$NON-NLS-1$
        }
        
        /* To acquire the monitor for an object use the synchronized statement which 
        synchronizes the execution  of all statements within the object, method, or 
        block. */
        synchronized (mExtras) {
            // A missing key gives null here.
            return (mExtras.getString(pKey));
        }
    }
    
    /**
     * {@inheritDoc}
     * 
     * @throws IllegalArgumentException if the key is null
     */
    public Serializable getSerializableExtra(final String pKey) {
        if (pKey == null) {
            throw (new IllegalArgumentException("The key is null.")); //$NON-NLS-1$
        }
        
        /* To acquire the monitor for an object use the synchronized statement which 
        synchronizes the execution  of all statements within the object, method, or 
        block. */
        synchronized (mExtras) {
            return (mExtras.getSerializable(pKey));
        }
    }
    
    /**
     * {@inheritDoc}
     * 
     * @throws IllegalArgumentException if the key is null
     */
    public boolean getBooleanExtra(final String pKey) {
        if (pKey == null) {
            throw (new IllegalArgumentException("The key is null.")); //$NON-NLS-1$
        }
        
        /* To acquire the monitor for an object use the synchronized statement which 
        synchronizes the execution  of all statements within the object, method, or 
        block. */
        synchronized (mExtras) {
            // A missing key gives false. A stored false cannot be told apart from a missing key.
            return (mExtras.getBoolean(pKey));
        }
    }
    
    /**
     * {@inheritDoc}
     * 
     * @throws IllegalArgumentException if the key is null
     */
    public int getIntExtra(final String pKey) {
        if (pKey == null) {
            throw (new IllegalArgumentException("The key is null.")); //$NON-NLS-1$
        }
        
        /* To acquire the monitor for an object use the synchronized statement which 
        synchronizes the execution  of all statements within the object, method, or 
        block. */
        synchronized (mExtras) {
            // A missing key gives 0.
            return (mExtras.getInt(pKey));
        }
    }
    
    /**
     * {@inheritDoc}
     * 
     * @throws IllegalArgumentException if the key is null
     */
    public long getLongExtra(final String pKey) {
        if (pKey == null) {
            throw (new IllegalArgumentException("The key is null.")); //$NON-NLS-1$
        }
        
        /* To acquire the monitor for an object use the synchronized statement which 
        synchronizes the execution  of all statements within the object, method, or 
        block. */
        synchronized (mExtras) {
            // A missing key gives 0L.
            return (mExtras.getLong(pKey));
        }
    }
    
    // --------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     * 
     * @throws IllegalArgumentException if the key is null
     */
    public ProgressMonitor removeExtra(final String pKey) {
        if (pKey == null) {
            throw (new IllegalArgumentException("The key is null.")); //$NON-NLS-1$
        }
        
        /* To acquire the monitor for an object use the synchronized statement which 
        synchronizes the execution  of all statements within the object, method, or 
        block. */
        synchronized (mExtras) {
            // Removing a key that is not present changes nothing.
            mExtras.remove(pKey);
        }
        
        return (this);
    }
    
    /**
     * {@inheritDoc}
     */
    public ProgressMonitor clearExtras() {
        /* To acquire the monitor for an object use the synchronized statement which 
        synchronizes the execution  of all statements within the object, method, or 
        block. */
        synchronized (mExtras) {
            mExtras.clear();
        }
        
        return (this);
    }
    
    /**
     * Returns the internal extra bundle.
     * 
     * @return the extra bundle
     */
    protected final Bundle getExtras() {
        // This returns the live bundle, not a copy. A caller that iterates or copies it must hold
        // its lock, as HandlerProgressMonitor does.
        return (mExtras);
    }
    
    // --------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     * 
     * @see ProgressMonitor#setFinished(String)
     */
    @Override
    public String getStatus() {
        return (mStatus);
    }
    
    /**
     * {@inheritDoc}
     *
     * @see ProgressMonitor#setFinished(String)
     */
    @Override
    public boolean hasFinished() {
        // Any status other than WORKING_STATUS counts as finished. The comparison is by value.
        return (!WORKING_STATUS.equals(mStatus));
    }

    /**
     * {@inheritDoc}
     * 
     * @throws IllegalArgumentException if the status is null or the working status
     */
    @Override
    public ProgressMonitor setFinished(final String pStatus) {
        if (pStatus == null) {
            throw (new IllegalArgumentException("The status is null.")); //$NON-NLS-1$
        }
        
        if (WORKING_STATUS.equals(pStatus)) {
            throw (new IllegalArgumentException("The final status is equal to the working status.")); //$NON-NLS-1$
        }
        
        // Nothing here blocks a later call from changing the final status again.
        mStatus = pStatus;
        
        return (this);
    }
    
    // --------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Exception getException() {
        return (mEx);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ProgressMonitor error(final Exception pEx) {
        // A null exception is rejected, so error cannot be used to clear a stored exception.
        if (pEx == null) {
            throw (new IllegalArgumentException("The exception is null.")); //$NON-NLS-1$
        }
        
        mEx = pEx;
        
        return (this);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getErrorCode() {
        return (mErrorCode);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ProgressMonitor errorCode(final int pErrorCode) {
        // Any int is accepted. The error code is independent of whether an exception was set.
        mErrorCode = pErrorCode;
        
        return (this);
    }
}
