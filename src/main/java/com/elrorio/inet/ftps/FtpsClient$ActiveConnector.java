/*
 * Active-mode data connector. The constructor opens a listening socket through ServerSockets from
 * the given port and data port start; when secure it is an SSL socket in client mode. The owning
 * Ftps timeout is used as the accept timeout. openConnection sends the transfer command, waits for
 * the server to connect back, handshakes SSL sockets and reads the server's reply afterward.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.util.ServerSockets;

import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * FtpsClient$ActiveConnector
 */
class FtpsClient$ActiveConnector implements FtpsClient$DataConnector
{
    private final FtpsClient client;
    private final ServerSocket serverSocket;
    public FtpsClient$ActiveConnector(FtpsClient client, int port, int dataPortStart, boolean secure, SSLContext context) throws FtpException
    {
        this.client = client;

        try
        {
            if (secure)
            {
                // Client mode makes accepted sockets act as the TLS client even though the server
                // opens the TCP connection.
                serverSocket = ServerSockets.createFromFactory(context.getServerSocketFactory(), port, dataPortStart);
                ((SSLServerSocket)serverSocket).setUseClientMode(true);
            }
            else
            {
                serverSocket = ServerSockets.create(port, dataPortStart);
            }
            // The timeout keeps accept() from waiting forever for a server that never connects; a
            // value of 0 means no limit.
            configureTimeout();
        }
        catch (Exception e)
        {
            // Any failure while creating the socket or setting its timeout is wrapped in
            // FtpException, with the cause kept.
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Applies the client timeout to the server socket.
     */
    private void configureTimeout() throws FtpException
    {
        try
        {
            serverSocket.setSoTimeout(FtpsClient.getOwner(client).getTimeout());
        }
        catch (Exception e)
        {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * openConnection
     *
     * @param command String
     * @return Socket
     * @exception FtpException
     */
    public Socket openConnection(String command) throws FtpException
    {
        // The command must go out before accept(), since the server connects only after receiving
        // it.
        client.sendCommand(command);

        try
        {
            Socket socket = serverSocket.accept();
            if (socket instanceof SSLSocket)
            {
                ((SSLSocket)socket).startHandshake();
            }

            return socket;
        }
        catch (Exception e)
        {
            throw new FtpException(e.getMessage(), e);
        }
        finally
        {
            // The reply is read on success and failure alike, keeping the control channel in step.
            client.readResponse();
        }
    }

    /**
     * getLocalPort
     *
     * @return int
     */
    public int getLocalPort()
    {
        return serverSocket.getLocalPort();
    }

    /**
     * close
     *
     */
    public void close()
    {
        try
        {
            // Close errors are dropped, so closing an already closed listener is harmless.
            this.serverSocket.close();
        }
        catch (Exception e)
        {
        }
    }
}
