package de.zalreno.android.tommy.file.remote;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.commons.progress.ProgressMonitor;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * Handle for a queued request. This {@link Serializable} holds all the data you may
 * need to control and monitor the request to the provided URL.
 */
public final class RequestHandle implements Serializable {

    /**
     * Java: The Serial Version UID.
     */
    private static final long serialVersionUID = -9120065879564387567L;

    /**
     * The unique handle ID.
     */
    private final String mId;

    /**
     * The request method.
     */
    private final RequestMethod mReqMethod;

    /**
     * The request URL.
     */
    private final String mUrl;

    /**
     * HTTP request attributes (request headers). Examples:
     * <ul>
     *      <li>User-Agent</li>
     *      <li>ContentType</li>
     * </ul>
     */
    private final Map<String, String> mAttrs;

    /**
     * Request parameters. They are appended to the URL.
     */
    private final Map<String, String> mParams;

    /**
     * Multipart request parameters for the POST request.
     */
    private final Map<String, String> mMultiPartParams;

    /**
     * Upload data.
     */
    private final UploadSource mUploadData;

    /**
     * <code>true</code> if the upload is sent as multipart, <code>false</code> if the data is
     * uploaded as raw data.
     */
    private final boolean mMultiPartUpload;

    /**
     * The container for the downloaded data.
     */
    private final DownloadTarget mDownloadTarget;

    /**
     * The post-processor to be run after the download of the data.
     */
    private final PostProcessor mPostProcessor;

    /**
     * Package-private constructor for a request without upload data.
     *
     * @param attrs              The requests attributes. May be <code>null</code>.
     * @param params             The request parameters. May be <code>null</code>.
     * @param postProcessor      The post processor for the downloaded data. May be <code>null</code>.
     * @param method             The request method to use. Must not be <code>null</code>.
     * @param url                The url to use. Must not be <code>null</code>.
     * @throws IllegalArgumentException If the request method or the url are <code>null</code>.
     */
    RequestHandle(RequestMethod method, String url, Map<String, String> attrs,
                  Map<String, String> params, PostProcessor postProcessor) throws IllegalArgumentException {
        super();
        if (method == null) {
            throw new IllegalArgumentException("The request method is null.");
        }
        if (url == null) {
            throw new IllegalArgumentException("The URL is null.");
        }
        mId = UUID.randomUUID().toString();
        mReqMethod = method;
        mUrl = url;
        mAttrs = attrs == null ? Collections.<String, String>emptyMap() : attrs;
        mParams = params == null ? Collections.<String, String>emptyMap() : params;

        // default values for a download handle
        mMultiPartParams = Collections.<String, String>emptyMap();
        mUploadData = null;
        mMultiPartUpload = false;

        mDownloadTarget = new DownloadTarget();
        mPostProcessor = postProcessor;
    }

    /**
     * Package-private constructor for a multipart POST request.
     *
     * @param attrs              The requests attributes. May be <code>null</code>.
     * @param params             The request parameters. May be <code>null</code>.
     * @param multiPartParams    The multi part request parameters. Must not be empty if <code>uploadData</code> is <code>null</code>.
     * @param postProcessor      The post processor for the downloaded data. May be <code>null</code>.
     * @param url                The url to use. Must not be <code>null</code>.
     * @throws IllegalArgumentException If the url is <code>null</code> or neither upload data nor multi part parameters are provided.
     */
    RequestHandle(String url, Map<String, String> attrs, Map<String, String> params,
                  Map<String, String> multiPartParams, UploadSource uploadData, PostProcessor postProcessor)
            throws IllegalArgumentException {
        super();
        if (url == null) {
            throw new IllegalArgumentException("The URL is null.");
        }

        if(uploadData == null && (multiPartParams == null || multiPartParams.isEmpty())){
            throw new IllegalArgumentException("No uploadable data provided.");
        }

        mId = UUID.randomUUID().toString();
        mReqMethod = RequestMethod.POST;
        mUrl = url;
        mAttrs = attrs == null ? Collections.<String, String>emptyMap() : attrs;
        mParams = params == null ? Collections.<String, String>emptyMap() : params;
        mMultiPartParams = multiPartParams == null ? Collections.<String, String>emptyMap() : multiPartParams;
        mUploadData = uploadData;
        mMultiPartUpload = true;// multipart POST

        mDownloadTarget = new DownloadTarget();
        mPostProcessor = postProcessor;
    }

