/*
 * Uploads the bytes of one input stream as a single remote file over SCP. The caller supplies the
 * stream, its exact length, the remote name and an optional modification time. With a
 * ClientConnector, a write command line is built, adding the preserve option only when a time is
 * given, and the connection is closed afterwards. On a connection, the remote status is read, then
 * an optional time message and a file message with name, length and mode are exchanged. The
 * content is copied and an OK message ends it.
 */
package com.elrorio.inet.scp.protocol;

import com.elrorio.inet.scp.protocol.messages.CommandLine;
import com.elrorio.inet.scp.protocol.messages.CommandOption;
import com.elrorio.inet.scp.protocol.messages.FileMessage;
import com.elrorio.inet.scp.protocol.messages.OkMessage;
import com.elrorio.inet.scp.protocol.messages.TimeMessage;
import com.elrorio.util.Checks;
import com.elrorio.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;

public class WriteFileOperation extends ScpOperation {

    protected InputStream source;
    protected String destinationPath;
    protected String destinationName;
    /**
     * Announced in the file message before any content is sent, so it must equal the number of
     * bytes the stream supplies.
     */
    protected long lengthBytes;
    /**
     * May be null, which skips both the time message and the preserve option.
     */
    protected Long modificationDate;
    protected String fileMode;
    private static final String[] TEXTS;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        TEXTS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            TEXTS[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR obfuscation applied to the string table.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public WriteFileOperation(InputStream source, String destinationPath, String destinationName, long lengthBytes, Long modificationDate, String fileMode, OperationListener listener, int bufferSize) {
        super(listener, bufferSize);
        Checks.notNull(source);
        this.source = source;
        Checks.notNull(destinationPath);
        this.destinationPath = destinationPath;
        Checks.notNull(destinationName);
        this.destinationName = destinationName;
        // Checked against a lower bound of 0, with table entry 0 as the message, so an empty
        // upload of length 0 is allowed.
        Checks.notLessThan(lengthBytes, 0L, TEXTS[0]);
        this.lengthBytes = lengthBytes;
        this.modificationDate = modificationDate;
        Checks.notNull(fileMode);
        this.fileMode = fileMode;
    }

    public WriteFileOperation(InputStream source, String destinationPath, String destinationName, long lengthBytes, Long modificationDate, OperationListener listener, int bufferSize) {
        // Table entry 1 supplies the default file mode.
        this(source, destinationPath, destinationName, lengthBytes, modificationDate, TEXTS[1], listener, bufferSize);
    }

    @Override
    public void execute(ScpConnection connection) throws IOException {
        readStatus(connection);
        // The time and file messages sit outside the try block, so a failure while exchanging them
        // propagates without an error reply. Only failures while copying content or sending OK
        // trigger writeError.
        writeTimeMessage(connection);
        writeFileMessage(connection);
        try {
            writeContent(connection);
            writeOk(connection);
        } catch (Exception e) {
            writeError(connection, e);
            throw IoUtils.toIoException(e);
        }
    }

    public void execute(ClientConnector connector) throws IOException {
        ScpConnection connection = null;
        try {
            connection = openConnection(connector);
            execute(connection);
        } catch (Exception e) {
            throw IoUtils.toIoException(e);
        } finally {
            // Runs on success and failure alike; connection is null if connect threw.
            close(connection);
        }
    }

    @Override
    public String toString() {
        boolean flag = ScpConnection.flag;
        String result = TEXTS[8] + source +
                TEXTS[4] + destinationPath + '\'' +
                TEXTS[7] + destinationName + '\'' +
                TEXTS[6] + lengthBytes +
                TEXTS[3] + modificationDate +
                TEXTS[2] + fileMode + '\'' +
                TEXTS[5] + super.toString();
        if (flag) {
            int state = Checks.state;
            state++;
            Checks.state = state;
        }
        return result;
    }

    private ScpConnection openConnection(ClientConnector connector) throws Exception {
        return connector.connect(buildCommandLine());
    }

    /**
     * For example, a null modificationDate yields only the write option, while any non-null value
     * adds the preserve option to match the time message sent later.
     */
    private CommandLine buildCommandLine() {
        return new CommandLine(destinationPath, CommandOption.list(
                CommandOption.WRITE,
                modificationDate != null ? CommandOption.PRESERVE_FILE_ATTRIBUTES : null
        ));
    }

    private void writeTimeMessage(ScpConnection connection) throws IOException {
        if (modificationDate != null) {
            // The single value is used for both timestamps.
            connection.exchange(new TimeMessage(modificationDate, modificationDate));
        }
    }

    private void writeFileMessage(ScpConnection connection) throws IOException {
        connection.exchange(new FileMessage(destinationName, lengthBytes, fileMode));
    }

    private void writeOk(ScpConnection connection) throws IOException {
        connection.exchange(new OkMessage());
    }

    private void writeContent(ScpConnection connection) throws Exception {
        // Copies exactly lengthBytes from the stream. Unlike the directory upload, null is passed
        // in place of a File.
        transfer(source, connection.getOutputStream(), lengthBytes, null);
    }

}
