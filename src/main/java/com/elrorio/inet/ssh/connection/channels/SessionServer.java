/*
 * Implements the server side of a session channel. The constructor sends the open confirmation to
 * the peer, registers the subsystem request processor and a dispatcher, and then adds the channel
 * to the connection. Incoming channel requests are routed by request type to a processor in
 * requestProcessors. The peer gets a success or failure message when it asked for a reply. At most
 * one command can be set at a time, and close stops that command before closing the channel.
 */
package com.elrorio.inet.ssh.connection.channels;

import com.elrorio.inet.ssh.connection.Connection;
import com.elrorio.inet.ssh.connection.ConnectionException;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelFailure;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpenConfirmation;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelSuccess;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SessionServer extends Channel {

    public static final String TYPE;
    /**
     * Maps request type to processor; a type with no entry is answered with failure by
     * processRequest.
     */
    protected Map requestProcessors = Collections.synchronizedMap(new HashMap());
    protected Map subsystems;
    protected SessionServer$Command command;

    /**
     * Local window and maximum packet size, advertised in the open confirmation and stored in the
     * channel parameters.
     */
    protected static final int DEFAULT_WINDOW_SIZE = 65535;
    protected static final int DEFAULT_PACKET_SIZE = 32767;

    private static String[] strings = new String[2];
    /**
     * Fills TYPE and strings by XOR-ing each character with the repeating five-value key and
     * interning the result.
     */
    static
    { char chars[];
            chars = ("").toCharArray();
            for (int i = 0, len = chars.length; i < len;
                    ++i)
    { char cri = chars[i];
                cri = (char)(cri ^ new int[]{120, 71, 6, 45, 10}[i % 5]);
                chars[i] = cri; }
            TYPE = (new String(chars)).intern();


            chars = ("").toCharArray();
            for (int i = 0, len = chars.length; i < len;
                    ++i)
    { char cri = chars[i];
                cri = (char)(cri ^ new int[]{120, 71, 6, 45, 10}[i % 5]);
                chars[i] = cri; }
            strings[0] = (new String(chars)).intern();


            chars = ("").toCharArray();
            for (int i = 0, len = chars.length; i < len;
                    ++i)
    { char cri = chars[i];
                cri = (char)(cri ^ new int[]{120, 71, 6, 45, 10}[i % 5]);
                chars[i] = cri; }
            strings[1] = (new String(chars)).intern();
    }

    /**
     * Runs before the Channel superclass exists because its result feeds super(). It sends the
     * confirmation first, addressed to the peer's sender channel and carrying channelNo as the
     * local number. It then returns parameters that pair the local defaults with the window and
     * packet size from the open message.
     */
    protected static Channel$Parameters open(long channelNo, SshMsgChannelOpen msg, Connection connection) throws IOException, ConnectionException {
        connection.sendMessage(new SshMsgChannelOpenConfirmation(msg.getSenderChannel(),
                channelNo, DEFAULT_WINDOW_SIZE, DEFAULT_PACKET_SIZE, new byte[0]));
        return new Channel$Parameters(
                TYPE, channelNo,
                DEFAULT_WINDOW_SIZE, DEFAULT_PACKET_SIZE,
                msg.getSenderChannel(), msg.getInitialWindowSize(), msg.getMaxPacketSize());
    }

    public SessionServer(long channelNo, SshMsgChannelOpen msg, Connection connection) throws IOException, ConnectionException {
        // If sending the confirmation fails, the IOException leaves the constructor and no channel
        // is built or added.
        super(open(channelNo,msg,connection), connection);
        requestProcessors.put(strings[0],
                new SessionServer$SubsystemRequestProcessor(this));
        dispatcher = new SessionServer$SessionDispatcher(this);
        // Done last so the channel is added to the connection only after its processors and
        // dispatcher are in place.
        this.connection.addChannel(this);
    }

    public void close() {
        if (command != null) {
            command.stop();
        }
        super.close();
    }

    protected void setCurrentCommand(SessionServer$Command command) throws ConnectionException {
        // A second command is refused while one is set.
        if (this.command != null) {
            throw new ConnectionException(strings[1]);
        }
        this.command = command;
    }

    protected void processRequest(SshMsgChannelRequest msg) {
        String requestName = msg.getRequestType();
        try {
            SessionServer$RequestProcessor processor = (SessionServer$RequestProcessor) requestProcessors.get(requestName);
            // A missing processor yields null and a NullPointerException, which the catch below
            // handles like any other failure.
            processor.processRequest(msg);
            // Success is sent only after the processor returns without throwing.
            if (msg.wantReply()) {
                sendMessage(new SshMsgChannelSuccess(getRemoteNo()));
            }
        } catch (Exception e) {
            // Errors while sending the failure reply are discarded, so processRequest never throws
            // to its caller.
            try {
                if (msg.wantReply()) {
                    sendMessage(new SshMsgChannelFailure(getRemoteNo()));
                }
            } catch (Exception ignore) {
            }
        }
    }
}
