/*
 * Pairs an algorithm name with the Signer that handles it, forming one entry for ComponentSigner,
 * which reads both public final fields directly and keys its map on the upper-cased name.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.util.NullCheck;

public class ComponentSigner$Entry {
    public final String algorithm;
    public final Signer signer;
    private static final String[] strings;

    // Decodes the string constants of this class.
    static {
        int[] key = {5, 12, 58, 126, 24, 31, 48};
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = '\u0012';
        int index = -1;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (118 ^ key[j % 7]));
            }
            decoded[count++] = new String(chars).intern();
            index += chunkLength;
            if (index >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(index);
        }
        strings = decoded;
    }

    /**
     * Each value is handed to NullCheck.checkNotNull before its field is set, so algorithm is
     * checked and stored before signer is checked.
     */
    public ComponentSigner$Entry(String algorithm, Signer signer) {
        NullCheck.checkNotNull(algorithm);
        this.algorithm = algorithm;
        NullCheck.checkNotNull(signer);
        this.signer = signer;
    }

    @Override
    public String toString() {
        return strings[0] + algorithm + '\'' +
                strings[1] + signer +
                '}';
    }

}
