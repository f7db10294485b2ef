/*
 * Gives each scp operation its own SSH session. connect logs in with the stored parameters, runs
 * the command line on an exec channel and wraps that channel in an ScpConnection with a fresh
 * MessageCodec.
 */
package com.elrorio.inet.scp.protocol;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.scp.protocol.marshaling.MessageCodec;
import com.elrorio.inet.scp.protocol.messages.CommandLine;
import com.elrorio.inet.sftp.SshConnection;
import com.elrorio.inet.sshutil.SshParameters;
import com.elrorio.util.Checks;
import com.elrorio.util.net.connection.ConnectionException;

/**
 * Runs the remote scp command over a new SSH connection for each operation. Closing the
 * {@link ScpConnection} closes the SSH connection, so there is nothing left to dispose of.
 */
public class SshClientConnector implements ClientConnector {

    private final SshParameters sshParameters;

    /**
     * @param sshParameters the server, the user and the password or private key file to log in with
     */
    public SshClientConnector(SshParameters sshParameters) {
        Checks.checkNotNull(sshParameters);
        this.sshParameters = sshParameters;
    }

    @Override
    public ScpConnection connect(CommandLine command) throws ConnectionException {
        SshConnection connection = null;
        try {
            // A timeout of 0 waits without limit.
            connection = new SshConnection(sshParameters, 0);
            connection.openExec(command.toString());
            return new ScpConnection(connection, new MessageCodec());
        } catch (FtpException e) {
            // If login fails, the connection is still null. If only openExec fails, the session is
            // ended here, since no ScpConnection exists yet to close it.
            if (connection != null) {
                connection.destroy();
            }
            throw new ConnectionException(e);
        }
    }

    @Override
    public void dispose() {
    }

}
