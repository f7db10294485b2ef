/*
 * Models a rename request packet holding a request id, an old path and a new path, and converts it
 * between fields and bytes. The value constructor wraps the three values. The buffer constructor
 * reads them in wire order: id, old path, then new path. getPayload and getPayloadLength follow
 * the same order, so the two paths must not be swapped anywhere.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpString;
import com.elrorio.inet.protocol.types.SftpUInt;

import java.util.Vector;

public class SftpPacketRename extends SftpPacket {

    public static final int TYPE = 18;

    public static final String DESCRIPTION;

    private final SftpUInt   id;
    private final SftpString oldPath;
    private final SftpString newPath;

    // Decodes the packet description.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        DESCRIPTION = new String(chars).intern();
    }

    public SftpPacketRename(long anId, String anOldPath, String aNewPath) {
        super(TYPE);
        id      = new SftpUInt(anId);
        oldPath = new SftpString(anOldPath);
        newPath = new SftpString(aNewPath);
    }

    public SftpPacketRename(byte[] buf) {
        super(buf);
        // Offsets chain from the end of the base class's type field. The id's length locates the
        // old path, and the old path's length locates the new path.
        int pos = type.length();
        id      = new SftpUInt(buf, pos);
        pos     += id.length();
        oldPath = new SftpString(buf, pos);
        pos     += oldPath.length();
        // The new path is the last field, so pos is not advanced past it.
        newPath = new SftpString(buf, pos);
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public long getId() {
        return id.getValue();
    }

    public String getOldPath() {
        return oldPath.toString();
    }

    public String getNewPath() {
        return newPath.toString();
    }

    protected byte[] getPayload() {
        Vector v = new Vector(3);
        v.add(id);
        v.add(oldPath);
        // Old path must precede new path, matching the order the buffer constructor reads.
        v.add(newPath);
        return SftpPacketBase.encode(v);
    }

    protected int getPayloadLength() {
        // Must equal the encoded payload length, so it sums all three fields.
        return id.length() + oldPath.length() + newPath.length();
    }

}
