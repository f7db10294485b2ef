/*
 * Holds one regex-to-response rule used by KeyboardInteractiveRegexClientAuthentication; both
 * fields must be non-null and stay fixed after construction.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.util.NullCheck;

public class KeyboardInteractiveRegexClientAuthentication$Entry {
    /**
     * Tested with String.matches, so it must match the whole prompt, not just part of it.
     */
    public final String regex;
    public final String response;
    private static final String[] labels;

    public KeyboardInteractiveRegexClientAuthentication$Entry(String regex, String response) {
        NullCheck.notNull(regex);
        this.regex = regex;
        NullCheck.notNull(response);
        this.response = response;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Builds labels[0], the regex in single quotes, labels[1], the response in single quotes,
        // then a closing brace.
        return stringBuilder.append(labels[0]).append(this.regex).append('\'').append(labels[1]).append(this.response).append('\'').append('}').toString();
    }

    static {
        // Decodes the obfuscated string constants.
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The packed text is split into chunks; the first is 14 chars long, and each later length
        // is read from the char that follows the previous chunk.
        int chunkLength = 14;
        int index = -1;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 57;
                        break;
                    case 1:
                        mask = 48;
                        break;
                    case 2:
                        mask = 95;
                        break;
                    case 3:
                        mask = 4;
                        break;
                    case 4:
                        mask = 51;
                        break;
                    case 5:
                        mask = 29;
                        break;
                    default:
                        mask = 91;
                        break;
                }
                // XORs each char with 82 combined with one of seven masks picked by its position
                // modulo 7.
                chars[i] = (char) (chars[i] ^ (82 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) >= packedLength) break;
            chunkLength = packed.charAt(index);
        }
        // Two strings, used by toString in order.
        labels = decoded;
    }
}
