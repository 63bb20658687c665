/*
 * Checks that an HTTPS server's certificate chain is trusted by the device's default trust store
 * and, on API 21 and later, that no certificate in the verified chain was added by the user.
 * validate connects to the URL and passes the server chain and host name to
 * X509TrustManagerExtensions, built over the default X509TrustManager from getX509TrustManager. It
 * signals rejection only by throwing.
 */
package galbetia.matrix.app;

import galbetia.matrix.service.MatrixService;

import android.net.http.X509TrustManagerExtensions;
import android.os.Build;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class AndroidSSLValidator implements MatrixService.SSLValidator {
    private static final String AUTH_TYPE = "RSA";

    @Override
    public void validate(String url) throws IOException, GeneralSecurityException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.connect();
        Certificate[] serverCertificates = connection.getServerCertificates();
        // Arrays.copyOf with X509Certificate[].class retypes the array, and any element that is
        // not an X509Certificate raises ArrayStoreException.
        X509Certificate[] certificateChain = Arrays.copyOf(serverCertificates, serverCertificates.length, X509Certificate[].class);
        X509TrustManagerExtensions manager = new X509TrustManagerExtensions(getX509TrustManager());
        // On success this returns the verified chain in order; a chain the trust manager rejects
        // makes it throw CertificateException.
        List<X509Certificate> chain = manager.checkServerTrusted(certificateChain, AUTH_TYPE, connection.getURL().getHost());

        if (chain.size() == 0)
            throw new SSLPeerUnverifiedException("Ordered X509Certificates chain not found");

        // isUserAddedCertificate exists only from API 21, so older devices skip the
        // user-certificate check.
        if (Build.VERSION.SDK_INT >= 21) {
            for (X509Certificate certificate : chain) {
                if (manager.isUserAddedCertificate(certificate))
                    throw new SSLPeerUnverifiedException("User added X509Certificate found in chain");
            }
        }
    }

    /**
     * Returns the first X509TrustManager the default factory offers, or null when it offers none.
     */
    private static X509TrustManager getX509TrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // we are using null KeyStore so that we can get the default TrustManager
        trustManagerFactory.init((KeyStore)null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }

        return null;
    }
}
