/*
 * Holds an unsigned 64-bit value as a BigInteger and converts it to and from eight big-endian
 * bytes.
 */
package com.elrorio.inet.protocol.types;

import java.math.BigInteger;

/**
 * An SFTP uint64: eight bytes, most significant first.
 */
public class SftpBigUInt extends SftpPacketBase {

    private final BigInteger value;

    public SftpBigUInt(BigInteger value) {
        this.value = value;
    }

    public SftpBigUInt(byte[] data, int start) {
        byte[] magnitude = new byte[8];
        System.arraycopy(data, start, magnitude, 0, magnitude.length);
        // Signum 1 reads the bytes as unsigned, so eight ff bytes give 18446744073709551615 rather
        // than -1.
        this.value = new BigInteger(1, magnitude);
    }

    public BigInteger getValue() {
        return value;
    }

    public int length() {
        return 8;
    }

    public byte[] toByteArray() {
        byte[] bytes = new byte[8];
        byte[] magnitude = value.toByteArray();
        int count = Math.min(magnitude.length, bytes.length);
        // BigInteger may add a leading sign byte; only the last eight bytes are copied,
        // right-aligned and zero-padded, so 256 becomes 00 00 00 00 00 00 01 00.
        System.arraycopy(magnitude, magnitude.length - count, bytes, bytes.length - count, count);
        return bytes;
    }

}
