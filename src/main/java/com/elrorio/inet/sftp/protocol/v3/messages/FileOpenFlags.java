/*
 * Holds the six boolean open modes of an SFTP v3 open request as immutable fields, with a toString
 * that labels each one using text kept in STRINGS, which the static initializer fills once when
 * the class loads.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

public class FileOpenFlags {

    public final boolean read;
    public final boolean write;
    public final boolean append;
    public final boolean create;
    public final boolean truncate;
    public final boolean exclusively;

    private static final String[] STRINGS;

    // Decodes the string table from two length-prefixed encoded sources.
    static {
        String[] strings = new String[6];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        // Both sources start with a chunk length of 9, and the array holds six labels, matching
        // the six flags toString prints.
        int chunkLength = '\t';
        int key = 93;
        boolean second = false;
        int position = 0;
        while (true) {
            strings[count++] = decode(encoded.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position < length) {
                // Later chunk lengths are read from the encoded text itself, one char before each
                // chunk.
                chunkLength = encoded.charAt(position);
                position++;
                continue;
            }
            if (second) {
                break;
            }
            second = true;
            encoded = "";
            length = encoded.length();
            chunkLength = '\t';
            key = 71;
            position = 0;
        }
        STRINGS = strings;
    }

    /**
     * Reverses the encoding by XORing each char with key ^ mask, where mask cycles through seven
     * values by index modulo 7; the result is interned.
     */
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 2;
                    break;
                case 1:
                    mask = 40;
                    break;
                case 2:
                    mask = 51;
                    break;
                case 3:
                    mask = 85;
                    break;
                case 4:
                    mask = 44;
                    break;
                case 5:
                    mask = 30;
                    break;
                default:
                    mask = 39;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    public FileOpenFlags(boolean read, boolean write, boolean append, boolean create, boolean truncate, boolean exclusively) {
        this.read = read;
        this.write = write;
        this.append = append;
        this.create = create;
        this.truncate = truncate;
        this.exclusively = exclusively;
    }

    @Override
    public String toString() {
        // Labels are picked from STRINGS out of index order, so array positions do not follow
        // field order; changing the static data means keeping this mapping in step.
        return "" +
            STRINGS[1] + read +
            STRINGS[2] + write +
            STRINGS[0] + append +
            STRINGS[4] + create +
            STRINGS[5] + truncate +
            STRINGS[3] + exclusively +
            '}';
    }

}
