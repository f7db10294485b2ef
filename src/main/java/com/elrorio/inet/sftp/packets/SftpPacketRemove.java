/*
 * Models a file-removal request packet holding a request id and a file name, and converts it
 * between fields and bytes. The value constructor wraps both. The buffer constructor parses the
 * id, then the file name. getPayload and getPayloadLength encode and measure the same two fields
 * in that order.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpString;
import com.elrorio.inet.protocol.types.SftpUInt;

import java.util.Vector;

public class SftpPacketRemove extends SftpPacket {

    public static final int TYPE = 13;

    public static final String DESCRIPTION;

    private final SftpUInt   id;
    private final SftpString fileName;

    // Decodes the packet description.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        DESCRIPTION = new String(chars).intern();
    }

    public SftpPacketRemove(long aId, String aFileName) {
        super(TYPE);
        id       = new SftpUInt(aId);
        fileName = new SftpString(aFileName);
    }

    public SftpPacketRemove(byte[] buf) {
        super(buf);
        // Parsing starts just past the base class's type field. The id's length then marks where
        // the file name begins.
        int pos = type.length();
        id       = new SftpUInt(buf, pos);
        pos      += id.length();
        fileName = new SftpString(buf, pos);
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public long getId() {
        return id.getValue();
    }

    public String getFileName() {
        return fileName.toString();
    }

    protected byte[] getPayload() {
        Vector v = new Vector(2);
        v.add(id);
        // The order here mirrors the parsing constructor, and changing one without the other would
        // break round trips.
        v.add(fileName);
        return SftpPacketBase.encode(v);
    }

    protected int getPayloadLength() {
        // Sums the same two fields that getPayload encodes, so the reported size matches the bytes
        // produced.
        return id.length() + fileName.length();
    }

}
