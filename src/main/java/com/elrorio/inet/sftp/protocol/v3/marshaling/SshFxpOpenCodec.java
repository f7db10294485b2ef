/*
 * Converts an SshFxpOpen to and from a uint32 request id, a UTF-8 filename, a uint32 open-flags
 * mask and an attributes block. On the wire the flags are a raw bit mask, and in memory they are a
 * FileOpenFlags object. FileOpenFlagsFormat.parse and format convert between the two.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.FileAttributes;
import com.elrorio.inet.sftp.protocol.v3.messages.FileOpenFlags;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpOpen;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpOpenCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        String filename = StringCodec.readUtf8Value(in);
        int rawOpenFlags = Uint32Codec.readValue(in);
        FileOpenFlags openFlags = FileOpenFlagsFormat.parse(rawOpenFlags);
        FileAttributes attributes = FileAttributesCodec.readValue(in);
        return new SshFxpOpen(id, filename, openFlags, attributes);
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshFxpOpen msg = (SshFxpOpen) message;
        Uint32Codec.writeValue(msg.id, out);
        StringCodec.writeUtf8Value(msg.filename, out);
        // Mirrors read: format turns the FileOpenFlags object back into an int mask, which is
        // written between the filename and the attributes.
        int openFlags = FileOpenFlagsFormat.format(msg.openFlags);
        Uint32Codec.writeValue(openFlags, out);
        FileAttributesCodec.writeValue(msg.attributes, out);
    }
}
