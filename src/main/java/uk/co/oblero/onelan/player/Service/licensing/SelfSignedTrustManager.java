package uk.co.oblero.onelan.player.Service.licensing;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for TlsSocketFactory when self-signed certificates are allowed: a chain that the
 * device's trusted issuers accept passes, and so does a server's lone certificate that is in date
 * and signed by its own key. Any other chain is refused.
 */
public class SelfSignedTrustManager implements X509TrustManager {
    private final X509TrustManager trusted;

    public SelfSignedTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        trusted = (X509TrustManager) factory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trusted.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            trusted.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            if (chain.length != 1) {
                throw e;
            }
            try {
                chain[0].checkValidity();
                chain[0].verify(chain[0].getPublicKey());
            } catch (GeneralSecurityException notSelfSigned) {
                throw e;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trusted.getAcceptedIssuers();
    }
}
