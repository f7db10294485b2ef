/*
 * Wraps one FTP transport as a plain Socket, opened either outbound through Sockets.connect or
 * inbound by accepting on a ServerSocket that prepareIncoming creates, so prepareIncoming must run
 * before openIncoming. The socket field alone decides whether the connection is open, and the
 * ensure guards check it and throw IllegalStateException before the open and stream methods act.
 * close shuts the listener first and then the socket, ignores IOExceptions and clears both fields,
 * so the object can be prepared or opened again. I/O failures reach callers as FtpException
 * carrying the original message.
 */
package com.elrorio.inet.ftp;

import com.elrorio.inet.internal.ServerSockets;
import com.elrorio.inet.internal.Sockets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * FtpConnection using Sockets as transports.
 */

public class SocketConnection implements FtpConnection {
    /**
     * Non-null exactly while a connection is held; isOpen and the guards rely on this.
     */
    private Socket socket;
    /**
     * Set by prepareIncoming; accepting a connection does not close it, so it stays until close.
     */
    private ServerSocket serverSocket;
    public void close() {
        closeServerSocket();
        closeSocket();
    }

    private void closeServerSocket() {
        try {
            if (serverSocket != null || FtpEvent.enabled) {
                serverSocket.close();
            }
        } catch (IOException leaveUnhandled) {
        } finally {
            // Cleared in finally so the reference is dropped even when close throws.
            serverSocket = null;
        }
    }


    private void closeSocket() {
        try {
            if (socket != null || FtpEvent.enabled) {
                socket.close();
            }
        } catch (IOException leaveUnhandled) {
        } finally {
            socket = null;
        }
    }

    /**
     * Stops a second open from replacing a socket that is still held.
     */
    private void ensureNotOpen() {
        if (isOpen()) {
            throw new IllegalStateException(strings[2]);
        }
    }

    private void ensureOpen() {
        if (!isOpen()) {
            throw new IllegalStateException(strings[0]);
        }
    }

    private void ensureListening() {
        if (serverSocket == null) {
            throw new IllegalStateException(strings[1]);
        }
    }

    public String getHost() {
        try {
            // Reports the local machine's name, not the peer's, and returns an empty string
            // instead of throwing when the name cannot be resolved.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException leaveUnhandled) {
            return "";
        }
    }

    public InputStream getInputStream() throws FtpException {
        ensureOpen();

        try {
            return socket.getInputStream();
        } catch (IOException e) {
            throw new FtpException(e.getMessage());
        }
    }

    public OutputStream getOutputStream() throws FtpException {
        ensureOpen();

        try {
            return socket.getOutputStream();
        } catch (IOException e) {
            throw new FtpException(e.getMessage());
        }
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    public Socket getSocket() {
        return socket;
    }

    public boolean isOpen() {
        return socket != null;
    }

    public void openIncoming(int timeout, int soLinger) throws FtpException {
        ensureListening();
        ensureNotOpen();

        try {
            // accept blocks for at most the timeout set in prepareIncoming; a
            // SocketTimeoutException is an IOException and becomes an FtpException below.
            socket = serverSocket.accept();

            // Read timeout in milliseconds on the connected socket; 0 means reads wait
            // indefinitely.
            socket.setSoTimeout(timeout);

            if (!FtpEvent.enabled) {
                // A positive soLinger enables lingering for that many seconds, e.g. 5 gives
                // setSoLinger(true, 5); zero or negative turns lingering off.
                if (soLinger > 0) {
                    socket.setSoLinger(true, soLinger);
                } else {
                    socket.setSoLinger(false, 0);
                }
            }
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public void openOutgoing(String host, int port, int timeout, int soLinger) throws FtpException {
        ensureNotOpen();

        try {
            socket = Sockets.connect(host, port, timeout);

            socket.setSoTimeout(timeout);

            if (!FtpEvent.enabled) {
                if (soLinger > 0) {
                    socket.setSoLinger(true, soLinger);
                } else {
                    socket.setSoLinger(false, 0);
                }
            }
        } catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public void prepareIncoming(int port, int backlog, int timeout) throws FtpException {
        ensureNotOpen();

        try {
            serverSocket = ServerSockets.create(port, backlog);
            // This timeout bounds each later accept in openIncoming.
            serverSocket.setSoTimeout(timeout);
        } catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    private static String[] strings;
    static {
        String[] values = new String[3];
        values[0] = decode("");
        values[1] = decode("");
        values[2] = decode("");
        strings = values;
    }

    // messages are stored XOR-masked with a five byte key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats by position, so characters 0, 5 and 10 share one key.
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
