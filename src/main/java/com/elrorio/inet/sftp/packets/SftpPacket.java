/*
 * Base of every packet: subclasses supply the type and their payload, and toByteArray() frames
 * them with a length prefix that counts the type plus the payload but not the prefix itself.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpByte;
import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpUInt;

import java.io.ByteArrayOutputStream;

/**
 * An SFTP packet: a uint32 length, the type byte, then the payload.
 */
public abstract class SftpPacket extends SftpPacketBase {

    protected final SftpByte type;

    protected SftpPacket(int type) {
        this.type = new SftpByte(type);
    }

    /**
     * @param body the packet without its length, starting at the type byte
     */
    protected SftpPacket(byte[] body) {
        // Only the type is taken here; subclasses parse their own fields starting right after it,
        // at offset type.length().
        this.type = new SftpByte(body[0]);
    }

    public int getType() {
        return type.getValue();
    }

    public abstract String getDescription();

    protected abstract byte[] getPayload();

    protected abstract int getPayloadLength();

    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // getPayloadLength() must match the bytes getPayload() returns, or the prefix disagrees
        // with what follows; a 1-byte type with a 4-byte payload gives a prefix of 5.
        bytes.writeBytes(new SftpUInt(type.length() + getPayloadLength()).toByteArray());
        bytes.writeBytes(type.toByteArray());
        bytes.writeBytes(getPayload());
        return bytes.toByteArray();
    }

}
