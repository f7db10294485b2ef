/*
 * Models an open-file request packet carrying a request id, a filename, access flags and an
 * attribute block, and converts it between fields and bytes. The building constructor passes the
 * flags to SftpAccessFlag.assertValid and fills in a fixed attribute block. The parsing
 * constructor reads the four fields in wire order, and getPayload and getPayloadLength serialize
 * them in that same order.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpString;
import com.elrorio.inet.protocol.types.SftpUInt;

import java.util.Hashtable;
import java.util.Vector;

public class SftpPacketOpen extends SftpPacket {

    public static final int TYPE = 3;

    public static final String DESCRIPTION;

    private final SftpUInt     id;
    private final SftpString   filename;
    private final SftpUInt     flags;
    private final SftpATTRS    attrs;

    // Decodes the packet description.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        DESCRIPTION = new String(chars).intern();
    }

    public SftpPacketOpen(long id, String filename, int flags) {
        super(TYPE);
        // Runs before any field is set, so if it throws, no packet is created with those flags.
        SftpAccessFlag.assertValid(flags);
        this.id       = new SftpUInt(id);
        this.filename = new SftpString(filename);
        this.flags    = new SftpUInt(flags);
        // Callers cannot supply attributes through this constructor. Every packet built here
        // carries -1 in each numeric slot and an empty Hashtable.
        this.attrs    = new SftpATTRS(-1L, -1, -1, -1, -1, -1, new Hashtable());
    }

    public SftpPacketOpen(byte[] buf) {
        super(buf);
        // Offsets chain on from the end of the base class's type field. Each field's encoded
        // length gives the start of the next, so this read order must match getPayload.
        int pos = type.length();
        id = new SftpUInt(buf, pos);
        pos += id.length();
        filename = new SftpString(buf, pos);
        pos += filename.length();
        flags = new SftpUInt(buf, pos);
        pos += flags.length();
        // The attribute block is the last field, so pos is not advanced past it.
        attrs = new SftpATTRS(buf, pos);
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public long getId() {
        return id.getValue();
    }

    public String getFilename() {
        return filename.toString();
    }

    public int getFlags() {
        // Narrows the unsigned value to int, matching the int flags taken by the building
        // constructor.
        return (int)flags.getValue();
    }

    public SftpATTRS getAttrs() {
        return attrs;
    }

    protected byte[] getPayload() {
        Vector v = new Vector(4);
        v.add(id);
        v.add(filename);
        v.add(flags);
        v.add(attrs);
        return SftpPacketBase.encode(v);
    }

    protected int getPayloadLength() {
        // Has to stay equal to the length of the encoded payload, so it sums the same four fields
        // that getPayload adds.
        return id.length() + filename.length() + flags.length() + attrs.length();
    }

}
