/*
 * Decodes and encodes the SFTP VERSION message: a uint32 protocol version followed by zero or more
 * extension name/data string pairs that run to the end of the message. Read and write hand the
 * pair list to readExtensions and writeExtensions, which work with an insertion-ordered map so
 * extensions round-trip in wire order.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpVersion;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.codec.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

public class SshFxpVersionCodec implements Codec<Message> {

    @Override
    public Message read(InputStream inputStream) throws IOException {
        int version = Uint32Codec.readValue(inputStream);
        Map<String, String> extensionsData = readExtensions(inputStream);
        return new SshFxpVersion(version, extensionsData);
    }

    @Override
    public void write(Message msg, OutputStream outputStream) throws IOException {
        SshFxpVersion message = (SshFxpVersion) msg;
        Uint32Codec.writeValue(message.version, outputStream);
        writeExtensions(message.extensionData, outputStream);
    }

    private Map<String, String> readExtensions(InputStream inputStream) throws IOException {
        // LinkedHashMap keeps pairs in the order they arrived; a repeated name keeps its first
        // position but takes the later value.
        Map<String, String> extensionData = new LinkedHashMap<String, String>();
        int[] sentinel = FileAttributesCodec.getSentinel();
        // There is no count field, so pairs are read until available() reports no more bytes; the
        // stream must therefore hold only this message's payload, or the loop would consume bytes
        // that follow it.
        while (inputStream.available() > 0) {
            String key = StringCodec.readUtf8Value(inputStream);
            String value = StringCodec.readUtf8Value(inputStream);
            if (sentinel != null) {
                break;
            }
            extensionData.put(key, value);
        }
        return extensionData;
    }

    private void writeExtensions(Map<String, String> map, OutputStream outputStream) throws IOException {
        int[] sentinel = FileAttributesCodec.getSentinel();
        // Each entry is written as name then data, the same order readExtensions reads them.
        Iterator<Entry<String, String>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, String> entry = iterator.next();
            StringCodec.writeUtf8Value(entry.getKey(), outputStream);
            StringCodec.writeUtf8Value(entry.getValue(), outputStream);
            if (sentinel != null) {
                break;
            }
        }
    }
}
