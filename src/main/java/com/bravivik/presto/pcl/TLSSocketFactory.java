/*
 * Wraps another SSLSocketFactory: cipher suite queries go straight to it, and each createSocket
 * overload takes its socket from it and runs it through enableTLSOnSocket before returning it. The
 * wrapper keeps no state but the delegate, so the same protocol rule applies to every socket it
 * hands out.
 */
package com.bravivik.presto.pcl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps an SSLSocketFactory and enables TLS 1.1 and 1.2 on every socket it makes; Android 4.4
 * and older support them but leave them off by default.
 */
public class TLSSocketFactory extends SSLSocketFactory {
    /**
     * Added in this order, after whatever protocols the socket already had enabled.
     */
    private static final String[] TLS_PROTOCOLS = new String[] { "TLSv1.1", "TLSv1.2" };

    private SSLSocketFactory delegate;

    public TLSSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTLSOnSocket(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return enableTLSOnSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return enableTLSOnSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Adds TLS 1.1 and 1.2 to the protocols already enabled on the socket, skipping any that the
     * socket reports it does not support.
     */
    private Socket enableTLSOnSocket(Socket socket) {
        // A socket that is not an SSLSocket has no protocol list to change, so it is returned as
        // it came.
        if (!(socket instanceof SSLSocket)) {
            return socket;
        }
        SSLSocket sslSocket = (SSLSocket) socket;

        List<String> enabled = new ArrayList<String>();
        // Existing protocols are kept, so a socket with only TLSv1 enabled still offers it after
        // the update.
        String[] alreadyEnabled = sslSocket.getEnabledProtocols();
        if (alreadyEnabled != null) {
            enabled.addAll(Arrays.asList(alreadyEnabled));
        }
        String[] supportedArray = sslSocket.getSupportedProtocols();
        // A null supported list means no check is made, and both versions are added.
        List<String> supported = (supportedArray == null) ? null : Arrays.asList(supportedArray);

        for (String protocol : TLS_PROTOCOLS) {
            if (enabled.contains(protocol))
                continue;
            // Example: enabled [TLSv1] and supported [SSLv3, TLSv1, TLSv1.1, TLSv1.2] give [TLSv1,
            // TLSv1.1, TLSv1.2]; if TLSv1.2 were missing from supported, only TLSv1.1 would be
            // added.
            if (supported != null && !supported.contains(protocol))
                continue;
            enabled.add(protocol);
        }

        // Passing a protocol name the socket does not support makes setEnabledProtocols throw
        // IllegalArgumentException, which the supported check above avoids.
        sslSocket.setEnabledProtocols(enabled.toArray(new String[enabled.size()]));
        return sslSocket;
    }
}
