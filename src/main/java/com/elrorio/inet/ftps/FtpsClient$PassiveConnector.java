/*
 * Passive-mode data connector that connects out to the server's data port, through a proxy when
 * the longer constructor supplies one. openConnection either sends the command and then connects,
 * or with connectBeforeCommand connects and completes any TLS handshake first and sends the
 * command after. In both orders the server reply is read last. If connecting to serverHost fails
 * and host differs, it logs the change, records host on controlClient and retries once to host
 * without the proxy.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.util.ConnectionParameters;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * FtpsClient$PassiveConnector
 */
class FtpsClient$PassiveConnector implements FtpsClient$DataConnector
{
    /**
     * When true, the data socket is wrapped through wrapSocket and handshaken before it is
     * returned.
     */
    private final boolean secure;
    /**
     * Client whose serverHost is set to host when the fallback is taken.
     */
    private FtpsClient controlClient;
    /**
     * Fallback address, tried when serverHost can't be reached.
     */
    private String host;
    /**
     * Replaced by a proxy-free set for host after a fallback, so later calls on this connector go
     * straight to host.
     */
    private ConnectionParameters parameters;
    private boolean connectBeforeCommand = false;

    /**
     * Sends commands, reads replies and supplies buffer sizes and socket setup; controlClient only
     * receives the host change.
     */
    private final FtpsClient outer;

    public FtpsClient$PassiveConnector(FtpsClient outer, FtpsClient client, String serverHost, String host, int port, int timeout, boolean secure, boolean connectBeforeCommand)
    {
        this.outer = outer;
        this.controlClient = client;
        this.parameters = new ConnectionParameters(serverHost, port, timeout);
        this.secure = secure;
        this.host = host;
        this.connectBeforeCommand = connectBeforeCommand;
    }

    public FtpsClient$PassiveConnector(FtpsClient outer, FtpsClient client, String serverHost, String host, int port, int timeout,
                          boolean secure, boolean connectBeforeCommand, String proxyHost, int proxyPort,
                          String proxyUsername, String proxyPassword, String proxyDomain)
    {
        this.outer = outer;
        this.controlClient = client;
        this.parameters = new ConnectionParameters(serverHost, port, timeout, proxyHost, proxyPort,
                                                   proxyUsername, proxyPassword, proxyDomain);
        this.secure = secure;
        this.host = host;
        this.connectBeforeCommand = connectBeforeCommand;
    }

    /**
     * @see FtpsClient$DataConnector#openConnection(String)
     */
    public Socket openConnection(String command) throws FtpException
    {
        try
        {
            // If we aren't connecting before the command, send the command first.

            if (!connectBeforeCommand)
            {
                // Default order: the command is sent first, then the data socket is opened.
                outer.sendCommand(command);
            }

            Socket socket = openDataSocket();
            if (secure)
            {
                // Starting the handshake here makes TLS errors surface inside the try, where they
                // become FtpException.
                socket = FtpsClient.wrapSocket(outer, socket, true);
                ((SSLSocket)socket).startHandshake();
            }

            // Socket setup is applied after any wrapping, so it acts on the socket that is
            // returned.
            FtpsClient.configureSocket(outer, socket);

            // If we are connecting before sending the command to the transfer mode, send
            // the command here.

            if (connectBeforeCommand)
            {
                // Connect-first order: the socket is open and secured before the server sees the
                // command.
                outer.sendCommand(command);
            }

            return socket;
        }
        catch (Exception e)
        {
            throw new FtpException(e.getMessage(), e);
        }
        finally
        {
            // The reply is read even when opening failed, keeping the control channel in step.
            outer.readResponse();
        }
    }

    /**
     * openDataSocket
     *
     * @return Socket
     * @exception FtpException
     */
    private Socket openDataSocket() throws FtpException
    {
        try
        {
            // Buffer sizes are set before each socket is created, on the first attempt and on the
            // retry.
            parameters.setSendBuffer(FtpsClient.getSendBufferSize(outer));
            parameters.setReceiveBuffer(FtpsClient.getReceiveBufferSize(outer));

            return parameters.createSocket();
        }
        catch(IOException ioe)
        {
            // Verify that we were trying to connect to a
            // different address.

            if (parameters.getHost().equals(host))
            {
                // No - just throw the error.
                throw new FtpException(strings[1] + parameters.getHost(), ioe);
            }

            // Yes - inform the user and use the connection specified
            // by the server.

            FtpsClient.getLogger(outer).log(strings[1] + parameters.getHost() + strings[0] + host);
            // The host change is recorded before the retry, whether or not the retry succeeds.
            controlClient.serverHost = host;

            try
            {
                // The retry keeps the port and timeout but drops every proxy setting.
                parameters = new ConnectionParameters(host, parameters.getPort(), parameters.getConnectionTimeout());
                parameters.setSendBuffer(FtpsClient.getSendBufferSize(outer));
                parameters.setReceiveBuffer(FtpsClient.getReceiveBufferSize(outer));

                return parameters.createSocket();
            }
            catch(Exception e)
            {
                // The first connect failure is kept as the cause, while the message comes from the
                // retry error.
                throw new FtpException(e.getMessage(), ioe);
            }
        }
    }

    /**
     * close
     *
     */
    public void close()
    {
    }

    /**
     * setConnectBeforeCommand
     *
     * @param connect boolean
     */
    public void setConnectBeforeCommand(boolean connect)
    {
        // Takes effect on the next openConnection call.
        connectBeforeCommand = connect;
    }

    /**
     * getConnectBeforeCommand
     *
     * @return boolean
     */
    public boolean getConnectBeforeCommand()
    {
        return connectBeforeCommand;
    }
    /**
     * Index 1 starts the unreachable-host message, and index 0 joins the two hosts in the fallback
     * log line.
     */
    private static final String[] strings;
    static {
	    String[] s = new String[2];
	    char[] cs = "".toCharArray();
	    for(int i = 0; i < (cs = cs).length; i++) {
	        cs[i] = (char)(cs[i] ^ new int[] { 1, 30, 61, 102, 77 }[i % 5]);
	    }
	    s[0] = new String(cs).intern();
		cs = "".toCharArray();
          for(int i = 0; i < (cs = cs).length; i++) {
              cs[i] = (char)(cs[i] ^ new int[] { 1, 30, 61, 102, 77 }[i % 5]);
          }
          s[1] = new String(cs).intern();
          strings = s;
	}
}
