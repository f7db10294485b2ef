/*
 * Converts an SshFxpName listing. It holds a uint32 request id and a uint32 entry count, then for
 * each entry a UTF-8 filename, a UTF-8 long name and an attributes block. readEntries and
 * writeEntries mirror that layout. On write, the count is taken from the array length.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.FileAttributes;
import com.elrorio.inet.sftp.protocol.v3.messages.NameEntry;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpName;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SshFxpNameCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        NameEntry[] entries = readEntries(in);
        return new SshFxpName(id, entries);
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshFxpName msg = (SshFxpName) message;
        Uint32Codec.writeValue(msg.id, out);
        writeEntries(msg.entries, out);
    }

    private NameEntry[] readEntries(InputStream in) throws IOException {
        int count = Uint32Codec.readValue(in);
        // The count arrives as a signed int, so wire values of 2^31 or more read as negative and
        // are rejected. The mask prints the unsigned wire value: 0x80000000 reads as -2147483648
        // and is reported as 2147483648.
        if (count < 0) {
            throw new IOException("Invalid entry count: " + (count & 0xFFFFFFFFL));
        }
        // The list grows with each decoded entry instead of being sized from count, so a large
        // count allocates nothing in advance. A count of 0 yields an empty array.
        List<NameEntry> entries = new ArrayList<NameEntry>();
        for (int i = 0; i < count; i++) {
            String filename = StringCodec.readUtf8Value(in);
            String longName = StringCodec.readUtf8Value(in);
            FileAttributes attributes = FileAttributesCodec.readValue(in);
            entries.add(new NameEntry(filename, longName, attributes));
        }
        return entries.toArray(new NameEntry[entries.size()]);
    }

    private void writeEntries(NameEntry[] entries, OutputStream out) throws IOException {
        Uint32Codec.writeValue(entries.length, out);
        for (NameEntry entry : entries) {
            StringCodec.writeUtf8Value(entry.filename, out);
            StringCodec.writeUtf8Value(entry.longName, out);
            FileAttributesCodec.writeValue(entry.attributes, out);
        }
    }
}
