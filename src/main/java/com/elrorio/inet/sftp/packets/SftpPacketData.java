/*
 * Parses a data reply: after the type byte comes the request id, then the data as one
 * length-prefixed string whose bytes getData() returns.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpString;
import com.elrorio.inet.protocol.types.SftpUInt;

import java.util.Vector;

public class SftpPacketData extends SftpPacket {

    public static final int TYPE = 103;

    public static final String DESCRIPTION = "SSH_FXP_DATA";

    private final SftpUInt   id;
    private final SftpString data;

    public SftpPacketData(byte[] buf) {
        super(buf);
        int pos = type.length();
        id = new SftpUInt(buf, pos);
        pos += id.length();
        // The data begins right after the id, at offset type.length() + id.length().
        data = new SftpString(buf, pos);
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public byte[] getData() {
        return data.getBytes();
    }

    /**
     * Encodes the fields back in the same order they were parsed.
     */
    protected byte[] getPayload() {
        Vector v = new Vector(2);
        v.add(id);
        v.add(data);
        return SftpPacketBase.encode(v);
    }

    protected int getPayloadLength() {
        return id.length() + data.length();
    }

}
