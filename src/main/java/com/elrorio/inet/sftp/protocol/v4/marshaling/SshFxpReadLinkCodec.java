/*
 * Encodes and decodes an SshFxpReadLink message body as a uint32 request id followed by a UTF-8
 * path string. read and write use the same field order, so a body written here reads back to the
 * same id and path.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpReadLink;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.codec.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpReadLinkCodec implements Codec<Message> {

    @Override
    public Message read(InputStream stream) throws IOException {
        // The id must be consumed before the path, mirroring the order write emits them.
        int id = Uint32Codec.readValue(stream);
        String path = StringCodec.readUtf8Value(stream);
        return new SshFxpReadLink(id, path);
    }

    @Override
    public void write(Message message, OutputStream stream) throws IOException {
        // The cast throws ClassCastException for any other Message type, so only readlink messages
        // may be routed here.
        SshFxpReadLink readlink = (SshFxpReadLink) message;
        Uint32Codec.writeValue(readlink.id, stream);
        StringCodec.writeUtf8Value(readlink.path, stream);
    }
}
