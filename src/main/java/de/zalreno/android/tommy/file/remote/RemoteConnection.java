package de.zalreno.android.tommy.file.remote;

import android.util.Log;
import android.webkit.CookieManager;

import de.zalreno.android.tommy.file.remote.cookies.CookieUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Connection implementation for the remote file access.
 */
final class RemoteConnection implements Closeable {

    /** The log tag. */
    private static final String TAG = "RemoteConnection";

    /** The ID of the handle responsible for starting this connection. */
    private final String mHandleId;

    /**
     * The remote manager this connection is registered with.
     */
    private final RemoteManager mRemoteManager;

    /**
     * The underlying HTTP connection. <code>null</code> once the connection has been closed.
     */
    private HttpURLConnection mCon;

    /** The connection output stream. */
    private OutputStream mOut;

    /** The connection input stream. */
    private InputStream mIn;

    /** <code>true</code> if the connection is resumable. */
    private final boolean mResumable;

    /**
     * Construct a connection from the handle's data and an offset.
     *
     * @param remoteManager
     *            The remote controller.
     * @param handle
     *            The request handle.
     * @param doInput
     *            Set to <code>true</code> if the connection should contain input.
     * @param doOutput
     *            Set to <code>true</code> if the connection should contain output.
     * @param headOnly
     *            Set to <code>true</code> if only an HTTP-HEAD request should be made.
     * @param offset
     *            The resume offset. Set to <code>0</code> for complete download.
     * @param connectionTimeout
     *            The connection timeout in milliseconds. Set to <code>0</code> for no timeout.
     * @param readTimeout
     *            The read timeout in milliseconds. Set to <code>0</code> for no timeout.
     * @throws IOException
     *             If a technical error occurs while creating the connection.
     */
    RemoteConnection(RemoteManager remoteManager, RequestHandle handle, boolean doInput,
                     boolean doOutput, boolean headOnly, long offset, int connectionTimeout,
                     int readTimeout) throws IOException {
        super();
        mRemoteManager = remoteManager;
        mHandleId = handle.getId();

        // register self
        mRemoteManager.registerConnection(handle.getId(), this);

        // build the URL incl. request parameters if necessary
        String address;
        Map<String, String> params = handle.getParameters();
        if (params == null || params.isEmpty()) {
            address = handle.getUrl();
        } else {
            // use passed parameters
            StringBuilder sb = new StringBuilder(handle.getUrl());
            if (sb.indexOf("?") == -1) {
                sb.append("?");
            }
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.charAt(sb.length() - 1) != '?') {
                    sb.append("&");
                }
                sb.append(e.getKey());
                sb.append("=");
                try {
                    sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    throw new AssertionError(ex);
                }
            }
            address = sb.toString();
        }

        // create connection
        HttpURLConnection newCon = (HttpURLConnection) new URL(address)
                .openConnection();
        newCon.setAllowUserInteraction(false);
        newCon.setDoInput(doInput);
        newCon.setDoOutput(doOutput);
        newCon.setInstanceFollowRedirects(true);
        newCon.setReadTimeout(readTimeout);
        newCon.setConnectTimeout(connectionTimeout);
        newCon.setUseCaches(false);
        // Only a request with a body streams it in chunks; on other requests the JVM's connection
        // refuses to read the response.
        if (doOutput) {
            newCon.setChunkedStreamingMode(0);
        }

        // set request method
        if (headOnly) {
            newCon.setRequestMethod("HEAD");
        } else {
            newCon.setRequestMethod(handle.getRequestMethod().name());
        }
        // set generic request properties
        newCon.setRequestProperty("User-Agent", mRemoteManager.getUserAgentStr());
        newCon.setRequestProperty("Accept-Encoding", "gzip");
        newCon.setRequestProperty("Connection", "keep-alive");

        // set request properties
        Map<String, String> attr = handle.getAttributes();
        if (attr != null) {
            for (Map.Entry<String, String> attribute : attr.entrySet()) {
                newCon.addRequestProperty(attribute.getKey(), attribute.getValue());
            }
        }

        // prepare resume
        if (offset > 0L) {
            newCon.addRequestProperty("Range", "bytes=" + offset + "-");
        }

        // add cookies
        String cookieIdentifier = CookieUtil.getCookieIdentifier(handle.getUrl());
        String cookies = getCookies(cookieIdentifier);
        if (cookies != null && cookies.length() > 0) {
            newCon.addRequestProperty("Cookie", cookies);
        }

        // prepare resume download
        mResumable = offset != 0L;
        mCon = newCon;

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "[" + mHandleId + "] Connection created");
        }
    }

    /**
     * Abort the connection.
     */
    public synchronized void abort() {

        // close connection output stream
        if (mOut != null) {
            try {
                mOut.close();
            } catch (Exception e) {
                Log.w(TAG, "Error while closing connection output stream.", e);
            }
            mOut = null;
        }
        // close connection input stream
        if (mIn != null) {
            try {
                mIn.close();
            } catch (Exception e) {
                Log.w(TAG, "Error while closing connection input stream.", e);
            }
            mIn = null;
        }

        // close connection
        if (mCon != null) {
            mCon.disconnect();
            mCon = null;
        }
    }

    public void setRequestProperty(String key, String value) throws IOException {
        checkConnection();
        mCon.setRequestProperty(key, value);
    }

    /**
     * Connect the connection.
     *
     * @throws IOException
     *             if an I/O error occurs.
     */
    public synchronized void connect() throws IOException {
        checkConnection();
        mCon.connect();
    }

    /**
     * Sends the request headers and gets the native HTTP status.
     *
     * @return The HTTP status.
     * @throws IOException
     *             if an I/O error occurs.
     */
    public synchronized int getStatusCode() throws IOException {
        checkConnection();
        return mCon.getResponseCode();
    }

    /**
     * Sends the request headers and checks the HTTP status on success.
     *
     * @throws IOException
     *             If an I/O error occurs or the HTTP status code is not 200 or 206 or
     *             <code>206 (resuming)</code> and the connection is not resumable.
     */
    public synchronized void checkStatusCode() throws IOException {
        checkConnection();
        int status = mCon.getResponseCode();
        switch (status) {
            case 200:
                break;
            case 206:
                if (!mResumable) {
                    throw new HttpStatusException(status, mCon.getResponseMessage());
                }
                break;
            default:
                throw new HttpStatusException(status, mCon.getResponseMessage());
        }
    }

    /**
     * Get the length of the content. -1 if the length is unknown.
     *
     * @return The content length.
     * @throws IOException
     *             If an I/O error occurs.
     */
    public synchronized long getContentLength() throws IOException {
        checkConnection();
        String value = mCon.getHeaderField("Content-Length");
        if (value != null) {
            return Long.valueOf(value);
        }
        return -1;
    }

    /**
     * Get the mime-type of the content.
     *
     * @return The mime-type or <code>null</code> if the type is unknown.
     * @throws IOException
     *             If an I/O error occurs.
     */
    public String getMimeType() throws IOException {
        checkConnection();
        return mCon.getContentType();
    }

    /**
     * Get the output stream. Do <strong>not</strong> call <code>close()</code> on the stream. This
     * will be done by the connection.
     * @return The output stream for writing data into the connection.
     * @throws IOException If an I/O error occurs.
     */
    public synchronized OutputStream getOutputStream() throws IOException {
        checkConnection();
        if (mOut != null) {
            return mOut;
        }
        mOut = mCon.getOutputStream();
        return mOut;
    }

    /**
     * Get the input stream. Do <strong>not</strong> call <code>close()</code> on the stream. This
     * will be done by the connection.
     *
     * @return The input stream for reading data from the connection.
     * @throws IOException
     *             If an I/O error occurs.
     */
    public synchronized InputStream getInputStream() throws IOException {
        checkConnection();
        if (mIn != null) {
            return mIn;
        }
        InputStream inStream = mCon.getInputStream();
        if ("gzip".equalsIgnoreCase(mCon.getContentEncoding())) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "[" + mHandleId + "] GZIP compressed content");
            }
            mIn = new GZIPInputStream(inStream);
        } else {
            mIn = inStream;
        }
        return mIn;
    }

    /**
     * Close the connection. <br>
     * <strong>Attention:</strong> This method closes the connection and releases it in the
     * {@link RemoteManager}. Only the abort holds this connection's lock: the release takes the
     * manager's lock, which a cancel holds while it aborts this connection.
     */
    @Override
    public void close() {
        // close self
        abort();

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "[" + mHandleId + "] Connection closed");
        }

        // unregister self
        mRemoteManager.releaseConnection(mHandleId, this);
    }

    /**
     * Check the connection availability.
     *
     * @throws IOException
     *             If the connection has been closed.
     */
    private void checkConnection() throws IOException {
        if (mCon == null) {
            throw new IOException("Connection closed.");
        }
    }

    private String getCookies(String cookieIdentifier) {
        CookieManager manager = CookieManager.getInstance();
        String cookies = null;
        if (cookieIdentifier != null && manager.hasCookies()) {
            cookies = manager.getCookie(cookieIdentifier);
        }
        return cookies;
    }

}
