package de.zalreno.android.tommy.core.concurrent;

import android.os.Bundle;

/**
 * The {@link ProcessMessage} which is queued and processed eventually. The context of a
 * message is not editable.
 * Whenever queuing a message it must be obtained via {@link ASyncManager#obtainMessage(String)}.
 * Encoding the message details happens by {@link #setData(Object)} or {@link #setBundle(Bundle)}.
 * A process message instance must never be touched directly after it was queued!! After execution, it
 * will be recycled and reused by {@link ASyncManager}.
 */
public final class ProcessMessage {

    /**
     * Starts as recycled, so data access fails until configure is called; obtainMessage always
     * configures before returning.
     */
    private boolean mRecycled = true;

    private String mContext = null;
    private Bundle mBundle = null;
    private Object mData = null;

    /**
     * Packaged protected constructor!
     */
    ProcessMessage() {
    }

    /**
     * Configure the message for reuse.
     *
     * @param aContext The context of the message.
     */
    void configure(final String aContext) {
        // Bundle and data are not reset here; they are null either from construction or from
        // recycle.
        this.mContext = aContext;
        mRecycled = false;
    }

    /**
     * Gets the context of the message.
     *
     * @return The message context.
     */
    String getContext() {
        // No recycled check, so this returns null after recycling.
        return this.mContext;
    }

    /**
     * Gets the bundle associated with the message.
     *
     * @return The bundle.
     */
    public Bundle getBundle() {
        checkRecycled();
        return this.mBundle;
    }

    /**
     * Sets the bundle associated with the message.
     *
     * @param aBundle The bundle to be associated with the message.
     */
    public void setBundle(final Bundle aBundle) {
        checkRecycled();
        this.mBundle = aBundle;
    }

    /**
     * Gets the object associated that was set to the message.
     *
     * @return The object of the message.
     */
    public Object getData() {
        checkRecycled();
        return this.mData;
    }

    /**
     * Sets the object for the message that shall gets processed.
     *
     * @param aData The data to be processed.
     */
    public void setData(final Object aData) {
        checkRecycled();
        this.mData = aData;
    }

    /**
     * Indicates whether the message is already recycled. This is determined by the message
     * usage. If the message was passed to {@link ASyncManager#queue(ProcessMessage, ASyncManager.Priority)}
     * it must be treated as recycled whereas the {@link ASyncManager}
     * will call {@link #recycle()} after the message was handled.
     * <p/>
     * DO NOT TOUCH THE MESSAGE AFTER IT WAS QUEUED.
     *
     * @return <code>true</code> if the message is recycled, <code>false</code> otherwise.
     */
    public boolean isRecycled() {
        return this.mRecycled;
    }

    /**
     * Recycles the message. After processing the message will be recycled and
     * made available again. After that the message must not be touched again.
     */
    void recycle() {
        // Dropping the references keeps a pooled instance from holding its previous payload alive.
        this.mRecycled = true;
        this.mContext = null;
        this.mBundle = null;
        this.mData = null;
    }

    /**
     * Guards every public accessor: it throws both before configure and after recycle.
     */
    private void checkRecycled() throws IllegalStateException {
        if (this.mRecycled) {
            throw new IllegalStateException("The process message is recycled.");
        }

    }

}
