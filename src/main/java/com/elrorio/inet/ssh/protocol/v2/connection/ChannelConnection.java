/*
 * Adapts one SSH connection-protocol channel to the byte-stream Channel interface, on top of a
 * shared message Transport. No receiving thread is created here. Whichever caller needs progress
 * takes receiveLock, pulls the next Message from base, and message.accept sends it back to the
 * matching handle method. Incoming data fills two ReadingBuffers (regular and stderr) and uses up
 * the local window; readBuffer tops that window up with window-adjust messages. Outgoing data is
 * cut to fit the remote window and packet limit, and the closed flag, set by this side's close or
 * the peer's close message, ends reads and writes.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.ChannelOpenFailureReason;
import com.elrorio.inet.ssh.protocol.v2.messages.DataType;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelClose;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelData;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelEof;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelExtendedData;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelFailure;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenFailure;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenUnknown;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestUnknown;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelSuccess;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelWindowAdjust;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgGlobalRequestUnknown;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgRequestFailure;
import com.elrorio.util.NullCheck;
import com.elrorio.util.k.TransportAddress;
import com.elrorio.util.transport.messaging.MessageContext;
import com.elrorio.util.transport.messaging.Transport;
import com.elrorio.util.transport.messaging.Channel;
import com.elrorio.util.transport.messaging.TransportException;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements one Handler interface per channel message it reacts to, so base can dispatch each
 * received message to the matching handle overload.
 */
