/*
 * Represents an SFTP lstat request that carries an AttributePresenceFlags2 value in addition to
 * the path handled by SshFxpLstat. readFrom reads the request id, the path and the flags, in that
 * order, and builds the packet with that id. writeTo appends the flags after whatever the
 * superclass writes, so reader and writer must keep the same field order. toString joins the
 * superclass text, a fixed prefix and the flags.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpLstat;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpLstat2 extends SshFxpLstat {

    /**
     * Never null, because the constructor checks it before assignment; writeTo writes it last and
     * toString prints it after FLAGS_PREFIX.
     */
    private final AttributePresenceFlags2 flags;

    /**
     * Computed once by decode in the static block and shared by every instance; toString places it
     * between the superclass text and the flags.
     */
    private static final String FLAGS_PREFIX;

    static {
        FLAGS_PREFIX = decode("");
    }

    // Reverses the XOR masking applied to the string constant
    private static String decode(String masked) {
        // Each char is XORed with a key chosen by its index modulo 5, so the five keys repeat
        // every five chars. XOR with the same key restores the input, and an empty input yields an
        // empty string.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    public static SftpPacket readFrom(InputStream is, String charset) throws IOException {
        long requestId = SshUint32.readLongFrom(is);
        String path = SshString.readValue(is, charset);
        // The cast assumes AttributePresenceFlags2.readFrom returns that type; any other type
        // throws ClassCastException here.
        AttributePresenceFlags2 flags = (AttributePresenceFlags2) AttributePresenceFlags2.readFrom(is, charset);
        SshFxpLstat2 packet = new SshFxpLstat2(path, flags);
        // The id is set after construction because the constructor only takes the path and the
        // flags.
        packet.setId(requestId);
        return packet;
    }

    public SshFxpLstat2(String path, AttributePresenceFlags2 flags) {
        super(path);
        Checks.checkNotNull(flags);
        this.flags = flags;
    }

    public AttributePresenceFlags2 getFlags() {
        return flags;
    }

    public void writeTo(OutputStream os, String charset) throws IOException {
        super.writeTo(os, charset);
        flags.writeTo(os);
    }

    public String toString() {
        return new StringBuffer()
                .append(super.toString())
                .append(FLAGS_PREFIX)
                .append(flags)
                .toString();
    }
}
