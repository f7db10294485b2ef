/*
 * An SFTP exception for refused access. Its message is a fixed prefix followed by the resource
 * name, and the name is also kept separately for getResource. The prefix is decoded once in the
 * static initializer when the class loads.
 */
package com.elrorio.inet.sftp;

public class SftpPermissionDeniedException extends SftpException {

    private String resource;

    public SftpPermissionDeniedException(String resource) {
        // If resource is null, StringBuffer appends the text "null" instead of failing.
        super(new StringBuffer().append(messagePrefix).append(resource).toString());
        this.resource = resource;
    }

    public String getResource() {
        return resource;
    }

    // Private static final variable containing an encoded string
    private static final String messagePrefix;

    // Decode string
    static {
        char[] encryptedChars = toChars("");
        int lencryptedChars = encryptedChars.length;
        for (int q = 0; lencryptedChars > q; ++q) {
            // Each char is XORed in place with a key chosen by its position, which restores the
            // prefix text before it is interned.
            encryptedChars[q] ^= keyAt(q, encryptedChars[q]);
        }
        messagePrefix = new String(encryptedChars).intern();
    }

    // Converts an encoded string to its characters
    private static char[] toChars(String escapedString) {
        return escapedString.toCharArray();
    }

    // Returns the XOR key for the given position
    private static int keyAt(final int index, final char encryptedChar) {
        int result;
        // The keys repeat every five positions, so positions 0 and 5 both use 'L'.
        switch (index % 5) {
            case 0:
                result = 'L';
                break;
            case 1:
                result = ']';
                break;
            case 2:
                result = '\u0010';
                break;
            case 3:
                result = '\\';
                break;
            default:
                result = 'D';
                break;
        }
        return result;
    }
}
