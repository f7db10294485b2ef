/*
 * Strategy Channel sends data through; write returns bytes consumed, which Channel.write loops on.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.util.transport.message.TransportException;

public interface Channel$Writer {

    int write(byte[] bytes, int offset, int length, boolean extended) throws TransportException;

    void adjustWindow(long bytesToAdd);

    void close();
}
