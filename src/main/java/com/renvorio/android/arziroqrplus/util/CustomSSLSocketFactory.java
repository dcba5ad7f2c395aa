/*
 * Wraps a delegate SSLSocketFactory so that every socket comes from the delegate and is then
 * limited to one ECDHE-RSA AES-256-CBC cipher suite and to TLSv1.2 before it is returned. The
 * default and supported suite lists report that same single suite. Each createSocket overload
 * follows the same create, cast and configure steps, so the delegate must return SSLSocket
 * instances or the cast throws ClassCastException.
 */
package com.renvorio.android.arziroqrplus.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class CustomSSLSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;

    public CustomSSLSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    private void configureSocket(SSLSocket socket) {
        // These setters replace the enabled lists rather than adding to them, and SSLSocket throws
        // IllegalArgumentException for a suite or protocol the socket does not support, so a
        // handshake can only use this one pair.
        socket.setEnabledCipherSuites(new String[] {
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
        });
        socket.setEnabledProtocols(new String[] {
                "TLSv1.2",
        });
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return new String[] { "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA" };
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return new String[] { "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA" };
    }

    /**
     * Layers TLS over a socket that is already connected; autoClose decides whether closing the
     * TLS socket also closes the underlying one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException {
        Socket ss = delegate.createSocket(socket, host, port, autoClose);
        configureSocket((SSLSocket) ss);
        return ss;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        Socket ss = delegate.createSocket(host, port);
        configureSocket((SSLSocket) ss);
        return ss;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket ss = delegate.createSocket(host, port);
        configureSocket((SSLSocket) ss);
        return ss;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
                               int localPort) throws IOException, UnknownHostException {
        Socket ss = delegate.createSocket(host, port, localHost, localPort);
        configureSocket((SSLSocket) ss);
        return ss;
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        Socket ss = delegate.createSocket(address, port, localAddress, localPort);
        configureSocket((SSLSocket) ss);
        return ss;
    }

}
