/*
 * Builds a close request that carries the request id, followed by the handle bytes written as a
 * length-prefixed string.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpString;
import com.elrorio.inet.protocol.types.SftpUInt;

import java.util.Vector;

public class SftpPacketClose extends SftpPacket {

    public static final int TYPE = 4;

    public static final String DESCRIPTION = "SSH_FXP_CLOSE";

    private final SftpUInt   id;
    private final SftpString handle;

    /**
     * Only the encoding side exists; there is no constructor from bytes, so this packet is only
     * ever built to be sent.
     */
    public SftpPacketClose(long id, byte[] handle) {
        super(TYPE);
        this.id     = new SftpUInt(id);
        this.handle = new SftpString(handle);
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    protected byte[] getPayload() {
        Vector v = new Vector(2);
        v.add(id);
        v.add(handle);
        return SftpPacketBase.encode(v);
    }

    /**
     * Must equal the length of getPayload()'s output, since SftpPacket writes this value into the
     * length prefix.
     */
    protected int getPayloadLength() {
        return id.length() + handle.length();
    }

}
