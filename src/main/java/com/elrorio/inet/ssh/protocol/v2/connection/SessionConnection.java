/*
 * Opens SSH connection-layer channels over a wrapped transport connection, either a session or a
 * direct TCP/IP channel, and only one live channel at a time. Each open writes a channel-open
 * request carrying the local window and packet limits. It then reads transport messages until one
 * arrives that this object does not handle itself, and that message must be an open confirmation.
 * Messages whose handler type this class implements, such as unrecognised global requests, are
 * dispatched in between and never returned. Address, attribute and timing queries delegate to the
 * transport, and an atomic flag makes closing run only once.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenConfirmation;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenDirectTcpIp;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenSession;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgGlobalRequestUnknown;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgRequestFailure;
import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.util.NullCheck;
import com.elrorio.util.k.TransportAddress;
import com.elrorio.util.transport.connection.Connection;
import com.elrorio.util.transport.connection.ConnectionException;
import com.elrorio.util.transport.connection.MessageChannel;

import java.security.PublicKey;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionConnection implements Connection, SshMsgGlobalRequestUnknown.Handler {
    private final TransportConnection transport;
    private final int localWindowSize;
    private final int localMaxPacketSize;
    /**
     * Set once by close(); closed() reports only this flag, not the transport's own state.
     */
    private final AtomicBoolean closedFlag;
    private final Logger logger;

    /**
     * Last local channel id handed out; it starts at 0, so the first id issued is 1.
     */
    private int lastChannelId;
    /**
     * Most recently opened channel, kept only so a new open can be refused while it is still open.
     */
    private ChannelConnection channel;

    private static final String[] STRINGS;

    static {
        // The string table is stored encoded and decoded at class initialization.
        String[] strings = new String[7];
        int count = decodeStrings("", '\u001e', 104, strings, 0);
        decodeStrings("", '\u0013', 83, strings, count);
        STRINGS = strings;
    }

    /**
     * Splits data into segments, the first of firstLength chars and each later one preceded by a
     * char holding its length. Every char is XORed with key combined with the 7-entry mask, cycled
     * by position within the segment. Results are interned into out from index on, and the next
     * free index is returned so a second call can append after the first.
     */
    private static int decodeStrings(String data, int firstLength, int key, String[] out, int index) {
        int[] mask = {86, 66, 69, 48, 105, 79, 83};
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

    public SessionConnection(TransportConnection transport, int localWindowSize, int localMaxPacketSize) {
        NullCheck.notNull(transport);
        this.transport = transport;

        // Both limits are validated before storing because they go unchanged into every
        // channel-open request and every channel created here.
        NullCheck.checkMinimum(localWindowSize, 0L, STRINGS[0]);
        this.localWindowSize = localWindowSize;

        NullCheck.checkMinimum(localMaxPacketSize, 0L, STRINGS[2]);
        this.localMaxPacketSize = localMaxPacketSize;

        closedFlag = new AtomicBoolean(false);
        logger = Logger.getLogger(STRINGS[5]);
    }

    @Override
    public long creationTime() {
        return transport.creationTime();
    }

    @Override
    public TransportAddress localAddress() {
        return transport.localAddress();
    }

    @Override
    public TransportAddress remoteAddress() {
        return transport.remoteAddress();
    }

    @Override
    public Map<Object, Object> attributes() {
        return transport.attributes();
    }

    @Override
    public boolean closed() {
        return closedFlag.get();
    }

    @Override
    public void close() {
        // getAndSet returns the previous value, so a repeated or concurrent call sees true and
        // returns without closing the transport again.
        if (closedFlag.getAndSet(true)) {
            return;
        }
        transport.close();
    }

    public TransportConnection base() {
        return transport;
    }

    public PublicKey hostKey() {
        return transport.session().hostKey;
    }

    @Override
    public void handle(SshMsgGlobalRequestUnknown message, MessageChannel<Message> ctx) {
        // A failure reply is sent only when the peer asked for one; sendMessage logs write errors
        // instead of throwing, so handling never interrupts the read loop.
        if (message.wantReply) {
            sendMessage(new SshMsgRequestFailure());
        }
    }

    public SessionChannelConnection openSessionChannel(boolean raw) throws ConnectionException {
        // A previous channel that has already been closed does not block a new open.
        checkNoOpenChannel();
        // The id is consumed even if the open fails afterwards, so failed opens leave gaps in the
        // sequence.
        int localChannelId = nextChannelId();

        SshMsgChannelOpenSession request = new SshMsgChannelOpenSession(localChannelId, localWindowSize, localMaxPacketSize);
        transport.write(request);
        // Any reply other than a confirmation makes checkConfirmation throw, leaving channel
        // pointing at the previous channel.
        Message message = readResponse();
        checkConfirmation(message);

        // The cast cannot fail because checkConfirmation has already rejected every other message
        // type.
        SshMsgChannelOpenConfirmation confirmation = (SshMsgChannelOpenConfirmation) message;
        // The peer's channel id, initial window and maximum packet size from the confirmation are
        // passed alongside the local id and limits, so the channel holds both ends' values.
        channel = new SessionChannelConnection(transport, localChannelId, confirmation.senderChannel, localWindowSize, localMaxPacketSize, confirmation.initialWindowSize, confirmation.maxPacketSize, raw);
        return (SessionChannelConnection) channel;
    }

    public ChannelConnection openDirectTcpIpChannel(String destinationHost, int destinationPort, String originatorIpAddress, int originatorPort, boolean raw) throws ConnectionException {
        checkNoOpenChannel();
        int localChannelId = nextChannelId();

        SshMsgChannelOpenDirectTcpIp request = new SshMsgChannelOpenDirectTcpIp(localChannelId, localWindowSize, localMaxPacketSize, destinationHost, destinationPort, originatorIpAddress, originatorPort);
        transport.write(request);
        Message message = readResponse();
        checkConfirmation(message);

        SshMsgChannelOpenConfirmation confirmation = (SshMsgChannelOpenConfirmation) message;
        channel = new ChannelConnection(transport, localChannelId, confirmation.senderChannel, localWindowSize, localMaxPacketSize, confirmation.initialWindowSize, confirmation.maxPacketSize, raw);
        return channel;
    }

    @Override
    public String toString() {
        return transport.toString();
    }

    private void sendMessage(Message message) {
        try {
            transport.write(message);
        } catch (Exception e) {
            logException(e);
        }
    }

    private Message readResponse() throws ConnectionException {
        Message message;
        // A null result means readMessage dispatched the message internally, so reading continues;
        // exceptions from transport.read propagate and end the loop.
        do {
            message = readMessage();
        } while (message == null);
        return message;
    }

    private Message readMessage() throws ConnectionException {
        Message message = transport.read();
        // A message counts as handled here when its handler class is a supertype of this class, as
        // with SshMsgGlobalRequestUnknown.Handler.
        if (canHandle(message)) {
            dispatch(message);
            return null;
        } else {
            return message;
        }
    }

    private boolean canHandle(Message message) {
        return message.handlerClass().isAssignableFrom(getClass());
    }

    private void dispatch(Message message) {
        try {
            // The transport is passed as the handler's message-channel argument.
            message.accept(this, transport);
        } catch (Exception e) {
            // A failing handler is only logged, with both addresses and the message, so the read
            // loop carries on.
            logDispatchFailure(message);
        }
    }

    private void checkNoOpenChannel() throws ConnectionException {
        if (channel != null && !channel.closed()) {
            throw new ConnectionException(STRINGS[3]);
        }
    }

    private int nextChannelId() {
        // Wraps before overflow: when the last id is Integer.MAX_VALUE it resets to 0, so the next
        // id is 1 again rather than a negative value.
        if (lastChannelId == Integer.MAX_VALUE) {
            lastChannelId = 0;
        }
        return ++lastChannelId;
    }

    private void checkConfirmation(Message message) throws ConnectionException {
        if (!(message instanceof SshMsgChannelOpenConfirmation)) {
            throw new ConnectionException(STRINGS[1]);
        }
    }

    private void logException(Throwable thr) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, STRINGS[6], thr);
        }
    }

    private void logDispatchFailure(Message message) {
        // The level check avoids formatting the message when warnings are disabled.
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, String.format(STRINGS[4], localAddress(), remoteAddress(), message));
        }
    }
}
