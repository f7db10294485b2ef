/*
 * Encodes extended replies in two steps, because the body layout depends on a reply type that only
 * the caller knows. read takes the leading uint32 id and keeps the rest as raw bytes in an
 * SshFxpExtendedReplyRaw. The caller later names the type through convert. convert and write both
 * look that type up in a class-keyed map of entries and hand the body to the entry's TypeCodec,
 * while this class handles the id itself.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpExtendedReply;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpExtendedReplyRaw;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.PropertiesIo;
import com.elrorio.util.io.BytesInputStream;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SshFxpExtendedReplyCodec implements Codec<Message> {

    private final Map<Class, SshFxpExtendedReplyCodec$Entry> entries;

    public SshFxpExtendedReplyCodec(SshFxpExtendedReplyCodec$Entry... entries) {
        this.entries = new HashMap<Class, SshFxpExtendedReplyCodec$Entry>();
        set(entries);
    }

    /**
     * Registers each entry under its message class. An entry for a class that is already present
     * replaces the old one. Returns this so calls can be chained.
     */
    public SshFxpExtendedReplyCodec set(SshFxpExtendedReplyCodec$Entry... entries) {
        for (SshFxpExtendedReplyCodec$Entry entry : entries) {
            this.entries.put(entry.messageClass, entry);
        }
        return this;
    }

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        byte[] data = PropertiesIo.readAll(in);
        return new SshFxpExtendedReplyRaw(id, data);
    }

    public <M extends SshFxpExtendedReply> M convert(SshFxpExtendedReplyRaw raw, Class<M> messageClass)
            throws IOException {
        InputStream in = new BytesInputStream(raw.data);
        // The codec is chosen by the requested class alone, not by anything in the bytes. raw.id
        // is passed along because raw.data no longer holds the id.
        SshFxpExtendedReplyCodec$TypeCodec messageCodec = findEntryByClass(messageClass).codec;
        return (M) messageCodec.read(in, raw.id);
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshFxpExtendedReply msg = (SshFxpExtendedReply) message;
        // The lookup uses the message's exact runtime class and runs before the id is written, so
        // an unregistered type throws before any byte reaches out.
        SshFxpExtendedReplyCodec$Entry entry = findEntry(msg);
        Uint32Codec.writeValue(msg.id, out);
        entry.codec.write(msg, out);
    }

    private SshFxpExtendedReplyCodec$Entry findEntry(SshFxpExtendedReply message) {
        Class entryClass = message.getClass();
        return findEntryByClass(entryClass);
    }

    private SshFxpExtendedReplyCodec$Entry findEntryByClass(Class entryClass) {
        SshFxpExtendedReplyCodec$Entry entry = entries.get(entryClass);
        if (entry == null) {
            // An unregistered class fails here, with the class's string form as the exception
            // message.
            throw new IllegalArgumentException("" + entryClass);
        }
        return entry;
    }

}
