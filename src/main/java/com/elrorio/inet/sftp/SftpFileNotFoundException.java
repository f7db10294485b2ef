/*
 * An SFTP exception that reports a missing file. The constructor builds its message by placing the
 * filename between two fixed text parts, and it keeps the filename so callers can read it back
 * without parsing the message. The static initializer builds those parts once, when the class
 * loads, so they exist before any constructor runs.
 */
package com.elrorio.inet.sftp;

public class SftpFileNotFoundException extends SftpException {

    private String filename;

    public SftpFileNotFoundException(String filename) {
        // The second stored part goes before the filename and the first part goes after it, so the
        // array order is the reverse of the message order.
        super(new StringBuffer().append(messageParts[1]).append(filename).append(messageParts[0]).toString());
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    // Static array containing encoded strings
    private static final String[] messageParts;

    // Decode strings
    static {
        String[] decodedStrings = new String[2];
        char[] encryptedChars = toChars("");
        int lencryptedChars = encryptedChars.length;
        for (int i = 0; lencryptedChars > i; ++i) {
            // Each char is XORed in place with a key picked by its position, and the same loop
            // restores both parts.
            encryptedChars[i] ^= keyAt(i, encryptedChars[i]);
        }
        decodedStrings[0] = new String(encryptedChars).intern();
        encryptedChars = toChars("");
        lencryptedChars = encryptedChars.length;
        for (int i = 0; lencryptedChars > i; ++i) {
            encryptedChars[i] ^= keyAt(i, encryptedChars[i]);
        }
        decodedStrings[1] = new String(encryptedChars).intern();
        // The array is assigned only after both parts are built, so the final field is set exactly
        // once.
        messageParts = decodedStrings;
    }

    // Converts an encoded string to its characters
    private static char[] toChars(String escapedString) {
        return escapedString.toCharArray();
    }

    // Returns the XOR key for the given position
    private static int keyAt(final int index, final char encryptedChar) {
        int result;
        // The key depends only on the position modulo 5. For example, index 7 gives 7 % 5 = 2,
        // which selects 'k'.
        switch (index % 5) {
            case 0:
                result = '/';
                break;
            case 1:
                result = '\r';
                break;
            case 2:
                result = 'k';
                break;
            case 3:
                result = 'E';
                break;
            default:
                result = '9';
                break;
        }
        return result;
    }
}