    /**
     * Package-private constructor for a raw data POST request.
     *
     * @param attrs              The requests attributes. May be <code>null</code>.
     * @param params             The request parameters. May be <code>null</code>.
     * @param postProcessor      The post processor for the downloaded data. May be <code>null</code>.
     * @param url                The url to use. Must not be <code>null</code>.
     * @param uploadData         The upload data. Must not be <code>null</code>.
     * @throws IllegalArgumentException If the url or the upload data are <code>null</code>.
     */
    RequestHandle(String url, Map<String, String> attrs, Map<String, String> params,
                  UploadSource uploadData, PostProcessor postProcessor) throws IllegalArgumentException {
        super();
        if (url == null) {
            throw new IllegalArgumentException("The URL is null.");
        }
        if (uploadData == null) {
            throw new IllegalArgumentException("The upload data is null.");
        }

        mId = UUID.randomUUID().toString();
        mReqMethod = RequestMethod.POST;
        mUrl = url;
        mAttrs = attrs == null ? Collections.<String, String>emptyMap() : attrs;
        mParams = params == null ? Collections.<String, String>emptyMap() : params;
        mMultiPartParams = Collections.<String, String>emptyMap();
        mUploadData = uploadData;
        mMultiPartUpload = false;

        mDownloadTarget = new DownloadTarget();
        mPostProcessor = postProcessor;
    }

    /**
     * Get the unique handle ID.
     *
     * @return The unique handle ID.
     */
    public final String getId() {
        return mId;
    }

    /**
     * Get the HTTP request method.
     *
     * @return The HTTP request method.
     */
    public final RequestMethod getRequestMethod() {
        return mReqMethod;
    }

    /**
     * Get the request URL.
     *
     * @return The request URL.
     */
    public final String getUrl() {
        return mUrl;
    }

    /**
     * Get the unmodifiable HTTP request attributes.
     *
     * @return The unmodifiable HTTP request attributes.
     */
    public final Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(mAttrs);
    }

    /**
     * Get the unmodifiable request parameters.
     *
     * @return The unmodifiable request parameters.
     */
    public final Map<String, String> getParameters() {
        return Collections.unmodifiableMap(mParams);
    }

    /**
     * Get the unmodifiable MultiPart request parameters.
     *
     * @return The unmodifiable MultiPart request parameters.
     */
    public final Map<String, String> getMultipartParameters() {
        return Collections.unmodifiableMap(mMultiPartParams);
    }

    /**
     * Get the upload source of this handle.
     *
     * @return The upload source.
     */
    public UploadSource getUploadSource() {
        return mUploadData;
    }

    /**
     * Get the download target of this handle for the response data.
     *
     * @return The download target.
     */
    public DownloadTarget getDownloadTarget() {
        return mDownloadTarget;
    }

    /**
     * Get the post-processor to be run after the download of the data.
     *
     * @return The post-processor to be run after the download of the data.
     */
    public PostProcessor getPostProcessor() {
        return mPostProcessor;
    }

    /**
     * Check if the handle contains any uploadable data.
     *
     * @return <code>true</code> if the handle contains any uploadable data.
     */
    public boolean hasUploadableData() {
        return mUploadData != null || (mMultiPartParams != null && !mMultiPartParams.isEmpty());
    }

    /**
     * Check if the handle contains data that will be uploaded during a multipart transfer.
     *
     * @return <code>true</code> if the handle contains data that will be uploaded during a multipart transfer.
     */
    public boolean isMultiPartUpload() {
        return hasUploadableData() && mMultiPartUpload;
    }

    /**
     * Start requesting data from the provided URL.
     *
     * @param monitor The progress monitor. May be <code>null</code>.
     * @throws IllegalArgumentException If the handle was not added to the controller.
     * @throws IllegalStateException    If the handle is already in progress.
     */
    public final void start(ProgressMonitor monitor) throws IllegalArgumentException, IllegalStateException {
        getRemoteManager().start(mId, monitor);
    }

    /**
     * Pause an in progress handle.
     */
    public final void pause() {
        getRemoteManager().pause(mId);
    }

    /**
     * Query if the handle is paused.
     *
     * @return <code>true</code> if the handle is paused.
     */
    public final boolean isPaused() {
        return getRemoteManager().isPaused(mId);
    }

    /**
     * Query if the handle is currently in the download queue.
     *
     * @return <code>true</code> if the handle is queued.
     */
    public final boolean isQueued() {
        return getRemoteManager().isQueued(mId);
    }

    /**
     * Resume a paused or not yet started handle.
     *
     * @param monitor The progress monitor. May be <code>null</code>.
     * @throws IllegalArgumentException If the handle was not added to the controller.
     * @throws IllegalStateException    If the handle is already in progress.
     */
    public final void resume(ProgressMonitor monitor) throws IllegalArgumentException, IllegalStateException {
        getRemoteManager().resume(mId, monitor);
    }

    /**
     * Abort the handle.
     */
    public final void abort() {
        getRemoteManager().abort(mId);
    }

    /**
     * Gets the remote manager responsible for this handle. <br>
     * <b>Attention</b>: The returned remote manager does not have to be the remote manager that
     * created this handle.
     *
     * @return The remote manager.
     */
    private RemoteManager getRemoteManager() {
        return Components.getComponents().getInstance(RemoteManager.class);
    }

    @Override
    public String toString() {
        return mId + ": " + mReqMethod + " " + mUrl;
    }
}
