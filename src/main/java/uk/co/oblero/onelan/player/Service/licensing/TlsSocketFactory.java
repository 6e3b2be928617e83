package uk.co.oblero.onelan.player.Service.licensing;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * A factory for creating TLS enabled sockets. The socket is configured to use
 * TLS v1.1 or v1.2.
 */
public class TlsSocketFactory implements LayeredSocketFactory, SocketFactory {
    private final boolean trustAll;
    private final boolean trustSelfSigned;
    private SSLContext sslContext = null;

    public TlsSocketFactory(boolean trustAll, boolean trustSelfSigned) {
        this.trustAll = trustAll;
        this.trustSelfSigned = trustSelfSigned;
    }

    /**
     * Create a new SSL context.
     *
     * @param trustAll true to create a context that trusts all certificates, false to use the default
     * @param trustSelfSigned true to also trust a self-signed certificate when not trusting all
     * @return the created SSL context.
     */
    private static SSLContext createSslContext(boolean trustAll, boolean trustSelfSigned) throws IOException {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAll ? new TrustManager[] { new TrustAllManager()}
                    : trustSelfSigned ? new TrustManager[] { new SelfSignedTrustManager() } : null, null);
            return sslContext;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Get the SSLContext for this factory.
     *
     * @return the SSLContext to use.
     */
    private SSLContext getSslContext() throws IOException {
        if (sslContext == null)
            sslContext = createSslContext(trustAll, trustSelfSigned);

        return sslContext;
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        SSLSocket sslSock = (SSLSocket) ((sock != null) ? sock : createSocket());

        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            if (localPort < 0) {
                localPort = 0;
            }

            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslSock.bind(isa);
        }

        sslSock.connect(remoteAddress, connTimeout);
        sslSock.setSoTimeout(soTimeout);
        if (!trustAll)
            new BrowserCompatHostnameVerifier().verify(host, sslSock);

        return sslSock;
    }

    /**
     * Create a new unconnected TLS socket.
     *
     * @return the created socket.
     */
    @Override
    public Socket createSocket() throws IOException {
        Socket socket = getSslContext().getSocketFactory().createSocket();
        enableTls(socket);
        return socket;
    }

    /**
     * Query whether or not this is a secure socket layer.
     *
     * @param socket the socket to check.
     * @return always true.
     */
    @Override
    public boolean isSecure(Socket socket) {
        return true;
    }

    /**
     * Create a new TLS socket layered over an existing socket.
     *
     * @param socket the socket to layer over.
     * @return the created socket.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        Socket sslSocket = getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
        enableTls(sslSocket);
        if (!trustAll)
            new BrowserCompatHostnameVerifier().verify(host, (SSLSocket) sslSocket);
        return sslSocket;
    }

    /**
     * Enable TLS v1.1 and TLS v1.2.
     *
     * @param socket the secure socket.
     */
    private void enableTls(Socket socket) {
        ((SSLSocket) socket).setEnabledProtocols(new String[] { "TLSv1.1", "TLSv1.2" });
    }

    /**
     * Test whether obj is equal to this socket factory.
     *
     * @param obj the object to test.
     * @return <b>true</b> if they are the same type; <b>false</b> otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        return ((obj != null) && obj.getClass().equals(TlsSocketFactory.class));
    }

    /**
     * @return a hash code for this object.
     */
    @Override
    public int hashCode() {
        return TlsSocketFactory.class.hashCode();
    }
}
