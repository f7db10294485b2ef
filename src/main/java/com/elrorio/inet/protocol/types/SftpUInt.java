/*
 * Keeps an unsigned 32-bit value in a long and converts it to and from four big-endian bytes.
 */
package com.elrorio.inet.protocol.types;

/**
 * An SFTP uint32: four bytes, most significant first.
 */
public class SftpUInt extends SftpPacketBase {

    private final long value;

    public SftpUInt(long value) {
        // Masking keeps only the low 32 bits, so -1 becomes 4294967295.
        this.value = value & 0xffffffffL;
    }

    public SftpUInt(byte[] data, int start) {
        long read = 0;
        for (int i = 0; i < 4; i++) {
            // Bytes 00 00 01 02 give 258.
            read = (read << 8) | (data[start + i] & 0xff);
        }
        this.value = read;
    }

    public long getValue() {
        return value;
    }

    public int length() {
        return 4;
    }

    public byte[] toByteArray() {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

}
