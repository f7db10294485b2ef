/*
 * Opens a session channel over a ConnectionClient. If the server reports a packet size different
 * from the local one, the session is closed and reopened with the server's size. The session is
 * stored in the inherited channel field only when SshWriter.mode is 0.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.connection.ConnectionClient;
import com.elrorio.inet.ssh.connection.ConnectionException;
import com.elrorio.inet.ssh.connection.channels.SessionClient;
import com.elrorio.util.Checks;

import java.io.IOException;

public class AdaptiveSessionRequest extends SessionRequest {

    public AdaptiveSessionRequest(long windowSize, int packetSize) {
        super(windowSize, packetSize);
    }

    public AdaptiveSessionRequest() {
    }

    /**
     * synchronized keeps concurrent execute calls from interleaving their writes to channel.
     */
    public synchronized void execute(ConnectionClient connectionClient) throws IOException, ConnectionException {
        Checks.checkNotNull(connectionClient);

        // Cleared first so that getChannel does not return a session from an earlier call if
        // opening fails.
        channel = null;
        SessionClient session = connectionClient.openSession(windowSize, packetSize);
        long remotePacketSize = session.getParameters().getRemotePacketSize();
        if (SshWriter.mode == 0) {
            // Reopen the session when the server does not accept the requested packet size
            if (remotePacketSize != session.getParameters().getLocalPacketSize()) {
                session.close();
                // For example, a request for 32768 that the server answers with 16384 closes the
                // first session and reopens with 16384; the long is narrowed to int for
                // openSession.
                session = connectionClient.openSession(windowSize, (int) remotePacketSize);
            }
            channel = session;
        }
    }
}
