/*
 * Converts an SshFxpMkdir to and from a uint32 request id, a UTF-8 path and then an attributes
 * block in FileAttributesCodec's format. write emits the fields in the order that read consumes
 * them. write casts its argument, so any other Message type raises ClassCastException.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.FileAttributes;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpMkdir;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpMkdirCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        String path = StringCodec.readUtf8Value(in);
        FileAttributes attributes = FileAttributesCodec.readValue(in);
        return new SshFxpMkdir(id, path, attributes);
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshFxpMkdir msg = (SshFxpMkdir) message;
        Uint32Codec.writeValue(msg.id, out);
        StringCodec.writeUtf8Value(msg.path, out);
        FileAttributesCodec.writeValue(msg.attributes, out);
    }
}
