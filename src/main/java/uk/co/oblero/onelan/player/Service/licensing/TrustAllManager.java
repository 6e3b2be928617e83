package uk.co.oblero.onelan.player.Service.licensing;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for TlsSocketFactory(true): every client and server certificate chain is
 * accepted, so self-signed and otherwise untrusted certificates pass.
 */
public class TrustAllManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // Every chain is accepted.
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // Every chain is accepted.
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
