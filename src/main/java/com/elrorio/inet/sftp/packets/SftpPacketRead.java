/*
 * Models a read request packet holding a request id, a byte handle, a file offset and a length,
 * and converts it between fields and bytes. The building constructor wraps each value in its wire
 * type. The parsing constructor reads the four fields in sequence, using each field's encoded
 * length to find the next. getPayload and getPayloadLength both use that same order.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpBigUInt;
import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpString;
import com.elrorio.inet.protocol.types.SftpUInt;

import java.math.BigInteger;
import java.util.Vector;

public class SftpPacketRead extends SftpPacket {

    public static final int TYPE = 5;

    public static final String DESCRIPTION;

    private final SftpUInt    id;
    private final SftpString  handle;
    /**
     * Kept as an unsigned big integer and exposed as a BigInteger, so offsets beyond the long
     * range can be carried.
     */
    private final SftpBigUInt offset;
    private final SftpUInt    len;

    // Decodes the packet description.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        DESCRIPTION = new String(chars).intern();
    }

    public SftpPacketRead(long id, byte[] handle, BigInteger offset, int len) {
        super(TYPE);
        this.id     = new SftpUInt(id);
        // The handle is wrapped from raw bytes rather than text, and getHandle returns it as
        // bytes.
        this.handle = new SftpString(handle);
        this.offset = new SftpBigUInt(offset);
        this.len    = new SftpUInt(len);
    }

    public SftpPacketRead(byte[] buf) {
        super(buf);
        // Parsing begins right after the base class's type field. Each field's length advances
        // pos, so the read order must match getPayload.
        int pos = type.length();
        id = new SftpUInt(buf, pos);
        pos += id.length();
        handle = new SftpString(buf, pos);
        pos += handle.length();
        offset = new SftpBigUInt(buf, pos);
        pos += offset.length();
        // The length is the final field, so pos is not advanced after it.
        len = new SftpUInt(buf, pos);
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

    public BigInteger getOffset() {
        return offset.getValue();
    }

    public int getLen() {
        // Narrows the stored unsigned value to int, matching the int taken by the building
        // constructor.
        return (int)len.getValue();
    }

    protected byte[] getPayload() {
        Vector v = new Vector(4);
        v.add(id);
        v.add(handle);
        v.add(offset);
        v.add(len);
        return SftpPacketBase.encode(v);
    }

    protected int getPayloadLength() {
        // Must equal the length of the encoded payload, so it sums the same four fields.
        return id.length() + handle.length() + offset.length() + len.length();
    }

}
