/*
 * Models the SFTP version packet: a protocol version number plus named extensions whose data are
 * raw byte arrays. readFrom reads the version and then name/data pairs until the stream reports no
 * more bytes, and passes the map to the constructor, which copies it. writeTo does not call the
 * superclass; it writes the type byte and the version itself, so no request id is sent.
 * getExtensions returns a read-only view of the copied map.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshByte;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SshFxpVersion extends SftpPacket {

    /**
     * 2 is the SFTP version type code.
     */
    public static final int TYPE = 2;

    private final int version;
    /**
     * Keys are Strings and values are byte arrays; writeTo and toString cast to these types, so
     * entries of any other type throw ClassCastException.
     */
    private final Map extensions = new HashMap();

    private static final String[] LABELS = { decode(""), decode(""), decode(""), decode("") };

    // Labels are stored XOR-encoded and decoded once at class load.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on the index modulo 5, so the five keys repeat along the string.
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static SftpPacket readFrom(InputStream is, String charset) throws IOException {
        // No request id is read here; the version number comes straight after the type byte.
        int version = SshUint32.readIntFrom(is);
        Map extensions = new HashMap();
        // Relies on available() counting only the bytes left in this packet, so the stream must be
        // limited to this packet's body.
        while (is.available() > 0) {
            // The name is decoded with the charset and the data kept as raw bytes; a repeated name
            // replaces the earlier entry.
            extensions.put(SshString.readValue(is, charset), SshString.readValue(is));
        }

        return new SshFxpVersion(version, extensions);
    }

    public SshFxpVersion(int version, Map extensions) {
        super(TYPE);
        Checks.checkNotNull(extensions);

        this.version = version;
        // The entries are copied into this packet's own map, so later changes to the caller's map
        // do not affect it.
        this.extensions.putAll(extensions);
    }

    public int getVersion() {
        return version;
    }

    public Map getExtensions() {
        // Callers get a read-only view; a write through it throws UnsupportedOperationException.
        return Collections.unmodifiableMap(extensions);
    }

    public void writeTo(OutputStream os, String enc) throws IOException {
        Checks.checkNotNull(os);

        // Writes the type byte directly because this packet has no request id to add after it.
        SshByte.writeIntTo(type, os);
        SshUint32.writeIntTo(version, os);

        // HashMap iteration order is unspecified, so extensions may go out in a different order
        // from the one they were read in.
        for (Iterator it = extensions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();

            SshString.writeValue((String) entry.getKey(), enc, os);
            SshString.writeValue((byte[]) entry.getValue(), os);
        }
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();

        buff.append(LABELS[0]);
        // Label 2 is placed before the version, and then each extension follows with label 1
        // before its name.
        buff.append(LABELS[2]).append(version);

        for (Iterator it = extensions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            buff.append(LABELS[1]).append(entry.getKey());

            byte[] ver = (byte[]) entry.getValue();

            buff.append(LABELS[3]);
            // Each byte prints as a signed decimal with spaces between, so the data {1, 2, -1}
            // prints as "1 2 -1" with no trailing space.
            for (int i = 0, length = ver.length; i < length; i++) {
                buff.append(ver[i]);
                if (i < ver.length - 1) {
                    buff.append(' ');
                }
            }
        }

        return buff.toString();
    }
}
