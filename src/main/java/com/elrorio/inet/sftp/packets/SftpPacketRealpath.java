/*
 * Models a realpath request packet holding a request id and a path string, and converts it between
 * fields and bytes. The value constructor wraps both fields. The buffer constructor reads id then
 * path. getPayload and getPayloadLength both follow that same order.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpString;
import com.elrorio.inet.protocol.types.SftpUInt;

import java.util.Vector;

public class SftpPacketRealpath extends SftpPacket {

    public static final int TYPE = 16;

    public static final String DESCRIPTION;

    private final SftpUInt   id;
    private final SftpString path;

    // Decodes the packet description.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        DESCRIPTION = new String(chars).intern();
    }

    public SftpPacketRealpath(long id, String path) {
        super(TYPE);
        this.id   = new SftpUInt(id);
        this.path = new SftpString(path);
    }

    public SftpPacketRealpath(byte[] buf) {
        super(buf);
        // Begins after the type field read by the base class. The id's encoded length gives the
        // offset of the path.
        int pos = type.length();
        id   = new SftpUInt(buf, pos);
        pos  += id.length();
        path = new SftpString(buf, pos);
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public long getId() {
        return id.getValue();
    }

    public String getPath() {
        // Converts the stored wire string back to a Java String on every call.
        return path.toString();
    }

    protected byte[] getPayload() {
        Vector v = new Vector(2);
        v.add(id);
        // Written in the same id-then-path order the buffer constructor reads.
        v.add(path);
        return SftpPacketBase.encode(v);
    }

    protected int getPayloadLength() {
        // Must match the byte length of getPayload's output, so it sums the same two fields.
        return id.length() + path.length();
    }

}
