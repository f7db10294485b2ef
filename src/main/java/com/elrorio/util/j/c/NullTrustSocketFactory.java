/*
 * Wraps an SSLSocketFactory and exposes it as a plain SocketFactory. By default the wrapped
 * factory comes from a context whose only trust manager is NullTrustManager. The static getDefault
 * and the no-arg constructor each build a fresh context through createContext. Every createSocket
 * overload forwards its arguments unchanged to the wrapped factory, so sockets carry that
 * factory's trust and key settings.
 */
package com.elrorio.util.j.c;

import com.elrorio.util.Preconditions;
import com.elrorio.util.ThreadSafe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Trust-all SSL socket factory
 */
@ThreadSafe
public class NullTrustSocketFactory extends SocketFactory {

    private final SSLSocketFactory base;


    public static SocketFactory getDefault() {
        try {
            SSLSocketFactory base = createContext().getSocketFactory();
            return new NullTrustSocketFactory(base);
        } catch (Exception e) {
            // getDefault declares no checked exceptions, so any context setup failure is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }


    private static SSLContext createContext() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext ctx = SSLContext.getInstance(protocolName);
        // The empty key manager array means no client certificate is offered, and the single
        // NullTrustManager alone decides which peer certificates are accepted.
        ctx.init(new KeyManager[0], new TrustManager[] { new NullTrustManager() }, new SecureRandom());
        return ctx;
    }


    public NullTrustSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        this(createContext().getSocketFactory());
    }


    /**
     * Any SSLSocketFactory can be wrapped here, and then its own trust settings apply instead of
     * those from createContext.
     */
    public NullTrustSocketFactory(SSLSocketFactory base) {
        Preconditions.checkNotNull(base);
        this.base = base;
    }


    @Override
    public Socket createSocket() throws IOException {
        return base.createSocket();
    }


    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return base.createSocket(host, port);
    }


    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return base.createSocket(host, port, localAddress, localPort);
    }


    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return base.createSocket(address, port);
    }


    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return base.createSocket(address, port, localAddress, localPort);
    }

    private static final String protocolName = "".intern();
}
