/*
 * The constructor opens one authenticated JSch session, and openSftp or openExec then opens one
 * channel on it. That channel's streams are exposed both directly and through the Connection read,
 * write and flush methods. An open call must succeed before the getters, read or write are used.
 * Both public constructors funnel into the private one, and every JSch failure is rethrown as
 * FtpException with the original as cause. destroy and close end the channel, if one was opened,
 * and then the session.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.sshutil.SshParameters;
import com.elrorio.util.k.TransportAddress;
import com.elrorio.util.net.connection.Connection;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSubsystem;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An SSH session, made with JSch, and the channel opened on it; as a {@link Connection}, it reads and
 * writes that channel.
 * <p>
 * There is no store of known host keys: the server's key is accepted.
 */
public class SshConnection implements Connection {

    public static int mode;

    private final Session session;
    private final int timeout;
    private Channel channel;
    private InputStream input;
    private OutputStream output;

    /**
     * Connects and authenticates with the password and the private key file that
     * <code>sshParameters</code> holds, each where set.
     *
     * @param timeout the connection timeout in milliseconds, 0 for none
     */
    public SshConnection(SshParameters sshParameters, int timeout) throws FtpException {
        this(sshParameters.getSshHostname(), sshParameters.getSshPort(), sshParameters.getSshUsername(),
                sshParameters.getSshPassword(), sshParameters.getPrivateKey(), timeout);
    }

    /**
     * Connects and authenticates with a password.
     *
     * @param timeout the connection timeout in milliseconds, 0 for none
     */
    public SshConnection(String host, int port, String user, String password, int timeout) throws FtpException {
        // A null private key means password-only login.
        this(host, port, user, password, null, timeout);
    }

    private SshConnection(String host, int port, String user, String password, File privateKey, int timeout)
            throws FtpException {
        // Kept for the channel connect in open, which uses the same limit as the session.
        this.timeout = timeout;
        try {
            JSch jsch = new JSch();
            // Each credential is set only when present, so JSch can try whichever of key and
            // password were given.
            if (privateKey != null) {
                jsch.addIdentity(privateKey.getPath());
            }
            session = jsch.getSession(user, host, port);
            if (password != null) {
                session.setPassword(password);
            }
            // Turns off host key checking, which is why the server's key is accepted without a
            // known-hosts store.
            session.setConfig("StrictHostKeyChecking", "no");
            // A timeout of 0 waits without limit.
            session.connect(timeout);
        }
        catch (Exception ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    /**
     * Opens a session channel that runs the <code>sftp</code> subsystem.
     */
    public void openSftp() throws FtpException {
        try {
            // A subsystem channel asks the server for a named service rather than running a shell
            // command as exec does.
            ChannelSubsystem subsystem = (ChannelSubsystem) session.openChannel("subsystem");
            subsystem.setSubsystem("sftp");
            open(subsystem);
        }
        catch (Exception ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    /**
     * Opens a session channel that runs <code>command</code>.
     */
    public void openExec(String command) throws FtpException {
        try {
            ChannelExec exec = (ChannelExec) session.openChannel("exec");
            exec.setCommand(command);
            open(exec);
        }
        catch (Exception ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    private void open(Channel channel) throws Exception {
        // The channel field is set only after connect returns, so a failed connect leaves isOpen
        // false.
        input = channel.getInputStream();
        output = channel.getOutputStream();
        channel.connect(timeout);
        this.channel = channel;
    }

    /**
     * @return the stream of the data that the channel receives
     */
    public InputStream getInputStream() {
        return input;
    }

    /**
     * @return the stream of the data that the channel sends
     */
    public OutputStream getOutputStream() {
        return output;
    }

    /**
     * @return true while the channel is open
     */
    public boolean isOpen() {
        // False before any open and after the channel closes from either side.
        return channel != null && channel.isConnected() && !channel.isClosed();
    }

    /**
     * Closes the channel and the session.
     */
    public void destroy() {
        // The channel is ended first, then the session that carries it; with no channel opened,
        // only the session is ended.
        if (channel != null) {
            channel.disconnect();
        }
        session.disconnect();
    }

    /**
     * @return null: JSch does not tell the local end of the session
     */
    public TransportAddress localAddress() {
        return null;
    }

    public TransportAddress remoteAddress() {
        // Built from the host and port the session was made with.
        return new TransportAddress(session.getHost(), session.getPort());
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Returns the number of bytes read, or -1 once the channel's input has ended.
        return input.read(buffer, offset, length);
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        output.write(buffer, offset, length);
    }

    public void flush() throws IOException {
        output.flush();
    }

    /**
     * Same as {@link #destroy()}.
     */
    public void close() {
        destroy();
    }

}
