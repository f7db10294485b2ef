/*
 * Receives a single remote file over an SCP connection and streams its bytes into a
 * caller-supplied OutputStream. execute(ClientConnector) builds a read command, opens the
 * connection, runs execute(ScpConnection) and closes it in a finally block. The protocol order is:
 * send OK, read and acknowledge a time message if attributes are preserved, read and acknowledge
 * the file header, copy exactly the announced length, then read the sender's status and reply OK.
 * The date from the time message stays in sourceModificationDate for the caller to read after
 * execute.
 */
package com.elrorio.inet.scp.protocol;

import com.elrorio.inet.scp.protocol.messages.CommandLine;
import com.elrorio.inet.scp.protocol.messages.CommandOption;
import com.elrorio.inet.scp.protocol.messages.FileMessage;
import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.util.Checks;
import com.elrorio.util.IoUtils;

import java.io.IOException;
import java.io.OutputStream;

public class ReadFileOperation extends ScpOperation {

    protected String sourcePath;
    /**
     * Receives the file bytes; transfer flushes it but nothing here closes it, so the caller keeps
     * ownership.
     */
    protected OutputStream destination;
    /**
     * Date from the latest run's time message, or null when attributes weren't requested; cleared
     * at the start of each execute.
     */
    protected Long sourceModificationDate;
    protected boolean preserveFileAttributes;

    /**
     * Text pieces used by toString and by the error thrown in assertFileMessage.
     */
    private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    /**
     * Rejects a null destination or source path; the listener and buffer size are checked by
     * ScpOperation.
     */
    public ReadFileOperation(String sourcePath, OutputStream destination, boolean preserveFileAttributes, OperationListener listener, int bufferSize) {
        super(listener, bufferSize);

        Checks.checkNotNull(destination);
        this.destination = destination;
        Checks.checkNotNull(sourcePath);
        this.sourcePath = sourcePath;
        this.preserveFileAttributes = preserveFileAttributes;
    }

    // Strings are stored XOR-masked and unmasked when the class is loaded.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Only meaningful after execute, and null when attributes weren't preserved.
     */
    public Long getSourceModificationDate() {
        return sourceModificationDate;
    }

    @Override
    public void execute(ScpConnection connection) throws IOException {
        // Clearing first keeps a date from an earlier run from being reported for this one.
        resetModificationDate();
        writeStatus(connection);
        fetchSourceModificationDate(connection);

        // The header is read outside the try, so a bad header is thrown without a fatal error
        // being sent to the peer.
        FileMessage fileMessage = readFileHeader(connection);

        try {
            transferContent(connection, fileMessage);
            completeTransfer(connection);
        } catch (Exception e) {
            // Failures while copying content are reported to the peer before being rethrown.
            writeError(connection, e);
            throw IoUtils.toIoException(e);
        }
    }

    /**
     * Opens its own connection and closes it in finally, even when connect or the transfer throws;
     * checked exceptions are rethrown as IOException.
     */
    public void execute(ClientConnector connector) throws IOException {
        ScpConnection connection = null;
        try {
            connection = openConnection(connector);
            execute(connection);
        } catch (Exception e) {
            throw IoUtils.toIoException(e);
        } finally {
            close(connection);
        }
    }

    @Override
    public String toString() {
        return STRINGS[2] + sourcePath + '\'' +
                STRINGS[3] + destination +
                STRINGS[4] + preserveFileAttributes +
                STRINGS[0] + sourceModificationDate +
                STRINGS[1] + super.toString();
    }

    private ScpConnection openConnection(ClientConnector connector) throws Exception {
        return connector.connect(buildCommandLine());
    }

    /**
     * A non-recursive read; when attributes aren't preserved, null is passed in place of the
     * preserve option.
     */
    private CommandLine buildCommandLine() {
        return new CommandLine(sourcePath,
                CommandOption.list(
                        CommandOption.READ,
                        preserveFileAttributes ? CommandOption.PRESERVE_FILE_ATTRIBUTES : null
                ));
    }

    private void resetModificationDate() {
        sourceModificationDate = null;
    }

    private void fetchSourceModificationDate(ScpConnection connection) throws IOException {
        boolean debugEnabled = ScpConnection.debugEnabled;
        if (debugEnabled || preserveFileAttributes) {
            sourceModificationDate = getModificationDate(connection);
        }
    }

    /**
     * Requires a FileMessage and answers it with OK, which tells the sender to start streaming
     * content; any other exception is wrapped as an IOException.
     */
    private FileMessage readFileHeader(ScpConnection connection) throws IOException {
        try {
            Message message = connection.read();
            assertFileMessage(message);

            writeStatus(connection);
            return (FileMessage) message;
        } catch (Exception e) {
            throw IoUtils.toIoException(e);
        }
    }

    private void assertFileMessage(Message message) throws IOException {
        if (!(message instanceof FileMessage)) {
            throw new IOException(STRINGS[5] + message);
        }
    }

    private void completeTransfer(ScpConnection connection) throws IOException {
        // The sender's status after the content is checked before the final OK.
        readStatus(connection);
        writeStatus(connection);
    }

    private void transferContent(ScpConnection connection, FileMessage fileMessage) throws Exception {
        // There is no local file, so listener callbacks get null for it.
        transfer(connection.getInputStream(), destination, fileMessage.length, null);
    }

}
