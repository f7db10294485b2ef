/*
 * Turns a CommandLine into an open ScpConnection through connect, and releases the connector's
 * resources through dispose.
 */
package com.elrorio.inet.scp.protocol;

import com.elrorio.inet.scp.protocol.messages.CommandLine;
import com.elrorio.util.net.connection.ConnectionException;

public interface ClientConnector {

    ScpConnection connect(CommandLine command) throws ConnectionException;

    void dispose();

}
