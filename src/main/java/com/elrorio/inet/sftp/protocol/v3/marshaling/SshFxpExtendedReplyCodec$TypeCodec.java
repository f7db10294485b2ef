/*
 * Encodes the body of one extended-reply type. SshFxpExtendedReplyCodec handles the request id
 * itself: it passes the id to read and writes it before it calls write.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpExtendedReply;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract interface SshFxpExtendedReplyCodec$TypeCodec {

    public SshFxpExtendedReply read(InputStream in, int id) throws IOException;

    public void write(SshFxpExtendedReply message, OutputStream out) throws IOException;
}
