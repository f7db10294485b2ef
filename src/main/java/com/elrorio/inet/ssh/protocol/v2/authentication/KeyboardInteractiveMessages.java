/*
 * Supplies the message codecs a keyboard-interactive client needs: the user-auth request codec for
 * the none and keyboard-interactive methods, plus the info request and info response codecs. The
 * tables are built once in the static block, and defaultMessages places
 * AuthenticationMessages.ENTRIES ahead of them. An instance only holds an entry array and installs
 * it into a MessageCodec through update.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec$Entry;
import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec$Factory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthInfoRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthInfoResponseCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestCodec$Entry;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestKeyboardInteractiveCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestNoneCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthInfoRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthInfoResponse;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestKeyboardInteractive;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNone;
import com.elrorio.util.ArrayCollections;
import com.elrorio.util.NullCheck;

import java.util.Collection;

public class KeyboardInteractiveMessages
implements MessageCodec$Factory {
    /**
     * Message classes that the user-auth request entry, message 50, maps to its codec.
     */
    public static final Class[] REQUEST_TYPES;
    /**
     * Pairs each method-name string from the static block with its codec and message class: the
     * first name goes with the none request, the second with the keyboard-interactive request.
     */
    public static final SshMsgUserAuthRequestCodec$Entry[] METHOD_ENTRIES;
    /**
     * Keyed by the SSH message numbers for user-auth request (50), info request (60) and info
     * response (61).
     */
    public static final MessageCodec$Entry[] ENTRIES;
    /**
     * Stored as given, not copied, so later changes to the caller's array show through.
     */
    private final MessageCodec$Entry[] entries;

    public static KeyboardInteractiveMessages defaultMessages() {
        // The shared authentication entries come first, followed by this class's three entries,
        // all flattened into one array.
        Collection entries = ArrayCollections.flatten(new MessageCodec$Entry[][]{AuthenticationMessages.ENTRIES, ENTRIES});
        return new KeyboardInteractiveMessages((MessageCodec$Entry[]) entries.toArray(new MessageCodec$Entry[entries.size()]));
    }

    public KeyboardInteractiveMessages(MessageCodec$Entry ... entries) {
        NullCheck.notNull(entries);
        this.entries = entries;
    }

    @Override
    public MessageCodec update(MessageCodec codec) {
        // Passes the whole array to codec.set and returns whatever that call returns.
        return codec.set(this.entries);
    }

    static {
        // Decodes the obfuscated string constants.
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The packed text holds chunks, each followed by one char giving the next chunk's length;
        // only the first length, 4, is fixed here.
        int chunkLength = 4;
        int index = -1;
        while (true) {
            // Skips the length char that ended the previous chunk; on the first pass it moves
            // index from -1 to 0.
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 117;
                        break;
                    case 1:
                        mask = 109;
                        break;
                    case 2:
                        mask = 65;
                        break;
                    case 3:
                        mask = 83;
                        break;
                    case 4:
                        mask = 10;
                        break;
                    case 5:
                        mask = 60;
                        break;
                    default:
                        mask = 28;
                        break;
                }
                // Each char is XORed with 45 combined with one of seven masks chosen by its
                // position modulo 7.
                chars[i] = (char) (chars[i] ^ (45 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // Stops once the next index reaches or passes the packed length; otherwise the char at
            // that index is read as the next chunk's length.
            if ((index += chunkLength) >= packedLength) break;
            chunkLength = packed.charAt(index);
        }
        REQUEST_TYPES = new Class[]{SshMsgUserAuthRequestNone.class, SshMsgUserAuthRequestKeyboardInteractive.class};
        METHOD_ENTRIES = new SshMsgUserAuthRequestCodec$Entry[]{
                new SshMsgUserAuthRequestCodec$Entry(decoded[0], new SshMsgUserAuthRequestNoneCodec(), SshMsgUserAuthRequestNone.class),
                new SshMsgUserAuthRequestCodec$Entry(decoded[1], new SshMsgUserAuthRequestKeyboardInteractiveCodec(), SshMsgUserAuthRequestKeyboardInteractive.class)};
        ENTRIES = new MessageCodec$Entry[]{
                new MessageCodec$Entry(50, new SshMsgUserAuthRequestCodec(METHOD_ENTRIES), REQUEST_TYPES),
                new MessageCodec$Entry(60, new SshMsgUserAuthInfoRequestCodec(), SshMsgUserAuthInfoRequest.class),
                new MessageCodec$Entry(61, new SshMsgUserAuthInfoResponseCodec(), SshMsgUserAuthInfoResponse.class)};
    }
}
