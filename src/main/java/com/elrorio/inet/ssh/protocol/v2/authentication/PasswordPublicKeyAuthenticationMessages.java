/*
 * Builds codec entries for SSH user-authentication messages that cover the none, password,
 * public-key and keyboard-interactive methods. publicKeyEntries maps message number 50 to a
 * request codec that picks a per-method codec by the method name taken from methodNames. init sets
 * that entry on a codec and then adds the common AuthenticationMessages entries, while
 * defaultMessages packs the common entries and the public-key entries into a factory that applies
 * them later through update. Three separate helpers each map number 60 to a different message
 * type: password change request, public-key OK, or info request (the last one together with 61 for
 * info response).
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthInfoRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthInfoResponseCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthPasswdChangeReqCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthPkOkCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestKeyboardInteractiveCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestNoneCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestPasswordCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestPublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeys;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.SignatureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signatures;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthInfoRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthInfoResponse;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthPasswdChangeReq;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthPkOk;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestKeyboardInteractive;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNewPassword;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNone;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPassword;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPublicKey;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPublicKeySignature;
import com.elrorio.util.CollectionUtil;
import com.elrorio.util.NullCheck;

import java.util.Collection;

public class PasswordPublicKeyAuthenticationMessages implements MessageCodec.Factory {

    /**
     * Holds the union of the request classes that the method entries in publicKeyRequestEntries
     * handle, so that the message-50 entry accepts all six types.
     */
    public static final Class[] REQUEST_TYPES = new Class[]{SshMsgUserAuthRequestNone.class, SshMsgUserAuthRequestPassword.class, SshMsgUserAuthRequestNewPassword.class, SshMsgUserAuthRequestPublicKey.class, SshMsgUserAuthRequestPublicKeySignature.class, SshMsgUserAuthRequestKeyboardInteractive.class};
    /**
     * Four method names. publicKeyRequestEntries uses index 0 for public key, 1 for none, 2 for
     * password and 3 for keyboard-interactive.
     */
    private static final String[] methodNames = decodeStrings();

    private final MessageCodec.Entry[] codecEntries;

    private static String[] decodeStrings() {
        String[] strings = new String[4];
        // The two packed groups use different keys (100 and 82) but fill the same array; the
        // second call starts at the count that the first one returns.
        int count = decodePart("", '\t', 100, strings, 0);
        decodePart("", '\b', 82, strings, count);
        return strings;
    }

    // Splits the packed text into length-prefixed parts and unmasks each part with the key
    private static int decodePart(String packed, char firstLength, int key, String[] out, int count) {
        int length = packed.length();
        char partLength = firstLength;
        int index = -1;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + partLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 35;
                        break;
                    case 1:
                        mask = 55;
                        break;
                    case 2:
                        mask = 37;
                        break;
                    case 3:
                        mask = 72;
                        break;
                    case 4:
                        mask = 121;
                        break;
                    case 5:
                        mask = 14;
                        break;
                    default:
                        mask = 51;
                        break;
                }
                // Each character is XORed with the group key combined with a mask that cycles
                // every seven positions.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            // If there are more parts than free slots in out, this throws
            // ArrayIndexOutOfBoundsException.
            out[count++] = new String(chars).intern();
            if ((index += partLength) < length) {
                partLength = packed.charAt(index);
            } else {
                // Returns the next free slot so the caller can append another group.
                return count;
            }
        }
    }

    public static MessageCodec init(MessageCodec codec) {
        // The message-50 entry is set before the common entries are added, and the codec that
        // AuthenticationMessages.init returns is passed back.
        return AuthenticationMessages.init(codec.set(publicKeyEntries()));
    }

    public static PasswordPublicKeyAuthenticationMessages defaultMessages() {
        // Puts the common entries first and the message-50 entry after them in one array for the
        // factory.
        Collection entries = CollectionUtil.concat(new MessageCodec.Entry[][]{AuthenticationMessages.ENTRIES, publicKeyEntries()});

        return new PasswordPublicKeyAuthenticationMessages((MessageCodec.Entry[]) entries.toArray(new MessageCodec.Entry[entries.size()]));
    }

    public static MessageCodec initPasswordChangeRequestEntry(MessageCodec codec) {
        return codec.set(new MessageCodec.Entry(60, new SshMsgUserAuthPasswdChangeReqCodec(), SshMsgUserAuthPasswdChangeReq.class));
    }

    public static MessageCodec initPublicKeyOkEntry(MessageCodec codec) {
        // The key codec is set up through PublicKeys.init so that the PK_OK codec can handle the
        // key carried in that message.
        PublicKeyCodec keyCodec = PublicKeys.init(new PublicKeyCodec());
        return codec.set(new MessageCodec.Entry(60, new SshMsgUserAuthPkOkCodec(keyCodec), SshMsgUserAuthPkOk.class));
    }

    public static MessageCodec initKeyboardInteractiveEntry(MessageCodec codec) {
        boolean debug = AbstractClientAuthentication.isDebug();

        // Sets two entries in one call, 60 for the server's info request and 61 for the client's
        // info response.
        codec = codec.set(new MessageCodec.Entry(60, new SshMsgUserAuthInfoRequestCodec(), SshMsgUserAuthInfoRequest.class), new MessageCodec.Entry(61, new SshMsgUserAuthInfoResponseCodec(), SshMsgUserAuthInfoResponse.class));

        if (debug) {
            NullCheck.setFlag("");
        }

        return codec;
    }

    private static MessageCodec.Entry[] publicKeyEntries() {
        // Every call creates new codec instances, including new key and signature codecs, so no
        // codec state is shared between calls.
        return new MessageCodec.Entry[]{new MessageCodec.Entry(50, new SshMsgUserAuthRequestCodec(publicKeyRequestEntries()), REQUEST_TYPES)};
    }

    private static SshMsgUserAuthRequestCodec.Entry[] publicKeyRequestEntries() {
        PublicKeyCodec publicKeyCodec = PublicKeys.init(new PublicKeyCodec());
        SignatureCodec signatureCodec = Signatures.init(new SignatureCodec());

        // Links each method name to its codec and to the request classes that codec writes; the
        // password entry covers both the plain and the new-password request, and the public-key
        // entry covers both the unsigned and the signed request.
        return new SshMsgUserAuthRequestCodec.Entry[]{new SshMsgUserAuthRequestCodec.Entry(methodNames[1], new SshMsgUserAuthRequestNoneCodec(), SshMsgUserAuthRequestNone.class), new SshMsgUserAuthRequestCodec.Entry(methodNames[2], new SshMsgUserAuthRequestPasswordCodec(), SshMsgUserAuthRequestPassword.class, SshMsgUserAuthRequestNewPassword.class), new SshMsgUserAuthRequestCodec.Entry(methodNames[0], new SshMsgUserAuthRequestPublicKeyCodec(publicKeyCodec, signatureCodec), SshMsgUserAuthRequestPublicKey.class, SshMsgUserAuthRequestPublicKeySignature.class), new SshMsgUserAuthRequestCodec.Entry(methodNames[3], new SshMsgUserAuthRequestKeyboardInteractiveCodec(), SshMsgUserAuthRequestKeyboardInteractive.class)};
    }

    public PasswordPublicKeyAuthenticationMessages(MessageCodec.Entry... codecEntries) {
        NullCheck.checkNotNull(codecEntries);
        // The array is stored as given and set on a codec again each time update is called.
        this.codecEntries = codecEntries;
    }

    @Override
    public MessageCodec update(MessageCodec codec) {
        return codec.set(codecEntries);
    }

}
