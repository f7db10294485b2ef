/*
 * Holds the five presence flags of an SFTP v3 attribute block, one per optional attribute group.
 * flagsFor derives them from a FileAttributes instance, and toString renders them with label text
 * kept in STRINGS, which a static initializer fills once when the class loads.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

public class FileAttributeFlags {

    public final boolean sizeAttributePresent;
    public final boolean userIdGroupIdAttributesPresent;
    public final boolean permissionsAttributePresent;
    public final boolean accessModificationTimeAttributesPresent;
    public final boolean extendedAttributesPresent;

    private static final String[] STRINGS;

    // Decodes the string table from two length-prefixed encoded sources.
    static {
        String[] strings = new String[5];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        int chunkLength = '*';
        int key = 8;
        boolean second = false;
        int position = 0;
        while (true) {
            // Each pass decodes one chunk: the first chunk's length comes from the initial
            // chunkLength, and each later length is the single char just before its chunk, which
            // position then skips.
            strings[count++] = decode(encoded.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position < length) {
                chunkLength = encoded.charAt(position);
                position++;
                continue;
            }
            if (second) {
                break;
            }
            // When the first source runs out, the loop switches once to the second source with its
            // own starting length and key; the second exhaustion ends the loop, so the two sources
            // together may yield at most five chunks or the array index overflows.
            second = true;
            encoded = "";
            length = encoded.length();
            chunkLength = '!';
            key = 15;
            position = 0;
        }
        STRINGS = strings;
    }

    /**
     * Each char is XORed with key XORed with a mask that cycles through seven fixed values by
     * index modulo 7; interning lets equal labels share one instance.
     */
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 72;
                    break;
                case 1:
                    mask = 44;
                    break;
                case 2:
                    mask = 53;
                    break;
                case 3:
                    mask = 111;
                    break;
                case 4:
                    mask = 41;
                    break;
                case 5:
                    mask = 20;
                    break;
                default:
                    mask = 29;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    public static FileAttributeFlags flagsFor(FileAttributes attrs) {
        // userId and groupId share one flag, as do the two times, so either field being non-null
        // sets it; for example, userId 1000 with groupId null still yields true. Extended
        // attributes count as present only when the map is non-empty.
        return new FileAttributeFlags(
            attrs.size != null,
            attrs.userId != null || attrs.groupId != null,
            attrs.permissions != null,
            attrs.accessTime != null || attrs.modificationTime != null,
            !attrs.extendedData.isEmpty()
        );
    }

    public FileAttributeFlags(boolean sizeAttributePresent, boolean userIdGroupIdAttributesPresent, boolean permissionsAttributePresent, boolean accessModificationTimeAttributesPresent, boolean extendedAttributesPresent) {
        this.sizeAttributePresent = sizeAttributePresent;
        this.userIdGroupIdAttributesPresent = userIdGroupIdAttributesPresent;
        this.permissionsAttributePresent = permissionsAttributePresent;
        this.accessModificationTimeAttributesPresent = accessModificationTimeAttributesPresent;
        this.extendedAttributesPresent = extendedAttributesPresent;
    }

    @Override
    public String toString() {
        // Labels come from STRINGS in the order 0, 3, 4, 2, 1, so table position differs from
        // field order.
        return "" +
            STRINGS[0] + sizeAttributePresent +
            STRINGS[3] + userIdGroupIdAttributesPresent +
            STRINGS[4] + permissionsAttributePresent +
            STRINGS[2] + accessModificationTimeAttributesPresent +
            STRINGS[1] + extendedAttributesPresent +
            '}';
    }

}
