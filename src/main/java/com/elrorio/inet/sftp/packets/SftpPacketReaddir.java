/*
 * Models a read-directory request packet holding a request id and a byte handle, and converts it
 * between fields and bytes. One constructor wraps given values and the other parses a buffer.
 * getPayload and getPayloadLength use the same id-then-handle order as the parser.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpString;
import com.elrorio.inet.protocol.types.SftpUInt;

import java.util.Vector;

public class SftpPacketReaddir extends SftpPacket {

    public static final int TYPE = 12;

    public static final String DESCRIPTION;

    private final SftpUInt   id;
    private final SftpString handle;

    // Decodes the packet description.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        DESCRIPTION = new String(chars).intern();
    }

    public SftpPacketReaddir(long aId, byte[] aHandle) {
        super(TYPE);
        id     = new SftpUInt(aId);
        // The handle is built from raw bytes, not a String, and getHandle returns those bytes.
        handle = new SftpString(aHandle);
    }

    public SftpPacketReaddir(byte[] buf) {
        super(buf);
        // Parsing starts after the base class's type field, and the id's encoded length locates
        // the handle.
        int pos = type.length();
        id     = new SftpUInt(buf, pos);
        pos    += id.length();
        handle = new SftpString(buf, pos);
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public long getId() {
        return id.getValue();
    }

    public byte[] getHandle() {
        return handle.getBytes();
    }

    protected byte[] getPayload() {
        Vector v = new Vector(2);
        v.add(id);
        // The field order must match the parsing constructor so that encoded packets parse back
        // correctly.
        v.add(handle);
        return SftpPacketBase.encode(v);
    }

    protected int getPayloadLength() {
        // Kept equal to the encoded payload size by summing the same two fields that getPayload
        // adds.
        return id.length() + handle.length();
    }

}
