/*
 * Parses a handle reply: the request id follows the type byte, and the handle follows as a
 * length-prefixed string that getHandle() exposes as raw bytes.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpString;
import com.elrorio.inet.protocol.types.SftpUInt;

import java.util.Vector;

public class SftpPacketHandle extends SftpPacket {

    public static final int TYPE = 102;

    public static final String DESCRIPTION = "SSH_FXP_HANDLE";

    private final SftpUInt   id;
    private final SftpString handle;

    public SftpPacketHandle(byte[] buf) {
        super(buf);
        int pos = type.length();
        id = new SftpUInt(buf, pos);
        pos += id.length();
        handle = new SftpString(buf, pos);
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Handles are passed on as bytes and are never interpreted as text in this code.
     */
    public byte[] getHandle() {
        return handle.getBytes();
    }

    protected byte[] getPayload() {
        Vector v = new Vector(2);
        v.add(id);
        v.add(handle);
        return SftpPacketBase.encode(v);
    }

    /**
     * Counts both the id and the handle, so SftpPacket can write the correct length prefix.
     */
    protected int getPayloadLength() {
        return id.length() + handle.length();
    }

}
