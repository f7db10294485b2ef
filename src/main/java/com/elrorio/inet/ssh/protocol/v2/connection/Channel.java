package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.DataType;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelClose;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelClose$Handler;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelData;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelData$Handler;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelEof;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelEof$Handler;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelExtendedData;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelExtendedData$Handler;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelFailure;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelSuccess;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelWindowAdjust;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelWindowAdjust$Handler;
import com.elrorio.util.Time;
import com.elrorio.util.NullCheck;
import com.elrorio.util.k.TransportAddress;
import com.elrorio.util.transport.message.MessageContext;
import com.elrorio.util.transport.message.TransportException;
import com.elrorio.util.transport.message.ConnectionClosedException;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Channel implements SshMsgChannelWindowAdjust$Handler, SshMsgChannelData$Handler,
                                SshMsgChannelExtendedData$Handler, SshMsgChannelEof$Handler,
                                SshMsgChannelClose$Handler {

    static {
        // Decodes the string table: two blocks of length-prefixed chunks, each XOR-ed with a key and a 7-step mask
        String[] decoded = new String[13];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u000b';
        int position = -1;
        int key = 88;
        boolean secondBlock = false;

        while (true) {
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 106;
                        break;
                    case 1:
                        mask = 83;
                        break;
                    case 2:
                        mask = 50;
                        break;
                    case 3:
                        mask = 104;
                        break;
                    case 4:
                        mask = 74;
                        break;
                    case 5:
                        mask = 79;
                        break;
                    default:
                        mask = 117;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0015';
            position = -1;
            key = 64;
            secondBlock = true;
        }

        strings = decoded;
        WRITE_ALLOWED_TIMEOUT = Time.millis(1L);
    }

    protected static final Time WRITE_ALLOWED_TIMEOUT;

    protected final MessageContext<Message> connection;
    protected final int localId;
    protected final int remoteId;
    protected final Window localWindow;
    protected final long localWindowMinSize;
    protected final int localMaxPacketSize;
    protected final Window remoteWindow;
    protected final int remoteMaxPacketSize;
    protected final Set<Channel$Listener> listeners;
    protected final Logger logger;

    protected Channel$Writer writer;
    protected volatile boolean closed;

    public Channel(MessageContext<Message> connection,
                   int localId, int remoteId,
                   long localWindowSize, int localMaxPacketSize,
                   long remoteWindowSize, int remoteMaxPacketSize) {
        NullCheck.notNull(connection);
        this.connection = connection;
        this.localId = localId;
        this.remoteId = remoteId;
        this.localWindow = new Window(localWindowSize);
        this.localWindowMinSize = localWindowSize / 3;
        NullCheck.checkBound(localMaxPacketSize, 0L, strings[4]);
        this.localMaxPacketSize = localMaxPacketSize;
        this.remoteWindow = new Window(remoteWindowSize);
        NullCheck.checkBound(remoteMaxPacketSize, 0L, strings[9]);
        this.remoteMaxPacketSize = remoteMaxPacketSize;
        this.listeners = new LinkedHashSet<>();
        this.logger = Logger.getLogger(strings[12]);
        this.writer = new Channel$NonBlockingWriter(this);
    }

    public int localId() {
        return localId;
    }

    public int remoteId() {
        return remoteId;
    }

    public TransportAddress localAddress() {
        return connection.localAddress();
    }

    public TransportAddress remoteAddress() {
        return connection.remoteAddress();
    }

    public long creationTime() {
        return connection.creationTime();
    }

    public Map<Object, Object> attributes() {
        return connection.attributes();
    }

    public MessageContext<Message> connection() {
        return connection;
    }

    @Override
    public void handle(SshMsgChannelWindowAdjust message, MessageContext<Message> context) {
        writer.adjustWindow(message.bytesToAdd);
    }

    @Override
    public void handle(SshMsgChannelData message, MessageContext<Message> context) {
        raiseDataEvent(message);
        localWindow.decrease(message.length);
        adjustLocalWindow();
    }

    @Override
    public void handle(SshMsgChannelExtendedData message, MessageContext<Message> context) { }

    @Override
    public void handle(SshMsgChannelEof message, MessageContext<Message> context) {
        raiseEofEvent();
    }

    @Override
    public void handle(SshMsgChannelClose message, MessageContext<Message> context) {
        close();
    }

    public void sendRequestSuccess(boolean wantReply) {
        if(wantReply) {
            send(new SshMsgChannelSuccess(remoteId));
        }
    }

    public void sendRequestFailure(boolean wantReply) {
        if(wantReply) {
            send(new SshMsgChannelFailure(remoteId));
        }
    }

    public void bind(Channel$Listener listener) {
        NullCheck.notNull(listener);
        listeners.add(listener);
    }

    public void unbind(Channel$Listener listener) {
        listeners.remove(listener);
    }

    public void close() {
        for( ; !closed; writer.close()) {
            closed = true;
            send(new SshMsgChannelClose(remoteId));
            raiseClosedEvent();
        }
    }

    public boolean closed() {
        return closed;
    }

    public void write(byte[] bytes, int offset, int length) throws TransportException {
        write(bytes, offset, length, false);
    }

    public void writeStderr(byte[] bytes, int offset, int length) throws TransportException {
        write(bytes, offset, length, true);
    }

    public void eof() {
        send(new SshMsgChannelEof(remoteId));
    }

    public void blockingWrite() {
        if (writer instanceof Channel$NonBlockingWriter) {
            writer = new Channel$BlockingWriter(this);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        return builder.append(strings[1]).append(localId).append(strings[0]).append(remoteId).append(strings[6])
                .append(localWindow).append(strings[2]).append(localWindowMinSize).append(strings[11])
                .append(localMaxPacketSize).append(strings[7]).append(remoteWindow).append(strings[8])
                .append(remoteMaxPacketSize).append(strings[3]).append(writer).append(strings[5])
                .append(closed).append('}').toString();
    }

    protected void write(byte[] bytes, int offset, int length, boolean extended) throws TransportException {
        while(length > 0 && !closed) {
            int written = writer.write(bytes, offset, length, extended);
            offset += written;
            length -= written;
        }
        if(closed) {
            throw new ConnectionClosedException();
        }
    }

    protected void adjustLocalWindow() {
        long size = localWindow.size();
        if (size <= localWindowMinSize) {
            size = localWindow.space();
            send(new SshMsgChannelWindowAdjust(remoteId, size));
            localWindow.increase(size);
        }
    }

    protected void send(Message message) {
        try {
            connection.write(message);
        } catch (Exception e) {
            logErrorSendingMessage(e);
        }
    }

    protected void sendData(byte[] bytes, int offset, int length, boolean extended) throws TransportException {
        if (extended) connection.write(new SshMsgChannelExtendedData(remoteId, DataType.SSH_EXTENDED_DATA_STDERR,
                                                                     bytes, offset, length));
        else connection.write(new SshMsgChannelData(remoteId, bytes, offset, length));
        remoteWindow.decrease(length);
    }

    protected int nextDataPacketSize(int requested) {
        return Math.min(remoteMaxPacketSize, (int)Math.min(remoteWindow.size(), requested));
    }

    protected void raiseDataEvent(SshMsgChannelData message) {
        for (Channel$Listener listener : listeners) {
            listener.onData(this, message.data);
        }
    }

    protected void raiseEofEvent() {
        for (Channel$Listener listener : listeners) {
            listener.onEof(this);
        }
    }

    protected void raiseClosedEvent() {
        for (Channel$Listener listener : listeners) {
            listener.onClosed(this);
        }
    }

    protected void logErrorSendingMessage(Throwable throwable) {
        if(logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, strings[10], throwable);
        }
    }

    private static final String[] strings;
}
