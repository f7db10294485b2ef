/*
 * Converts an SshFxpRead to and from four fields, in the same order for read and write: a uint32
 * request id, the handle bytes, a uint64 file offset and a uint32 byte count.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpRead;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint64Codec;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpReadCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        byte[] handle = StringCodec.readValue(in);
        long offset = Uint64Codec.readValue(in);
        // The byte count is held in a signed int, so a wire value of 2^31 or more arrives
        // negative. It is passed to SshFxpRead without a range check.
        int length = Uint32Codec.readValue(in);
        return new SshFxpRead(id, handle, offset, length);
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshFxpRead msg = (SshFxpRead) message;
        Uint32Codec.writeValue(msg.id, out);
        StringCodec.writeValue(msg.handle, out);
        Uint64Codec.writeValue(msg.offset, out);
        Uint32Codec.writeValue(msg.length, out);
    }
}
