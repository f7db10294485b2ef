/*
 * Encodes and decodes an SshFxpReaddir message body: a uint32 request id followed by the directory
 * handle as raw string bytes, read and written in the same order.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpReaddir;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.codec.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpReaddirCodec implements Codec<Message> {

    @Override
    public Message read(InputStream stream) throws IOException {
        int id = Uint32Codec.readValue(stream);
        // The handle stays raw bytes, unlike the readlink path, which is read as UTF-8, so write
        // echoes it back byte for byte.
        byte[] handle = StringCodec.readValue(stream);
        return new SshFxpReaddir(id, handle);
    }

    @Override
    public void write(Message message, OutputStream stream) throws IOException {
        // The cast throws ClassCastException for any other Message type, so only readdir messages
        // may be routed here.
        SshFxpReaddir readdir = (SshFxpReaddir) message;
        Uint32Codec.writeValue(readdir.id, stream);
        StringCodec.writeValue(readdir.handle, stream);
    }
}
