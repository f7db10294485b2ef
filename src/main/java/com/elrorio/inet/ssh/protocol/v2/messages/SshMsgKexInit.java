/*
 * Holds one key-exchange-init message: a random cookie, ten name lists split by kind and
 * direction, and a flag saying whether a guessed key-exchange packet follows. messageFor builds an
 * outgoing message with a fresh cookie and the flag off, while the public constructor takes every
 * value directly. handlerClass names the handler interface and accept hands this message to a
 * handler of that type. toString prints every field next to a label string that the static block
 * decodes once, when the class loads.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.ByteFormat;
import com.elrorio.util.NullCheck;
import com.elrorio.util.message.context.MessageContext;

import java.security.SecureRandom;
import java.util.List;

public class SshMsgKexInit extends Message<SshMsgKexInit$Handler> {

    /**
     * Number of bytes generateCookie produces; the constructor does not check the length of a
     * cookie passed to it.
     */
    public static final int          COOKIE_LENGTH                       = 16;
    /**
     * The array reference is stored as given, so later writes by the caller show through this
     * field.
     */
    public final        byte[]       cookie;
    /**
     * Each list is stored as given after its null check; neither order nor contents is validated.
     */
    public final        List<String> kexAlgorithms;
    public final        List<String> serverHostKeyAlgorithms;
    public final        List<String> encryptionAlgorithmsClientToServer;
    public final        List<String> encryptionAlgorithmsServerToClient;
    public final        List<String> macAlgorithmsClientToServer;
    public final        List<String> macAlgorithmsServerToClient;
    public final        List<String> compressionAlgorithmsClientToServer;
    public final        List<String> compressionAlgorithmsServerToClient;
    public final        List<String> languagesClientToServer;
    public final        List<String> languagesServerToClient;
    /**
     * Passed through unchanged by the constructor; messageFor always sets it to false.
     */
    public final        boolean      firstKexPacketFollows;
    public              byte[]       rawData;
    /**
     * Twelve label strings for toString; each index is tied to one field, so changing their order
     * would mislabel the output.
     */
    private static final String[]    labels;

    static {
        // Sized for exactly twelve runs; any extra run would make the count++ store throw
        // ArrayIndexOutOfBoundsException.
        String[] decoded = new String[12];
        int count = 0;
        String packed = "";
        // Length of the first run in the current part; each later run's length is read from the
        // char that follows the run before it.
        int length = 26;
        int key = 25;
        boolean lastPart = false;
        int pos = -1;
        // two packed parts, each a run of length-prefixed XOR-encoded strings
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int idx = 0; idx < chars.length; idx++) {
                int ord;
                // Picks one of seven fixed values by idx mod 7, so the mask pattern repeats every
                // seven chars within a run.
                switch (idx % 7) {
                    case 0:
                        ord = 60;
                        break;
                    case 1:
                        ord = 84;
                        break;
                    case 2:
                        ord = 4;
                        break;
                    case 3:
                        ord = 96;
                        break;
                    case 4:
                        ord = 45;
                        break;
                    case 5:
                        ord = 125;
                        break;
                    default:
                        ord = 107;
                        break;
                }
                // Example: at idx 8, idx mod 7 is 1, so the char is XORed with key ^ 84.
                chars[idx] = (char) (chars[idx] ^ (key ^ ord));
            }
            // Each run becomes one label, so the labels end up in the order the runs appear across
            // the two parts.
            decoded[count++] = new String(chars).intern();
            // After the addition, pos points just past the run; a char there holds the next run's
            // length, and the next pass's pos++ skips it.
            if ((pos += length) < packed.length()) {
                length = packed.charAt(pos);
            } else if (!lastPart) {
                // The second part starts over with its own first length and key, and pos is reset
                // to -1 for the same reason as at the start.
                packed = "";
                length = 24;
                key = 27;
                lastPart = true;
                pos = -1;
            } else {
                break;
            }
        }
        labels = decoded;
    }

    /**
     * Builds an outgoing message: each list is passed on unchanged, the cookie comes from
     * generateCookie, and firstKexPacketFollows is false.
     */
    public static SshMsgKexInit messageFor(
            List<String> kexAlgorithms,
            List<String> serverHostKeyAlgorithms,
            List<String> encryptionAlgorithmsClientToServer,
            List<String> encryptionAlgorithmsServerToClient,
            List<String> macAlgorithmsClientToServer,
            List<String> macAlgorithmsServerToClient,
            List<String> compressionAlgorithmsClientToServer,
            List<String> compressionAlgorithmsServerToClient,
            List<String> languagesClientToServer,
            List<String> languagesServerToClient) {

        return new SshMsgKexInit(
                generateCookie(),
                kexAlgorithms,
                serverHostKeyAlgorithms,
                encryptionAlgorithmsClientToServer,
                encryptionAlgorithmsServerToClient,
                macAlgorithmsClientToServer,
                macAlgorithmsServerToClient,
                compressionAlgorithmsClientToServer,
                compressionAlgorithmsServerToClient,
                languagesClientToServer,
                languagesServerToClient,
                false);
    }

    /**
     * A new SecureRandom is created on each call and fills COOKIE_LENGTH bytes, so every message
     * gets its own unpredictable 16-byte cookie.
     */
    private static byte[] generateCookie() {
        SecureRandom random = new SecureRandom();
        byte[] result = new byte[COOKIE_LENGTH];
        random.nextBytes(result);
        return result;
    }

    /**
     * Passes the cookie and each list to NullCheck.notNull before storing it; nothing is copied,
     * so the caller's array and lists stay shared with this message.
     */
    public SshMsgKexInit(
            byte[] cookie,
            List<String> kexAlgorithms,
            List<String> serverHostKeyAlgorithms,
            List<String> encryptionAlgorithmsClientToServer,
            List<String> encryptionAlgorithmsServerToClient,
            List<String> macAlgorithmsClientToServer,
            List<String> macAlgorithmsServerToClient,
            List<String> compressionAlgorithmsClientToServer,
            List<String> compressionAlgorithmsServerToClient,
            List<String> languagesClientToServer,
            List<String> languagesServerToClient,
            boolean firstKexPacketFollows) {

        NullCheck.notNull(cookie);
        this.cookie = cookie;

        NullCheck.notNull(kexAlgorithms);
        SshMsgChannelRequest.getTag();
        this.kexAlgorithms = kexAlgorithms;

        NullCheck.notNull(serverHostKeyAlgorithms);
        this.serverHostKeyAlgorithms = serverHostKeyAlgorithms;

        NullCheck.notNull(encryptionAlgorithmsClientToServer);
        this.encryptionAlgorithmsClientToServer = encryptionAlgorithmsClientToServer;

        NullCheck.notNull(encryptionAlgorithmsServerToClient);
        this.encryptionAlgorithmsServerToClient = encryptionAlgorithmsServerToClient;

        NullCheck.notNull(macAlgorithmsClientToServer);
        this.macAlgorithmsClientToServer = macAlgorithmsClientToServer;

        NullCheck.notNull(macAlgorithmsServerToClient);
        this.macAlgorithmsServerToClient = macAlgorithmsServerToClient;

        NullCheck.notNull(compressionAlgorithmsClientToServer);
        this.compressionAlgorithmsClientToServer = compressionAlgorithmsClientToServer;

        NullCheck.notNull(compressionAlgorithmsServerToClient);
        this.compressionAlgorithmsServerToClient = compressionAlgorithmsServerToClient;

        NullCheck.notNull(languagesClientToServer);
        this.languagesClientToServer = languagesClientToServer;

        NullCheck.notNull(languagesServerToClient);
        this.languagesServerToClient = languagesServerToClient;

        this.firstKexPacketFollows = firstKexPacketFollows;
        if (NullCheck.getTag() == null) {
            SshMsgChannelRequest.setTag("");
        }
    }

    /**
     * Names the handler interface that receives this message type.
     */
    @Override
    public Class handlerClass() {
        return SshMsgKexInit$Handler.class;
    }

    /**
     * Calls the handler with this message's concrete type and the caller's context, so the handler
     * needs no cast.
     */
    @Override
    public void accept(SshMsgKexInit$Handler handler, MessageContext<Message> messageContext) {
        handler.handle(this, messageContext);
    }

    /**
     * Builds label plus value pairs in field declaration order, ending with a closing brace. The
     * cookie is shown through ByteFormat.format and each list through its own toString. The labels
     * are picked at indexes 9, 1, 0, 8, 4, 2, 6, 5, 7, 11, 3 and 10.
     */
    @Override
    public String toString() {
        String tag = SshMsgChannelRequest.getTag();
        String result = labels[9] + ByteFormat.format(cookie) +
                labels[1] + kexAlgorithms +
                labels[0] + serverHostKeyAlgorithms +
                labels[8] + encryptionAlgorithmsClientToServer +
                labels[4] + encryptionAlgorithmsServerToClient +
                labels[2] + macAlgorithmsClientToServer +
                labels[6] + macAlgorithmsServerToClient +
                labels[5] + compressionAlgorithmsClientToServer +
                labels[7] + compressionAlgorithmsServerToClient +
                labels[11] + languagesClientToServer +
                labels[3] + languagesServerToClient +
                labels[10] + firstKexPacketFollows +
                '}';
        if (tag != null) {
            NullCheck.setTag("");
        }
        return result;
    }
}
