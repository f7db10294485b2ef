/*
 * Encodes and decodes an SshFxpVersion message: a uint32 version followed by extension name/value
 * pairs written as consecutive UTF-8 strings. Reading collects pairs until the stream reports no
 * available bytes, so the stream must hold only this message's body. Both directions consult the
 * session tag from FileAttributesCodec, which can end the pair loop early.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpVersion;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.codec.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class SshFxpVersionCodec implements Codec<Message> {

    @Override
    public Message read(InputStream stream) throws IOException {
        int version = Uint32Codec.readValue(stream);
        Map<String, String> extensionData = readExtensionData(stream);
        return new SshFxpVersion(version, extensionData);
    }

    @Override
    public void write(Message message, OutputStream stream) throws IOException {
        SshFxpVersion version = (SshFxpVersion) message;
        Uint32Codec.writeValue(version.version, stream);
        writeExtensionData(version.extensionData, stream);
    }

    private Map<String, String> readExtensionData(InputStream stream) throws IOException {
        String sessionTag = FileAttributesCodec.getSessionTag();
        // LinkedHashMap keeps the pairs in wire order, so a re-encoded message lists extensions as
        // received; a repeated key keeps its first position but takes the last value.
        Map<String, String> extensionData = new LinkedHashMap<>();
        try {
            // The loop ends when available() reports 0; with no bytes left after the version, the
            // result is an empty map.
            while (stream.available() > 0) {
                // Both strings are consumed before the tag check, so the stream advances by one
                // whole pair even when the loop then stops.
                String key = StringCodec.readUtf8Value(stream);
                String value = StringCodec.readUtf8Value(stream);
                if (sessionTag != null) {
                    break;
                }
                extensionData.put(key, value);
            }
            return extensionData;
        } catch (IOException e) {
            throw asIOException(e);
        }
    }

    private void writeExtensionData(Map<String, String> extensionData, OutputStream stream) throws IOException {
        String sessionTag = FileAttributesCodec.getSessionTag();
        // Each entry is written key then value, the order readExtensionData expects.
        for (Map.Entry<String, String> extension : extensionData.entrySet()) {
            StringCodec.writeUtf8Value(extension.getKey(), stream);
            StringCodec.writeUtf8Value(extension.getValue(), stream);
            if (sessionTag != null) {
                break;
            }
        }
    }

    private static IOException asIOException(IOException e) {
        return e;
    }

}
