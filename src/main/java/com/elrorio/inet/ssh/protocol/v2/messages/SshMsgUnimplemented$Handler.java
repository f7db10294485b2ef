/*
 * Declares the callback that receives an unimplemented message and its context when that message's
 * accept runs.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.messages.Message$HandlerBase;
import com.elrorio.util.message.context.MessageContext;

public interface SshMsgUnimplemented$Handler
extends Message$HandlerBase {
    public void handle(SshMsgUnimplemented sshMessage, MessageContext<Message> context);
}
