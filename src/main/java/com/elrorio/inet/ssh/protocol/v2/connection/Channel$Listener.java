/*
 * Callbacks a Channel fires, in bind order, for data, EOF and close.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

public interface Channel$Listener {

    void onData(Channel channel, byte[] bytes);

    void onEof(Channel channel);

    void onClosed(Channel channel);
}
