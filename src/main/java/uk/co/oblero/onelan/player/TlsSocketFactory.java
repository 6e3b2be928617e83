/*
 * Serves Apache HttpClient as both a plain and a layered socket factory, and every socket it
 * creates is SSL. Each instance lazily builds one TLS SSLContext and reuses it. Both createSocket
 * methods limit the result to TLSv1.1 and TLSv1.2. connectSocket binds if asked, then connects
 * using the timeouts from HttpParams. All instances compare equal.
 */
package uk.co.oblero.onelan.player;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Apache HttpClient socket factory that creates SSL sockets restricted to TLSv1.1 and TLSv1.2.
 */

public class TlsSocketFactory implements LayeredSocketFactory, SocketFactory {

    /**
     * Null until the first socket is made; getTlsContext fills it once and reuses it afterwards.
     */
    private SSLContext sslContext = null;

    private static SSLContext createTlsContext() throws IOException {
        SSLContext context;
        try {
            context = SSLContext.getInstance("TLS");

            // Use the platform's default trust managers so server certificates are verified
            context.init(null, null, null);
        } catch (Exception ex) {
            // Wraps any setup failure, such as an unknown algorithm or a failed init, as an
            // IOException, which is the only checked exception the socket methods declare.
            throw new IOException(ex.getMessage());
        }
        return context;
    }

    private SSLContext getTlsContext()throws IOException {
        if (sslContext == null) {
            sslContext = createTlsContext();
        }
        return sslContext;
    }

    public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
        final int connectTimeout = HttpConnectionParams.getConnectionTimeout(params);
        final int soTimeout = HttpConnectionParams.getSoTimeout(params);

        final InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A caller-supplied socket must be an SSLSocket, such as one from createSocket, or this
        // cast throws ClassCastException.
        final SSLSocket sslSocket = (SSLSocket) ((socket != null) ? socket : createSocket());

        // Binds only when a local address or a positive port is given. A negative port becomes 0,
        // which lets the system pick an ephemeral port.
        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            if (localPort < 0)
                localPort = 0; // indicates "any"

            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslSocket.bind(isa);
        }

        // A connect timeout of 0 from the params means wait without limit.
        sslSocket.connect(remoteAddress, connectTimeout);

        // Set after connect, so it governs reads on the connected socket, not the connect itself.
        sslSocket.setSoTimeout(soTimeout);

        return sslSocket;
    }

    public Socket createSocket() throws IOException {
        Socket socket = getTlsContext().getSocketFactory().createSocket();
        enableTlsProtocols(socket);
        return socket;
    }

    public boolean isSecure(Socket socket) {
        return true;
    }

    /**
     * Layers TLS over an already connected socket, for example one tunnelled through a proxy. With
     * autoClose set, closing the SSL socket also closes the underlying one.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        Socket sock = getTlsContext().getSocketFactory().createSocket(socket, host, port, autoClose);
        enableTlsProtocols(sock);
        return sock;
    }

    // Restricts the socket to TLSv1.1 and TLSv1.2
    private void enableTlsProtocols(Socket socket) {
        // TLSv1 and SSLv3 are left out. If the platform supports neither listed name,
        // setEnabledProtocols throws IllegalArgumentException.
        String[] protocols = {"TLSv1.1", "TLSv1.2"};
        ((SSLSocket) socket).setEnabledProtocols(protocols);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by exact class, so a subclass instance is never equal. hashCode matches, so
        // every instance hashes the same.
        return obj != null && obj.getClass().equals(TlsSocketFactory.class);
    }

    @Override
    public int hashCode() {
        return TlsSocketFactory.class.hashCode();
    }

}
