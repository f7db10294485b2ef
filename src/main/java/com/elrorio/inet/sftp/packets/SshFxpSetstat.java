/*
 * Models an SFTP request that sets file attributes on a path. readFrom reads the request id, a
 * charset-decoded path and then an attribute block through SftpFileAttributes.readFrom, builds the
 * packet with the public constructor and sets the id afterwards. writeTo reverses this: it writes
 * the superclass's part, then the path, then the attributes, so the two methods must keep the same
 * field order. accept sends the packet to the dispatcher's setstat handler.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpSetstat extends SftpPacket implements Dispatchable {
    /**
     * 9 is the SFTP setstat type code.
     */
    public static final int TYPE = 9;
    private final String path;
    /**
     * The attribute block reads and writes itself; this packet only keeps the order in which it
     * sits after the path.
     */
    private final SftpFileAttributes attrs;
    /**
     * Three labels decoded once when the class loads; toString uses them out of index order.
     */
    private static final String[] LABELS = { decode(""), decode(""), decode("") };

    // Labels are stored XOR-encoded and decoded once at class load.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is picked by the index modulo 5, so the five keys repeat along the string.
            switch (i % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static SftpPacket readFrom(InputStream is, String charset) throws IOException {
        long id = SshUint32.readLongFrom(is);

        String path = SshString.readValue(is, charset);
        // The attributes must be read after the path because they follow it on the wire, and the
        // same charset is passed on to them.
        SftpFileAttributes attrs = SftpFileAttributes.readFrom(is, charset);

        SshFxpSetstat setstat = new SshFxpSetstat(path, attrs);
        // Unlike the single-field packets, the public constructor is used here, and the id is set
        // on the finished object.
        setstat.setId(id);

        return setstat;
    }

    public SshFxpSetstat(String path, SftpFileAttributes attrs) {
        super(TYPE);
        // Both fields are passed to Checks.checkNotNull before any assignment, so a packet is
        // never left with one field set.
        Checks.checkNotNull(path);
        Checks.checkNotNull(attrs);

        this.path = path;
        this.attrs = attrs;
    }

    public String getPath() {
        return path;
    }

    public SftpFileAttributes getAttrs() {
        return attrs;
    }

    public void writeTo(OutputStream os, String enc) throws IOException {
        super.writeTo(os, enc);

        SshString.writeValue(path, enc, os);
        // The attributes are written last, after the path, to match readFrom.
        attrs.writeTo(os, enc);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.checkNotNull(dispatcher);
        return dispatcher.onSshFxpSetstat(this);
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();

        // Output order is label 1, then label 0 with the path, then label 2 with the attributes'
        // own toString.
        buff.append(LABELS[1]);
        buff.append(LABELS[0]).append(path);
        buff.append(LABELS[2]).append(attrs);

        return buff.toString();
    }
}