public class ChannelConnection implements Channel
        , SshMsgGlobalRequestUnknown.Handler
        , SshMsgChannelOpenUnknown.Handler
        , SshMsgChannelWindowAdjust.Handler
        , SshMsgChannelData.Handler
        , SshMsgChannelExtendedData.Handler
        , SshMsgChannelEof.Handler
        , SshMsgChannelClose.Handler
        , SshMsgChannelRequestUnknown.Handler
        , SshMsgChannelSuccess.Handler
        , SshMsgChannelFailure.Handler {

    private static final String label;
    /**
     * Holds the exception texts, log formats and logger name, looked up by index throughout the
     * class.
     */
    private static final String[] messages;

    /**
     * Every send and receive goes through this transport, and address, attribute and timing
     * queries are delegated to it.
     */
    protected final Transport<Message> base;
    protected final int localId;
    /**
     * The peer's channel number, used as the recipient in every outgoing channel message.
     */
    protected final int remoteId;
    /**
     * Bytes the peer may still send; decreased by incoming data and increased when
     * adjustLocalWindow grants more.
     */
    protected final Window localWindow;
    /**
     * One third of the initial local window; at or below it, adjustLocalWindow grants more space.
     */
    protected final long localWindowMinSize;
    protected final int localMaxPacketSize;
    /**
     * Bytes this side may still send; decreased by sendData and increased by the peer's window
     * adjust.
     */
    protected final Window remoteWindow;
    /**
     * Upper bound on the payload of each outgoing data message.
     */
    protected final int remoteMaxPacketSize;
    /**
     * When true, close blocks until the peer's close message arrives.
     */
    protected final boolean closeConfirmationRequired;

    /**
     * Reused one-element array so read() needs no allocation per call.
     */
    protected final byte[] oneByteReadingBuffer;
    /**
     * Regular channel data and stderr extended data, filled by the handlers and drained by
     * readBuffer.
     */
    protected final ReadingBuffer readingBuffer;
    protected final ReadingBuffer stderrReadingBuffer;

    protected final byte[] oneByteWritingBuffer;
    /**
     * Held by the thread that is currently pulling a message from base, so only one caller
     * receives and dispatches at a time.
     */
    protected final Lock receiveLock;
    /**
     * Keeps window updates in the data handlers and in adjustLocalWindow from interleaving.
     */
    protected final Lock localWindowLock;
    protected final Logger logger;

    /**
     * Once set, sendData and assertNotClosed throw, and read errors turn into end of stream.
     */
    protected final AtomicBoolean closed;
    // set once this side has sent its close; closed is set by the peer's close too
    protected final AtomicBoolean closeSent = new AtomicBoolean(false);

    /**
     * Outcome of the last channel request: null while waiting, then set by the success or failure
     * handler.
     */
    protected Boolean requestSuccess;

    static {
        // the strings are stored as length-prefixed, XOR-masked chunks in two parts
        String[] decoded = new String[11];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0019';
        int index = -1;
        int key = 31;
        boolean lastPart = false;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0: mask = 23; break;
                    case 1: mask = 9; break;
                    case 2: mask = 47; break;
                    case 3: mask = 98; break;
                    case 4: mask = 49; break;
                    case 5: mask = 91; break;
                    default: mask = 124; break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) < packedLength) {
                chunkLength = packed.charAt(index);
                continue;
            }
            if (lastPart) {
                break;
            }
            lastPart = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0013';
            index = -1;
            key = 33;
        }
        // The decoded chunks fill messages in order, so the indexes used elsewhere depend on this
        // order.
        messages = decoded;
        label = messages[8];
    }

    /**
     * Builds both windows from the given sizes. The local threshold is a third of localWindowSize,
     * so 30000 gives 10000. Both packet sizes are checked against a minimum of 0.
     */
    public ChannelConnection(
            Transport<Message> base,
            int localId, int remoteId,
            long localWindowSize, int localMaxPacketSize,
            long remoteWindowSize, int remoteMaxPacketSize,
            boolean closeConfirmationRequired) {
        NullCheck.checkNotNull(base);
        this.base = base;
        this.localId = localId;
        this.remoteId = remoteId;
        this.localWindow = new Window(localWindowSize);
        this.localWindowMinSize = localWindowSize / 3;
        NullCheck.checkMinimum(localMaxPacketSize, 0L, messages[6]);
        this.localMaxPacketSize = localMaxPacketSize;
        this.remoteWindow = new Window(remoteWindowSize);
        NullCheck.checkMinimum(remoteMaxPacketSize, 0L, messages[5]);
        this.remoteMaxPacketSize = remoteMaxPacketSize;
        this.closeConfirmationRequired = closeConfirmationRequired;
        this.oneByteReadingBuffer = new byte[1];
        this.readingBuffer = new ReadingBuffer();
        this.stderrReadingBuffer = new ReadingBuffer();
        this.oneByteWritingBuffer = new byte[1];
        this.receiveLock = new ReentrantLock();
        this.localWindowLock = new ReentrantLock();
        this.closed = new AtomicBoolean(false);
        this.logger = Logger.getLogger(messages[9]);
    }

    @Override
    public long creationTime() {
        return base.creationTime();
    }

    @Override
    public TransportAddress localAddress() {
        return base.localAddress();
    }

    @Override
    public TransportAddress remoteAddress() {
        return base.remoteAddress();
    }

    @Override
    public Map<Object, Object> attributes() {
        return base.attributes();
    }

    @Override
    public boolean closed() {
        return closed.get();
    }

    @Override
    public void close() {
        if(closeSent.getAndSet(true)) { return; }
        sendSafe(new SshMsgChannelEof(remoteId));
        sendSafe(new SshMsgChannelClose(remoteId));
        if(closeConfirmationRequired) {
            awaitCloseConfirmation();
        }
        closed.set(true);
    }

    @Override
    public int read() throws TransportException {
        byte[] oneByteReadingBuffer = this.oneByteReadingBuffer;
        int read = read(oneByteReadingBuffer, 0, 1);
        return read == -1 ? read : oneByteReadingBuffer[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws TransportException {
        return readBuffer(readingBuffer, b, off, len);
    }

    @Override
    public int availableBytes() {
        return 0;
    }

    /**
     * Reads extended data buffered for this channel by the data type <code>SSH_EXTENDED_DATA_STDERR</code>.
     * Stores data to the given array, starting at the given offset.
     * This is a blocking call which returns only after at least one byte is read, or EOF was received.
     * @param b The buffer into which the data is read.
     * @param off The start offset in the destination array <code>b.</code>
     * @param len The maximum number of bytes to read.
     * @return The total number of bytes read into the buffer, or <code>-1</code> if there is no more data
     * because the end of the stream has been reached.
     * @throws TransportException
     * @see DataType
     */
    public int readStderr(byte[] b, int off, int len) throws TransportException {
        return readBuffer(stderrReadingBuffer, b, off, len);
    }

    @Override
    public void write(byte b) throws TransportException {
        byte[] oneByteWritingBuffer = this.oneByteWritingBuffer;
        oneByteWritingBuffer[0] = b;
        write(oneByteWritingBuffer, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws TransportException {
        int written;
        for(; len > 0; off += written, len -= written) {
            written = sendData(b, off, len);
        }
    }

    @Override
    public void flush() { }

    @Override
    public void handle(SshMsgGlobalRequestUnknown msg, MessageContext<Message> ctx) {
        if(msg.wantReply) {
            sendSafe(new SshMsgRequestFailure());
        }
    }

    @Override
    public void handle(SshMsgChannelOpenUnknown msg, MessageContext<Message> ctx) {
        sendSafe(new SshMsgChannelOpenFailure(
                msg.senderChannel, ChannelOpenFailureReason.SSH_OPEN_UNKNOWN_CHANNEL_TYPE, messages[0], messages[4]));
    }

    @Override
    public void handle(SshMsgChannelWindowAdjust msg, MessageContext<Message> ctx) {
        remoteWindow.increase(msg.bytesToAdd);
    }

    @Override
    public void handle(SshMsgChannelData msg, MessageContext<Message> ctx) {
        localWindowLock.lock();
        try {
            if(localWindow.size() > 0) {
                readingBuffer.put(msg.data);
                localWindow.decrease(msg.length);
            }
        } finally {
            localWindowLock.unlock();
        }
    }

    @Override
    public void handle(SshMsgChannelExtendedData msg, MessageContext<Message> ctx) {
        if(msg.dataTypeCode != DataType.SSH_EXTENDED_DATA_STDERR.code) {
            return;
        }

        localWindowLock.lock();
        try {
            if(localWindow.size() > 0) {
                stderrReadingBuffer.put(msg.data);
                localWindow.decrease(msg.data.length);
            }
        } finally {
            localWindowLock.unlock();
        }
    }

    @Override
    public void handle(SshMsgChannelEof msg, MessageContext<Message> ctx) {
        readingBuffer.close();
        stderrReadingBuffer.close();
    }

    @Override
    public void handle(SshMsgChannelClose msg, MessageContext<Message> ctx) {
        closed.set(true);
        readingBuffer.close();
        stderrReadingBuffer.close();
    }

    @Override
    public void handle(SshMsgChannelRequestUnknown msg, MessageContext<Message> ctx) {
        if(msg.wantReply) {
            sendSafe(new SshMsgChannelFailure(msg.recipientChannel));
        }
    }

    @Override
    public void handle(SshMsgChannelSuccess msg, MessageContext<Message> ctx) {
        requestSuccess = true;
    }

    @Override
    public void handle(SshMsgChannelFailure msg, MessageContext<Message> ctx) {
        requestSuccess = false;
    }

    @Override
    public String toString() {
        return base.toString();
    }

    protected int readBuffer(ReadingBuffer buffer, byte[] b, int off, int len) throws TransportException {
        // The first empty check avoids locking when data is already there. The recheck under
        // receiveLock is needed because another thread may have received into this buffer in the
        // meantime. Each receive dispatches one message, which may fill the other buffer instead,
        // so the loop repeats until this buffer has data or is closed.
        try {
            while(buffer.empty()) {
                if(buffer.closed()) {
                    break;
                }
                receiveLock.lock();
                try {
                    if(buffer.empty()) {
                        if(!buffer.closed()) {
                            receive();
                        } else {
                            break;
                        }
                    }
                } finally {
                    receiveLock.unlock();
                }
            }
            int result = buffer.read(b, off, len);
            // Reading frees buffer space, so this is the point where more local window can be
            // granted.
            adjustLocalWindow();
            return result;
        } catch (Exception e) {
            // Any failure becomes -1 once the channel is closed; otherwise it is rethrown.
            return processReadingError(e);
        }
    }

    /**
     * Waits for remote window space and helps receive only when receiveLock is free. tryLock lets
     * a thread that is already receiving deliver the window adjust instead, while this loop keeps
     * checking. Then it sends min(remoteMaxPacketSize, window, len): with window 3000, limit 32768
     * and len 5000, it sends 3000 and returns that count so write can loop.
     */
    protected int sendData(byte[] b, int off, int len) throws TransportException {
        while(remoteWindow.size() == 0) {
            if(closed.get()) { throw new TransportException(messages[2]); }
            if(receiveLock.tryLock()) {
                try {
                    if(remoteWindow.size() == 0 && !closed.get()) {
                        receive();
                    }
                } finally {
                    receiveLock.unlock();
                }
            }
        }
        assertNotClosed();
        len = Math.min(remoteMaxPacketSize, (int) Math.min(remoteWindow.size(), len));
        send(new SshMsgChannelData(remoteId, b, off, len));
        // Reduced only after a successful send, so a failed send leaves the window unchanged.
        remoteWindow.decrease(len);
        return len;
    }

    /**
     * Grants nothing while the window is above the threshold. Otherwise it grants space() minus
     * the bytes still buffered: with space() 25000 and 5000 bytes buffered, 20000 is sent and then
     * added to the window.
     */
    protected void adjustLocalWindow() throws TransportException {
        localWindowLock.lock();
        try {
            if(localWindow.size() > localWindowMinSize) {
                return;
            }

            // grant back the window space that is not taken by still buffered data
            long adjust = localWindow.space() - (readingBuffer.available() + stderrReadingBuffer.available());
            if(adjust > 0) {
                send(new SshMsgChannelWindowAdjust(remoteId, adjust));
                localWindow.increase(adjust);
            }

        } finally {
            localWindowLock.unlock();
        }
    }

    /**
     * Read failures after close are reported as end of stream (-1); before close they are wrapped
     * and rethrown.
     */
    protected int processReadingError(Exception e) throws TransportException {
        if(!closed.get()) {
            throw TransportException.wrap(e);
        }
        return -1;
    }

    /**
     * When a reply is required, blocks for it, throws on failure, then clears the result for the
     * next request.
     */
    protected void processRequestResult(boolean mustBeSuccessful) throws TransportException {
        if(mustBeSuccessful) {
            awaitRequestResult();
            assertRequestSuccess();
            requestSuccess = null;
        }
    }

    /**
     * Clears any earlier result first, then receives one message at a time until a success or
     * failure handler sets requestSuccess; errors from receive propagate.
     */
    protected void awaitRequestResult() throws TransportException {
        requestSuccess = null;
        while(requestSuccess == null) {
            receiveLock.lock();
            try {
                receive();
            } finally {
                receiveLock.unlock();
            }
        }
    }

    /**
     * Receives until the peer's close handler sets closed. A receive failure is only logged at
     * FINE and ends the wait, after which close still marks the channel closed.
     */
    protected void awaitCloseConfirmation() {
        try {
            while(!closed.get()) {
                receiveLock.lock();
                try {
                    receive();
                } finally {
                    receiveLock.unlock();
                }
            }
        } catch (Exception e) {
            logFineException(e);
        }
    }

    protected void assertNotClosed() throws TransportException {
        if(closed.get()) {
            throw new TransportException(messages[2]);
        }
    }

    protected void assertRequestSuccess() throws TransportException {
        // A null result counts as success here; only an explicit failure throws.
        if(requestSuccess != null && !requestSuccess) {
            throw new TransportException(messages[1]);
        }
    }

    protected void send(Message m) throws TransportException {
        base.write(m);
    }

    /**
     * Used where a failed send must not abort the caller, such as replies to the peer and closing.
     */
    protected void sendSafe(Message m) {
        try {
            send(m);
        } catch (Exception e) {
            logErrorSendMessage(e);
        }
    }

    /**
     * Blocks in base for one message and dispatches it to the matching handle method. A failure
     * inside dispatch is logged as an unsupported message rather than thrown, while a failing read
     * still propagates.
     */
    protected void receive() throws TransportException {
        Message message = base.read();
        try {
            message.accept(this, base);
        } catch (Exception e) {
            logUnsupportedMessage(message);
        }
    }

    protected void logErrorSendMessage(Throwable e) {
        if(logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, messages[7], e);
        }
    }

    protected void logUnsupportedMessage(Message message) {
        if(logger.isLoggable(Level.WARNING)) {
            // The format receives the local address, the remote address and the message, in that
            // order.
            logger.log(Level.WARNING, String.format(messages[10], localAddress(), remoteAddress(), message));
        }
    }

    private void logFineException(Throwable throwable){
        if(logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, messages[3], throwable);
        }
    }

}
