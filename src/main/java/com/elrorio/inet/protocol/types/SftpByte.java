/*
 * Holds one unsigned byte value from 0 to 255.
 */
package com.elrorio.inet.protocol.types;

/**
 * An SFTP byte.
 */
public class SftpByte extends SftpPacketBase {

    private final int value;

    public SftpByte(int value) {
        // Masking maps -1 to 255 and 256 to 0.
        this.value = value & 0xff;
    }

    public int getValue() {
        return value;
    }

    public int length() {
        return 1;
    }

    public byte[] toByteArray() {
        return new byte[]{(byte) value};
    }

}
