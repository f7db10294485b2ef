/*
 * Pairs an SSH public-key format identifier and a JCA key algorithm name with the Codec that
 * handles that key's body, and holds a process-wide check flag. PublicKeyCodec files entries by
 * identifier for reading and by algorithm for writing. JceRsaSigner, PublicKeyCodec and
 * RsaPublicKeyCodec read the flag on each call, so flipping it changes their behaviour immediately
 * for every instance.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.messages.KeyType;
import com.elrorio.util.NullCheck;
import com.elrorio.util.codec.Codec;

import java.security.PublicKey;

public class PublicKeyCodec$Entry {

    /**
     * Static and set to false during class initialization, so checks stay on until
     * setCheckDisabled(true) is called.
     */
    private static boolean checkDisabled;
    private static final String[] strings;

    // Resets the flag and decodes the class's string table.
    static {
        String[] decoded = new String[3];
        int index = 0;
        setCheckDisabled(false);
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0019';
        int key = 73;
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 35;
                        break;
                    case 1:
                        mask = 41;
                        break;
                    case 2:
                        mask = 63;
                        break;
                    case 3:
                        mask = 49;
                        break;
                    case 4:
                        mask = 124;
                        break;
                    case 5:
                        mask = 87;
                        break;
                    default:
                        mask = 37;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            if ((offset += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(offset);
        }
        strings = decoded;
    }


    /**
     * Read-side lookup key: PublicKeyCodec matches it exactly against the identifier string read
     * from the stream.
     */
    public final String formatIdentifier;
    /**
     * Must be upper case to be found when writing, because PublicKeyCodec looks it up using the
     * key's algorithm name upper-cased under Locale.ENGLISH.
     */
    public final String keyAlgorithm;
    public final Codec<PublicKey> codec;


    public PublicKeyCodec$Entry(String formatIdentifier, String keyAlgorithm, Codec<PublicKey> codec) {
        NullCheck.checkNotNull(formatIdentifier);
        this.formatIdentifier = formatIdentifier;
        NullCheck.checkNotNull(keyAlgorithm);
        this.keyAlgorithm = keyAlgorithm;
        NullCheck.checkNotNull(codec);
        this.codec = codec;
    }

    public PublicKeyCodec$Entry(KeyType keyType, Codec<PublicKey> codec) {
        this(keyType.name, keyType.algorithm, codec);
    }


    @Override
    public String toString() {
        // Renders both names in quotes, followed by the codec's own toString, with labels taken
        // from the string table.
        return
            new StringBuilder()
                    .append(strings[0])
                    .append(formatIdentifier)
                    .append('\'')
                    .append(strings[1])
                    .append(keyAlgorithm)
                    .append('\'')
                    .append(strings[2])
                    .append(codec)
                    .append('}')
                    .toString();
    }


    public static void setCheckDisabled(boolean checkDisabled) {
        PublicKeyCodec$Entry.checkDisabled = checkDisabled;
    }

    public static boolean getCheckDisabled() {
        return checkDisabled;
    }

    public static boolean isCheckEnabled() {
        return !getCheckDisabled();
    }

}
