/*
 * Decodes and encodes the body of an SFTP RENAME request: a uint32 request id, then the old path
 * and the new path as UTF-8 strings.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpRename;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.codec.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRenameCodec implements Codec<Message> {

    @Override
    public Message read(InputStream inputStream) throws IOException {
        int id = Uint32Codec.readValue(inputStream);
        String oldPath = StringCodec.readUtf8Value(inputStream);
        // The old path must be read before the new one; swapping these two reads would silently
        // reverse the rename's direction.
        String newPath = StringCodec.readUtf8Value(inputStream);
        return new SshFxpRename(id, oldPath, newPath);
    }

    @Override
    public void write(Message message, OutputStream outputStream) throws IOException {
        SshFxpRename msg = (SshFxpRename) message;
        Uint32Codec.writeValue(msg.id, outputStream);
        // Written in the same old-then-new order that read expects.
        StringCodec.writeUtf8Value(msg.oldPath, outputStream);
        StringCodec.writeUtf8Value(msg.newPath, outputStream);
    }

}
