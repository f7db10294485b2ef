/*
 * Converts an SshFxpHandle to and from a uint32 request id followed by the handle, which is kept
 * as raw bytes through StringCodec rather than decoded to text. read and write use the same field
 * order. write casts its argument, so a Message of another type raises ClassCastException.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpHandle;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpHandleCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        byte[] handle = StringCodec.readValue(in);
        return new SshFxpHandle(id, handle);
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshFxpHandle msg = (SshFxpHandle) message;
        Uint32Codec.writeValue(msg.id, out);
        StringCodec.writeValue(msg.handle, out);
    }
}
