/*
 * Receives UnknownMessage instances from UnknownMessage.accept, together with the context of the
 * exchange.
 */
package com.elrorio.inet.sftp.protocol.messages;

import com.elrorio.util.messaging.handling.MessageContext;

public interface UnknownMessage$Handler
        extends Message$HandlerBase {

  public abstract void handle(UnknownMessage message, MessageContext<Message> context);
}
