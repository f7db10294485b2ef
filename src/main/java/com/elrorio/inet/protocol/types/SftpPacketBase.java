/*
 * Base of the wire values: each value gives its bytes, and encode joins a list of them into one
 * packet body.
 */
package com.elrorio.inet.protocol.types;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * A value of the SFTP wire format.
 */
public abstract class SftpPacketBase {

    public static boolean flag;

    /**
     * @return the value in its wire format
     */
    public abstract byte[] toByteArray();

    /**
     * @return the number of bytes of the wire format
     */
    public int length() {
        // Builds the bytes only to count them; the fixed-size subclasses override this.
        return toByteArray().length;
    }

    /**
     * @param values the {@code SftpPacketBase} values to join
     * @return the wire formats of {@code values}, one after another
     */
    public static byte[] encode(Vector values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < values.size(); i++) {
            // Every element must be an SftpPacketBase; an empty Vector gives an empty array.
            bytes.writeBytes(((SftpPacketBase) values.elementAt(i)).toByteArray());
        }
        return bytes.toByteArray();
    }

}
