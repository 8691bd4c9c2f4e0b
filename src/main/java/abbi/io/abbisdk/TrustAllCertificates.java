/*
 * Sets the process-wide default SSL socket factory and hostname verifier for HttpsURLConnection.
 * The factory's trust manager hands every client and server chain check to the platform's default
 * X509 trust manager, which each instance looks up from a TrustManagerFactory; when none is found,
 * every chain is rejected. The new hostname verifier forwards each call to whichever verifier was
 * the default before the call.
 */
package abbi.io.abbisdk;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllCertificates implements X509TrustManager {

    /**
     * One shared empty array, so getAcceptedIssuers reports no issuers.
     */
    private final static X509Certificate[] acceptedIssuers = new X509Certificate[] {};

    private static TrustManager[] trustManagers;

    // platform trust manager that does the actual certificate chain validation
    private final X509TrustManager platformTrustManager = findPlatformTrustManager();

    /**
     * Returns the first X509TrustManager the factory yields, or null when there is none or setup
     * throws, in which case the error is logged.
     */
    private static X509TrustManager findPlatformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default set of trusted
            // certificates.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return null;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (platformTrustManager == null) {
            throw new CertificateException("No platform trust manager available");
        }
        platformTrustManager.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (platformTrustManager == null) {
            throw new CertificateException("No platform trust manager available");
        }
        platformTrustManager.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return acceptedIssuers;
    }

    public static void trustAllCertificates() {
        // Captured before it is replaced so the new verifier can delegate to it; a second call
        // wraps the first wrapper in another one.
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                return defaultVerifier.verify(hostname, session);
            }
        });

        // The trust manager array is built on the first call and reused by every later call.
        if (trustManagers == null) {
            trustManagers = new TrustManager[]{new TrustAllCertificates()};
        }

        SSLSocketFactory sslSocketFactory = null;
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
        }
        catch (Exception e) {
            Logger.error(e.getMessage());
        }

        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext != null ? sslContext.getSocketFactory() : sslSocketFactory);
    }
}
