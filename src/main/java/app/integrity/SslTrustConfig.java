/*
 * Builds a TLS socket factory and matching trust manager that accept the platform's default
 * trusted issuers plus two CA certificates bundled as raw resources. create copies the default
 * issuers into a fresh in-memory KeyStore, adds the bundled certificates, and then initialises a
 * TrustManagerFactory and an SSLContext from that store. Any failure along the way makes create
 * return null, so callers must handle that case.
 */
package app.integrity;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SslTrustConfig {

    private final SSLSocketFactory socketFactory;
    private final X509TrustManager trustManager;

    private SslTrustConfig(SSLSocketFactory socketFactory, X509TrustManager trustManager) {
        this.socketFactory = socketFactory;
        this.trustManager = trustManager;
    }

    public static SslTrustConfig create(Context context) {
        try {
            X509TrustManager defaultTm = getDefaultTrustManager();
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null arguments creates an empty keystore instead of reading one from a
            // stream.
            keyStore.load(null, null);

            int index = 0;
            for (X509Certificate cert : defaultTm.getAcceptedIssuers()) {
                // Numbered aliases give each certificate its own entry, since a repeated alias
                // would replace the earlier one.
                keyStore.setCertificateEntry("system-" + index++, cert);
            }

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // Raw resource ids of the bundled CA certificates.
            int[] bundledCerts = new int[]{
                    2131820546,
                    2131820547
            };

            for (int resId : bundledCerts) {
                try (InputStream caInput = context.getResources().openRawResource(resId)) {
                    Certificate cert = cf.generateCertificate(caInput);
                    // Putting the resource id in the alias keeps the bundled entries apart from
                    // each other and from the system entries.
                    keyStore.setCertificateEntry("bundled-" + resId, cert);
                }
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm()
            );
            tmf.init(keyStore);
            X509TrustManager tm = findX509TrustManager(tmf.getTrustManagers());

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and the null random source
            // selects the default randomness.
            sslContext.init(null, new TrustManager[]{tm}, null);

            return new SslTrustConfig(sslContext.getSocketFactory(), tm);
        } catch (Exception e) {
            return null;
        }
    }

    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        // Every caller runs inside create's try block, so this also ends as a null result from
        // create.
        throw new IllegalStateException("no X509TrustManager");
    }

    private static X509TrustManager getDefaultTrustManager()
            throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
        );
        tmf.init((KeyStore) null);
        return findX509TrustManager(tmf.getTrustManagers());
    }


    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }


    public X509TrustManager getTrustManager() {
        return trustManager;
    }
}
