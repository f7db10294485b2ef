/*
 * Models an open-directory request packet holding a request id and a path, and converts it between
 * fields and bytes. One constructor builds it from values and the other parses them from a buffer.
 * getPayload and getPayloadLength both cover id then path, the same order the parser reads them.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpString;
import com.elrorio.inet.protocol.types.SftpUInt;

import java.util.Vector;

public class SftpPacketOpendir extends SftpPacket {

    public static final int TYPE = 11;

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
                    key = 15;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        DESCRIPTION = new String(chars).intern();
    }

    public SftpPacketOpendir(long aId, String aPath) {
        super(TYPE);
        id   = new SftpUInt(aId);
        path = new SftpString(aPath);
    }

    public SftpPacketOpendir(byte[] buf) {
        super(buf);
        // Starts after the base class's type field. The id's encoded length then locates the path.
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
        return path.toString();
    }

    protected byte[] getPayload() {
        Vector v = new Vector(2);
        v.add(id);
        v.add(path);
        // The order id then path must match the parsing constructor, or a round trip would misread
        // the fields.
        return SftpPacketBase.encode(v);
    }

    /**
     * Sums the same two fields as getPayload, so the reported length matches the encoded bytes.
     */
    protected int getPayloadLength() {
        return id.length() + path.length();
    }

}
