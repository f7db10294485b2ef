/*
 * Maps SSH message numbers to codecs and message classes in one static table, and installs that
 * whole table into a MessageCodec through init. Each MessageCodec.Entry pairs a number with a
 * codec instance and, for every entry but number 80, the class of the message it stands for. The
 * numbers follow the SSH message number assignments: generic transport messages 1 to 6, algorithm
 * negotiation 20 and 21, user authentication replies 51 to 53, and connection and channel messages
 * from 80 up. A caller hands a MessageCodec to init and gets back what that codec's set call
 * returns.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelCloseCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelDataCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelEofCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelExtendedDataCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelFailureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelOpenFailureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelSuccessCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelWindowAdjustCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgDebugCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgDisconnectCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgGlobalRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgIgnoreCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexInitCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgNewKeysCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgRequestFailureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgServiceAcceptCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgServiceRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUnimplementedCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthBannerCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthFailureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthSuccessCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelClose;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelData;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelEof;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelExtendedData;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelFailure;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenFailure;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelSuccess;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelWindowAdjust;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgDebug;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgDisconnect;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgIgnore;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexInit;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgNewKeys;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgRequestFailure;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgServiceAccept;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgServiceRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUnimplemented;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthBanner;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthFailure;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthSuccess;

/**
 * Holds only static members; the private constructor below keeps instances from being made.
 */
public class ConnectionMessages {

    /**
     * Public and a plain array, and init passes this very array to MessageCodec.set, so writing
     * into it changes what later init calls register. Entries run in ascending number order. Each
     * codec object is created once, when the class loads, not on each init call. The entry for 80
     * uses the two-argument Entry constructor and names no message class.
     */
    public static final MessageCodec.Entry[] ENTRIES = {

            new MessageCodec.Entry(
                    1,
                    new SshMsgDisconnectCodec(),
                    SshMsgDisconnect.class),
            new MessageCodec.Entry(
                    2,
                    new SshMsgIgnoreCodec(),
                    SshMsgIgnore.class),
            new MessageCodec.Entry(
                    3,
                    new SshMsgUnimplementedCodec(),
                    SshMsgUnimplemented.class),
            new MessageCodec.Entry(
                    4,
                    new SshMsgDebugCodec(),
                    SshMsgDebug.class),
            new MessageCodec.Entry(
                    5,
                    new SshMsgServiceRequestCodec(),
                    SshMsgServiceRequest.class),
            new MessageCodec.Entry(
                    6,
                    new SshMsgServiceAcceptCodec(),
                    SshMsgServiceAccept.class),
            new MessageCodec.Entry(
                    20,
                    new SshMsgKexInitCodec(),
                    SshMsgKexInit.class),
            new MessageCodec.Entry(
                    21,
                    new SshMsgNewKeysCodec(),
                    SshMsgNewKeys.class),
            new MessageCodec.Entry(
                    51,
                    new SshMsgUserAuthFailureCodec(),
                    SshMsgUserAuthFailure.class),
            new MessageCodec.Entry(
                    52,
                    new SshMsgUserAuthSuccessCodec(),
                    SshMsgUserAuthSuccess.class),
            new MessageCodec.Entry(
                    53,
                    new SshMsgUserAuthBannerCodec(),
                    SshMsgUserAuthBanner.class),
            new MessageCodec.Entry(
                    80,
                    new SshMsgGlobalRequestCodec()),
            new MessageCodec.Entry(
                    82,
                    new SshMsgRequestFailureCodec(),
                    SshMsgRequestFailure.class),
            new MessageCodec.Entry(
                    92,
                    new SshMsgChannelOpenFailureCodec(),
                    SshMsgChannelOpenFailure.class),
            new MessageCodec.Entry(
                    93,
                    new SshMsgChannelWindowAdjustCodec(),
                    SshMsgChannelWindowAdjust.class),
            new MessageCodec.Entry(
                    94,
                    new SshMsgChannelDataCodec(),
                    SshMsgChannelData.class),
            new MessageCodec.Entry(
                    95,
                    new SshMsgChannelExtendedDataCodec(),
                    SshMsgChannelExtendedData.class),
            new MessageCodec.Entry(
                    96,
                    new SshMsgChannelEofCodec(),
                    SshMsgChannelEof.class),
            new MessageCodec.Entry(
                    97,
                    new SshMsgChannelCloseCodec(),
                    SshMsgChannelClose.class),
            new MessageCodec.Entry(
                    99,
                    new SshMsgChannelSuccessCodec(),
                    SshMsgChannelSuccess.class),
            new MessageCodec.Entry(
                    100,
                    new SshMsgChannelFailureCodec(),
                    SshMsgChannelFailure.class),


    };

    /**
     * Registers every entry in one set call and returns whatever set returns, so the call can be
     * chained; calling it again passes the same entries again.
     */
    public static MessageCodec init(MessageCodec codec) {
        return codec.set(ENTRIES);
    }

    /**
     * Private and empty, so the class is only a holder for ENTRIES and init.
     */
    private ConnectionMessages() {
    }

}
