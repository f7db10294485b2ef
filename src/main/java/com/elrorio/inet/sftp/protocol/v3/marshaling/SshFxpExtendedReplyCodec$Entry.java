/*
 * Pairs a TypeCodec with the message class it encodes, so that SshFxpExtendedReplyCodec can key
 * its lookup map by that class and reach the right codec. Both parts are set once in the
 * constructor and exposed as public final fields. toString joins them with two strings from a
 * table that the static initializer builds once per class load.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.util.NullCheck;

public class SshFxpExtendedReplyCodec$Entry {

    public final SshFxpExtendedReplyCodec$TypeCodec codec;
    /**
     * SshFxpExtendedReplyCodec.set stores the entry under this key. Lookups there compare it with
     * a message's exact runtime class, so a subclass of this class does not match.
     */
    public final Class messageClass;
    private static final String[] STRINGS;

    // Decodes the packed string table used by toString.
    static {
        String[] decoded = new String[2];
        int index = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0011';
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 3;
                        break;
                    case 1:
                        key = 83;
                        break;
                    case 2:
                        key = 118;
                        break;
                    case 3:
                        key = 98;
                        break;
                    case 4:
                        key = 125;
                        break;
                    case 5:
                        key = 37;
                        break;
                    default:
                        key = 35;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (6 ^ key));
            }
            decoded[index++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            break;
        }
        STRINGS = decoded;
    }

    /**
     * Each argument is passed to NullCheck.checkNotNull before its field is assigned, the codec
     * first and then the class.
     */
    public SshFxpExtendedReplyCodec$Entry(SshFxpExtendedReplyCodec$TypeCodec codec, Class messageClass) {
        NullCheck.checkNotNull(codec);
        this.codec = codec;
        NullCheck.checkNotNull(messageClass);
        this.messageClass = messageClass;
    }

    @Override
    public String toString() {
        // Puts table entry 1 before the codec and table entry 0 between the codec and the class,
        // then closes the text with a brace.
        return STRINGS[1] + codec + STRINGS[0] + messageClass + '}';
    }
}
