/*
 * Reads framed replies from a stream and turns each into a packet object chosen by its type byte.
 * The negotiated version is fixed at creation and only decides which class parses status replies.
 * Each call consumes exactly one packet, length prefix and body, so calls must follow the stream's
 * order.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpUInt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the packets that an SFTP server sends.
 */
public class SftpPacketFactory {

    private final int version;

    private SftpPacketFactory(int version) {
        this.version = version;
    }

    /**
     * @param version the protocol version agreed with the server
     */
    public static SftpPacketFactory getInstance(int version) {
        return new SftpPacketFactory(version);
    }

    /**
     * Reads one packet.
     *
     * @throws IOException if the stream ends or the packet type is not a reply
     */
    public SftpPacket getPacket(InputStream is) throws IOException {
        // readFully blocks until all the bytes arrive, and throws EOFException if the stream ends
        // first.
        DataInputStream input = new DataInputStream(is);
        byte[] length = new byte[4];
        input.readFully(length);
        // The body length comes from the 4-byte prefix, which counts the type byte and the
        // payload.
        byte[] body = new byte[(int) new SftpUInt(length, 0).getValue()];
        input.readFully(body);
        // Masking turns the signed byte into the range 0 to 255, so a byte of -56 becomes 200 and
        // can match a positive type constant.
        int type = body[0] & 0xff;
        switch (type) {
            case SftpPacketVersion.TYPE:
                return new SftpPacketVersion(body);
            case SftpPacketStatus2.TYPE:
                // Below version 3, status replies go to SftpPacketStatus2; otherwise they go to
                // SftpPacketStatus3.
                return version < 3 ? new SftpPacketStatus2(body) : new SftpPacketStatus3(body);
            case SftpPacketHandle.TYPE:
                return new SftpPacketHandle(body);
            case SftpPacketData.TYPE:
                return new SftpPacketData(body);
            case SftpPacketName.TYPE:
                return new SftpPacketName(body);
            case SftpPacketAttrs.TYPE:
                return new SftpPacketAttrs(body);
            default:
                // Any type not listed, including request types, ends the read with an IOException
                // after the whole packet has already been consumed.
                throw new IOException("Unexpected packet type " + type);
        }
    }

}
