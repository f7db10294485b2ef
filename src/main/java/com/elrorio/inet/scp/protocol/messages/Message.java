package com.elrorio.inet.scp.protocol.messages;

/**
 * A message of the scp protocol. Its {@code toString()} gives its line of the protocol, without the
 * status byte that starts a warning or an error.
 */
public abstract class Message {
}
