package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelOpenCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelOpenConfirmationCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelOpenDirectTcpIpCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelOpenSessionCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestBreakCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestEnvCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestExecCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestExitStatusCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestPtyReqCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestShellCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestSignalCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestSubsystemCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestWindowChangeCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenConfirmation;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenDirectTcpIp;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenSession;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestBreak;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestEnv;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestExec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestExitStatus;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestPtyReq;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestShell;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestSignal;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestSubsystem;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestWindowChange;

public class SessionConnectionMessages {
    public static final Class[] CHANNEL_TYPES;
    public static final Class[] REQUEST_TYPES;
    public static final SshMsgChannelOpenCodec.Entry[] CHANNEL_ENTRIES;
    public static final SshMsgChannelRequestCodec.Entry[] REQUEST_ENTRIES;
    public static final MessageCodec.Entry[] ENTRIES;

    public static MessageCodec init(MessageCodec codec) {
        return ConnectionMessages.init(codec.set(ENTRIES));
    }

    static {
        // The string table is stored encoded and decoded at class initialization.
        String[] strings = new String[11];
        int count = decodeStrings("", '\f', 123, strings, 0);
        decodeStrings("", '\u0007', 12, strings, count);

        CHANNEL_TYPES = new Class[]{
                SshMsgChannelOpenSession.class,
                SshMsgChannelOpenDirectTcpIp.class
        };
        REQUEST_TYPES = new Class[]{
                SshMsgChannelRequestPtyReq.class,
                SshMsgChannelRequestEnv.class,
                SshMsgChannelRequestShell.class,
                SshMsgChannelRequestExec.class,
                SshMsgChannelRequestSubsystem.class,
                SshMsgChannelRequestWindowChange.class,
                SshMsgChannelRequestSignal.class,
                SshMsgChannelRequestBreak.class,
                SshMsgChannelRequestExitStatus.class
        };

        CHANNEL_ENTRIES = new SshMsgChannelOpenCodec.Entry[]{
                new SshMsgChannelOpenCodec.Entry(strings[5], new SshMsgChannelOpenSessionCodec(), SshMsgChannelOpenSession.class),
                new SshMsgChannelOpenCodec.Entry(strings[0], new SshMsgChannelOpenDirectTcpIpCodec(), SshMsgChannelOpenDirectTcpIp.class)
        };
        REQUEST_ENTRIES = new SshMsgChannelRequestCodec.Entry[]{
                new SshMsgChannelRequestCodec.Entry(strings[9], new SshMsgChannelRequestPtyReqCodec(), SshMsgChannelRequestPtyReq.class),
                new SshMsgChannelRequestCodec.Entry(strings[7], new SshMsgChannelRequestEnvCodec(), SshMsgChannelRequestEnv.class),
                new SshMsgChannelRequestCodec.Entry(strings[2], new SshMsgChannelRequestShellCodec(), SshMsgChannelRequestShell.class),
                new SshMsgChannelRequestCodec.Entry(strings[10], new SshMsgChannelRequestExecCodec(), SshMsgChannelRequestExec.class),
                new SshMsgChannelRequestCodec.Entry(strings[6], new SshMsgChannelRequestSubsystemCodec(), SshMsgChannelRequestSubsystem.class),
                new SshMsgChannelRequestCodec.Entry(strings[4], new SshMsgChannelRequestWindowChangeCodec(), SshMsgChannelRequestWindowChange.class),
                new SshMsgChannelRequestCodec.Entry(strings[1], new SshMsgChannelRequestSignalCodec(), SshMsgChannelRequestSignal.class),
                new SshMsgChannelRequestCodec.Entry(strings[8], new SshMsgChannelRequestBreakCodec(), SshMsgChannelRequestBreak.class),
                new SshMsgChannelRequestCodec.Entry(strings[3], new SshMsgChannelRequestExitStatusCodec(), SshMsgChannelRequestExitStatus.class)
        };

        ENTRIES = new MessageCodec.Entry[]{
                new MessageCodec.Entry(90, new SshMsgChannelOpenCodec(CHANNEL_ENTRIES), CHANNEL_TYPES),
                new MessageCodec.Entry(91, new SshMsgChannelOpenConfirmationCodec(), SshMsgChannelOpenConfirmation.class),
                new MessageCodec.Entry(98, new SshMsgChannelRequestCodec(REQUEST_ENTRIES), REQUEST_TYPES)
        };
    }

    private static int decodeStrings(String data, int firstLength, int key, String[] out, int index) {
        int[] mask = {19, 78, 116, 13, 61, 94, 26};
        int position = 0;
        int length = firstLength;
        while (true) {
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (key ^ mask[k % 7]));
            }
            out[index++] = new String(chars).intern();
            position += length;
            if (position >= data.length()) {
                return index;
            }
            length = data.charAt(position);
            position++;
        }
    }

    private SessionConnectionMessages() {
    }
}
