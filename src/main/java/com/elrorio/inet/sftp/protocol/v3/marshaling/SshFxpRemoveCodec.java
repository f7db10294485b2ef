/*
 * Decodes and encodes the body of an SFTP REMOVE request: a uint32 request id followed by the
 * UTF-8 name of the file to delete. Write mirrors read, so the two stay byte-compatible.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpRemove;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.codec.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRemoveCodec implements Codec<Message> {

    @Override
    public Message read(InputStream inputStream) throws IOException {
        int id = Uint32Codec.readValue(inputStream);
        String filename = StringCodec.readUtf8Value(inputStream);
        return new SshFxpRemove(id, filename);
    }

    @Override
    public void write(Message message, OutputStream outputStream) throws IOException {
        // The cast makes this codec usable only with SshFxpRemove messages; any other Message type
        // throws ClassCastException here.
        SshFxpRemove msg = (SshFxpRemove) message;
        Uint32Codec.writeValue(msg.id, outputStream);
        StringCodec.writeUtf8Value(msg.filename, outputStream);
    }

}
