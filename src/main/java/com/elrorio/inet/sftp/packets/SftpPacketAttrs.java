/*
 * Parses an attributes reply: the request id follows the type byte, and the attribute block starts
 * where the id ends.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpUInt;

import java.util.Vector;

public class SftpPacketAttrs extends SftpPacket {

    public static final int TYPE = 105;

    public static final String DESCRIPTION = "SSH_FXP_ATTRS";

    private final SftpUInt  id;
    private final SftpATTRS attrs;

    public SftpPacketAttrs(byte[] buf) {
        super(buf);
        int pos = type.length();
        id = new SftpUInt(buf, pos);
        pos += id.length();
        // SftpATTRS finds its own end from its flags, so no length is passed.
        attrs = new SftpATTRS(buf, pos);
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public SftpATTRS getAttrs() {
        return attrs;
    }

    /**
     * Re-encodes id and attrs in wire order; the parsed attribute fields are written back as they
     * were read.
     */
    protected byte[] getPayload() {
        Vector v = new Vector(2);
        v.add(id);
        v.add(attrs);
        return SftpPacketBase.encode(v);
    }

    protected int getPayloadLength() {
        return id.length() + attrs.length();
    }

}
