package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthPasswdChangeReqCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestNoneCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestPasswordCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthPasswdChangeReq;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNewPassword;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNone;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPassword;
import com.elrorio.util.CollectionUtil;
import com.elrorio.util.NullCheck;

import java.util.Collection;

public class PasswordAuthenticationMessages implements MessageCodec.Factory {

    public static final Class[] REQUEST_TYPES;

    public static final SshMsgUserAuthRequestCodec.Entry[] METHOD_ENTRIES;

    public static final MessageCodec.Entry[] ENTRIES;

    private final MessageCodec.Entry[] codecEntries;

    static {
        String[] methodNames = decodeStrings();
        REQUEST_TYPES = new Class[]{SshMsgUserAuthRequestNone.class, SshMsgUserAuthRequestPassword.class, SshMsgUserAuthRequestNewPassword.class};
        METHOD_ENTRIES = new SshMsgUserAuthRequestCodec.Entry[] {
            new SshMsgUserAuthRequestCodec.Entry(methodNames[0], new SshMsgUserAuthRequestNoneCodec(), SshMsgUserAuthRequestNone.class),
            new SshMsgUserAuthRequestCodec.Entry(methodNames[1], new SshMsgUserAuthRequestPasswordCodec(), SshMsgUserAuthRequestPassword.class, SshMsgUserAuthRequestNewPassword.class)
        };
        ENTRIES = new MessageCodec.Entry[] {
            new MessageCodec.Entry(50, new SshMsgUserAuthRequestCodec(METHOD_ENTRIES), REQUEST_TYPES),
            new MessageCodec.Entry(60, new SshMsgUserAuthPasswdChangeReqCodec(), SshMsgUserAuthPasswdChangeReq.class)
        };
    }

    // Splits the packed text into length-prefixed parts and unmasks each part with the key
    private static String[] decodeStrings() {
        String[] strings = new String[2];
        int count = 0;
        String packed = "";
        int length = "".length();
        char partLength = '\u0004';
        int index = -1;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + partLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 23;
                        break;
                    case 1:
                        mask = 98;
                        break;
                    case 2:
                        mask = 44;
                        break;
                    case 3:
                        mask = 123;
                        break;
                    case 4:
                        mask = 67;
                        break;
                    case 5:
                        mask = 83;
                        break;
                    default:
                        mask = 87;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (98 ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((index += partLength) < length) {
                partLength = packed.charAt(index);
            } else {
                return strings;
            }
        }
    }

    public static MessageCodec init(MessageCodec codec) {
        return AuthenticationMessages.init(codec.set(ENTRIES));
    }

    public static PasswordAuthenticationMessages defaultMessages() {
        Collection entries = CollectionUtil.concat(new MessageCodec.Entry[][]{AuthenticationMessages.ENTRIES, PasswordAuthenticationMessages.ENTRIES});

        return new PasswordAuthenticationMessages((MessageCodec.Entry[]) entries.toArray(new MessageCodec.Entry[entries.size()]));
    }

    public PasswordAuthenticationMessages(MessageCodec.Entry... codecEntries) {
        NullCheck.checkNotNull(codecEntries);
        this.codecEntries = codecEntries;
    }

    @Override
    public MessageCodec update(MessageCodec codec) {
        return codec.set(codecEntries);
    }

}
