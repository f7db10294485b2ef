/*
 * Holds the raw bytes of a length-prefixed string; the wire form is a four-byte SftpUInt length
 * followed by those bytes.
 */
package com.elrorio.inet.protocol.types;

import java.nio.charset.StandardCharsets;

/**
 * An SFTP string: a uint32 length, then that many bytes (UTF-8 for text).
 */
public class SftpString extends SftpPacketBase {

    private final byte[] bytes;

    public SftpString(String text) {
        this(text.getBytes(StandardCharsets.UTF_8));
    }

    public SftpString(byte[] bytes) {
        // The array is copied on the way in and on the way out, so callers cannot change the
        // stored bytes.
        this.bytes = bytes.clone();
    }

    public SftpString(byte[] data, int start) {
        // Reads the length at start and the bytes after it: 00 00 00 03 a b c gives abc, with
        // length() 7.
        bytes = new byte[(int) new SftpUInt(data, start).getValue()];
        System.arraycopy(data, start + 4, bytes, 0, bytes.length);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public int length() {
        return 4 + bytes.length;
    }

    public byte[] toByteArray() {
        byte[] data = new byte[length()];
        System.arraycopy(new SftpUInt(bytes.length).toByteArray(), 0, data, 0, 4);
        System.arraycopy(bytes, 0, data, 4, bytes.length);
        return data;
    }

    public String toString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

}
