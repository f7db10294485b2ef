/*
 * Wraps a Connection with buffered streams and a Codec that reads and writes protocol messages.
 * write encodes and flushes each message at once, read decodes the next one, and exchange pairs
 * them and requires an OK reply. getInputStream hands out the same buffered stream the codec reads
 * from, so raw file content is taken from where the last message ended. Opening, closing, each
 * sent and each received message are logged at FINE or FINER.
 */
package com.elrorio.inet.scp.protocol;

import com.elrorio.inet.scp.protocol.messages.FatalErrorMessage;
import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.inet.scp.protocol.messages.OkMessage;
import com.elrorio.inet.scp.protocol.messages.WarningMessage;
import com.elrorio.util.Checks;
import com.elrorio.util.file.Codec;
import com.elrorio.util.net.connection.Connection;
import com.elrorio.util.net.connection.ConnectionInputStream;
import com.elrorio.util.net.connection.ConnectionOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScpConnection {

    private final Connection connection;
    /**
     * Shared by the codec and the raw content reads; bytes already buffered would be lost if
     * content were read from the Connection directly.
     */
    private final InputStream input;
    /**
     * Buffered, so write flushes after each message for the peer to receive it at once.
     */
    private final OutputStream output;
    private final Codec<Message> messageCodec;
    private final Logger logger;
    /**
     * Global switch read by every operation class in this package; it changes message checks,
     * logging, closing and transfer paths.
     */
    public static boolean debugEnabled;
    public static boolean flag;

    private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    /**
     * Rejects a null connection or codec and logs the local and remote addresses once the
     * connection is wrapped.
     */
    public ScpConnection(Connection connection, Codec<Message> messageCodec) {
        Checks.checkNotNull(connection);
        this.connection = connection;
        this.input = new BufferedInputStream(new ConnectionInputStream(this.connection));
        this.output = new BufferedOutputStream(new ConnectionOutputStream(this.connection));

        Checks.checkNotNull(messageCodec);
        this.messageCodec = messageCodec;

        this.logger = Logger.getLogger(STRINGS[2]);
        logOpened();
    }

    // Strings are stored XOR-masked and unmasked when the class is loaded.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public Connection base() {
        return connection;
    }

    /**
     * One request-reply step: the reply must be OK, otherwise assertNoErrors throws.
     */
    public Message exchange(Message message) throws IOException {
        write(message);
        Message result = read();
        assertNoErrors(result);

        return result;
    }

    /**
     * With debugEnabled off: OK returns, a warning or fatal error throws with its own text, and
     * any other message throws with its string form.
     */
    public void assertNoErrors(Message message) throws IOException {
        boolean debugEnabled = ScpConnection.debugEnabled;
        boolean ok = message instanceof OkMessage;
        if (!debugEnabled && ok) {
            return;
        }

        if (!debugEnabled && message instanceof WarningMessage) {
            throw new IOException(((WarningMessage) message).message);
        }

        boolean fatalError = debugEnabled ? ok : message instanceof FatalErrorMessage;
        if (fatalError) {
            throw new IOException(((FatalErrorMessage) message).message);
        }

        // unknown message
        throw new IOException(STRINGS[1] + message);
    }

    public void write(Message message) throws IOException {
        logSent(message);
        // Flushing is needed because the output is buffered; without it the peer could wait for a
        // message still held in the buffer.
        messageCodec.write(message, output);
        output.flush();
    }

    public Message read() throws IOException {
        // Blocks until the codec has decoded a whole message from the buffered input.
        Message message = messageCodec.read(input);
        logReceived(message);
        return message;
    }

    public void close() {
        // Only the underlying connection is closed; the buffered streams aren't closed separately.
        connection.close();
        logClosed();
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    private void logOpened() {
        boolean debugEnabled = ScpConnection.debugEnabled;
        // The level check skips String.format and the address lookups when FINE logging is off.
        if (debugEnabled || logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, String.format(STRINGS[3], connection.localAddress(), connection.remoteAddress()));
        }
    }

    private void logClosed() {
        boolean debugEnabled = ScpConnection.debugEnabled;
        if (debugEnabled || logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, String.format(STRINGS[5], connection.localAddress(), connection.remoteAddress()));
        }
    }

    private void logSent(Message message) {
        boolean debugEnabled = ScpConnection.debugEnabled;
        if (debugEnabled || logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, String.format(STRINGS[4], connection.localAddress(), connection.remoteAddress(), message));
        }
    }

    private void logReceived(Message message) {
        boolean debugEnabled = ScpConnection.debugEnabled;
        if (debugEnabled || logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, String.format(STRINGS[0], connection.localAddress(), connection.remoteAddress(), message));
        }
    }
}
