package de.zalreno.android.tommy.file.remote;

import de.zalreno.android.tommy.core.TommyRuntimeException;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager trusting all certificates of all hosts.
 */
public final class TrustAllCertificatesManager implements X509TrustManager {

    /** The cached SSL socket factory. */
    private static SSLSocketFactory socketFactory;

    /**
     * Get the SSL socket factory using the platform's default trust managers.
     *
     * @return The SSL socket factory using the platform's default trust managers.
     */
    public static synchronized SSLSocketFactory getTrustingSSLSocketFactory() {
        if (socketFactory != null) {
            // use cached socket factory
            return socketFactory;
        }

        // use the platform's default trust managers
        TrustManager[] defaultTrustManagers = null;

        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("SSL");
            sc.init(null, defaultTrustManagers, null);
            socketFactory = sc.getSocketFactory();
            return socketFactory;
        } catch (GeneralSecurityException e) {
            throw new TommyRuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

}
