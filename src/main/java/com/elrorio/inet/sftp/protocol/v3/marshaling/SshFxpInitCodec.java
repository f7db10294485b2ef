/*
 * Converts the SshFxpInit message. It holds a uint32 version with no request id, followed by any
 * number of extension name and value pairs as UTF-8 strings. No count comes before the pairs. read
 * therefore takes pairs until the stream reports nothing available, and write emits every map
 * entry in the map's iteration order. An empty map writes nothing after the version.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpInit;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class SshFxpInitCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int version = Uint32Codec.readValue(in);
        Map<String, String> extensions = readExtensions(in);
        return new SshFxpInit(version, extensions);
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshFxpInit msg = (SshFxpInit) message;
        Uint32Codec.writeValue(msg.version, out);
        writeExtensions(msg.extensionData, out);
    }

    private Map<String, String> readExtensions(InputStream in) throws IOException {
        Map<String, String> extensions = new LinkedHashMap<String, String>();
        // This loop needs in to hold only this message's bytes, with available() staying positive
        // until they are consumed. A stream that reports 0 early cuts the extension list short.
        while (in.available() > 0) {
            String key = StringCodec.readUtf8Value(in);
            String value = StringCodec.readUtf8Value(in);
            // The LinkedHashMap keeps the wire order. A repeated name keeps its first position but
            // takes the later value.
            extensions.put(key, value);
        }
        return extensions;
    }

    private void writeExtensions(Map<String, String> extensions, OutputStream out) throws IOException {
        for (Map.Entry<String, String> extension : extensions.entrySet()) {
            StringCodec.writeUtf8Value(extension.getKey(), out);
            StringCodec.writeUtf8Value(extension.getValue(), out);
        }
    }
}
