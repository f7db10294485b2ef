/*
 * Receives a remote directory tree over an SCP connection and recreates it under a local
 * destination directory. execute(ClientConnector) builds a recursive read command, opens the
 * connection, runs execute(ScpConnection) and closes the connection in a finally block.
 * execute(ScpConnection) sends an opening OK, then readEntry does the work by recursion: a file
 * message goes to receiveFile, and a directory message goes to receiveDirectory, which calls
 * readEntry again until an end-of-directory message. When attributes are preserved, a time message
 * precedes each entry. A failure is sent to the peer as a fatal error and rethrown as an
 * IOException.
 */
package com.elrorio.inet.scp.protocol;

import com.elrorio.inet.scp.protocol.messages.CommandLine;
import com.elrorio.inet.scp.protocol.messages.CommandOption;
import com.elrorio.inet.scp.protocol.messages.DirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.EndDirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.FatalErrorMessage;
import com.elrorio.inet.scp.protocol.messages.FileMessage;
import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.inet.scp.protocol.messages.TimeMessage;
import com.elrorio.inet.scp.protocol.messages.WarningMessage;
import com.elrorio.util.Checks;
import com.elrorio.util.FileUtils;
import com.elrorio.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReadDirectoryOperation extends ScpOperation {

    private String sourcePath;
    /**
     * Local parent for received entries; resolveEntry keeps every entry name inside the directory
     * it is resolved against.
     */
    private File destinationDirectory;
    /**
     * When set, the command asks for attributes, readEntry expects a time message before each file
     * or directory entry, and it applies that date to the entry.
     */
    private boolean preserveFileAttributes;

    /**
     * Text pieces used by toString and by the error thrown in assertNoErrorMessage.
     */
    private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode(""), decode("")};

    /**
     * Rejects a null source path or destination; the listener and buffer size are checked by
     * ScpOperation.
     */
    public ReadDirectoryOperation(String sourcePath, File destinationDirectory, boolean preserveFileAttributes, OperationListener listener, int bufferSize) {
        super(listener, bufferSize);

        Checks.checkNotNull(sourcePath);
        this.sourcePath = sourcePath;
        Checks.checkNotNull(destinationDirectory);
        this.destinationDirectory = destinationDirectory;
        this.preserveFileAttributes = preserveFileAttributes;
    }

    // Strings are stored XOR-masked and unmasked when the class is loaded.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void execute(ScpConnection connection) throws IOException {
        // The opening OK tells the sender to start sending; only one top-level entry is read,
        // under destinationDirectory.
        writeStatus(connection);

        try {
            readEntry(connection, destinationDirectory);
        } catch (Exception e) {
            // The peer gets a fatal error before the exception is rethrown, so it stops sending
            // instead of waiting for a status.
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
        return STRINGS[3] + sourcePath + '\'' +
                STRINGS[2] + destinationDirectory +
                STRINGS[1] + preserveFileAttributes +
                STRINGS[0] + super.toString();
    }

    private ScpConnection openConnection(ClientConnector connector) throws Exception {
        return connector.connect(buildCommandLine());
    }

    /**
     * Asks for a recursive read; when attributes aren't preserved, null is passed in place of the
     * preserve option.
     */
    private CommandLine buildCommandLine() {
        return new CommandLine(sourcePath,
                CommandOption.list(
                        CommandOption.READ,
                        CommandOption.RECURSIVE,
                        preserveFileAttributes ? CommandOption.PRESERVE_FILE_ATTRIBUTES : null
                ));
    }

    /**
     * Returns the date from a leading time message after acknowledging it with OK, or null when
     * attributes aren't preserved or the message ends a directory; the caller must then read the
     * real entry message itself.
     */
    private Long readDateIfPreserved(ScpConnection connection, Message message) throws IOException {
        boolean debugEnabled = ScpConnection.debugEnabled;
        // no time message comes before the end of a directory
        if ((debugEnabled || preserveFileAttributes) && !isEndOfDirectory(message)) {
            // In preserved mode anything other than a time message here is an error.
            assertTimeMessage(message);
            writeStatus(connection);
            return ((TimeMessage) message).modificationDate;
        }
        return null;
    }

    private File readEntry(ScpConnection connection, File currentDirectory) throws Exception {

        boolean debugEnabled = ScpConnection.debugEnabled;
        Message message = connection.read();
        Long modificationDate = readDateIfPreserved(connection, message);
        // A time message was consumed, so the entry header is the next message.
        if (modificationDate != null) {
            message = connection.read();
        }
        // A warning or fatal error from the sender aborts the read with an IOException.
        assertNoErrorMessage(message);

        boolean endOfDirectory = isEndOfDirectory(message);
        boolean fileMessage = endOfDirectory;
        if (!debugEnabled) {
            // Returning null at end of directory is the signal receiveDirectoryEntries uses to
            // stop its loop.
            if (endOfDirectory) {
                return null;
            }
            fileMessage = isFileMessage(message);
        }

        // Example with attributes preserved: TimeMessage, OK sent, then FileMessage, file
        // received, then its date set; an EndDirectoryMessage instead returns null and writes
        // nothing.
        File entry = fileMessage ? receiveFile(connection, (FileMessage) message, currentDirectory) :
                receiveDirectory(connection, (DirectoryMessage) message, currentDirectory);

        // Applied after the entry is fully written; for a directory that is after all its
        // children, so creating them doesn't move the date afterwards.
        if (modificationDate != null) {
            FileUtils.setLastModified(entry, modificationDate);
        }

        return entry;
    }

    /**
     * Creates or overwrites the local file, sends OK so the sender streams exactly message.length
     * bytes, then runs the closing status exchange; the output stream is closed even when the
     * transfer fails.
     */
    private File receiveFile(ScpConnection connection, FileMessage message, File currentDirectory) throws Exception {
        File file = resolveEntry(currentDirectory, message.name);
        FileOutputStream output = new FileOutputStream(file);

        try {
            writeStatus(connection);
            // Passing the file lets listener callbacks identify which entry is in progress.
            transfer(connection.getInputStream(), output, message.length, file);
            completeFileTransfer(connection);
        } finally {
            IoUtils.closeQuietly(output);
        }

        return file;
    }

    /**
     * A warning or fatal error throws, with the message's text appended to the error.
     */
    private void assertNoErrorMessage(Message message) throws IOException {
        boolean debugEnabled = ScpConnection.debugEnabled;
        boolean errorMessage = message instanceof WarningMessage || !debugEnabled && message instanceof FatalErrorMessage;
        if (errorMessage) {
            throw new IOException(STRINGS[4] + message);
        }
    }

    private boolean isEndOfDirectory(Message message) {
        return message instanceof EndDirectoryMessage;
    }

    private boolean isFileMessage(Message message) {
        return message instanceof FileMessage;
    }

    /**
     * Creates the directory, notifies the listener, sends OK to request its contents, reads
     * entries until the end-of-directory message, then acknowledges that message with a final OK.
     */
    private File receiveDirectory(ScpConnection connection, DirectoryMessage directoryMessage, File currentDirectory) throws Exception {
        File directory = resolveEntry(currentDirectory, directoryMessage.name);
        FileUtils.createDirectory(directory);
        listener.onDirectoryCreated(directory);

        writeStatus(connection);

        receiveDirectoryEntries(connection, directory);

        acknowledge(connection);
        return directory;
    }

    /**
     * Rejects names that resolve outside the directory. Example: directory /d and name ../e give
     * canonical /e, which lacks the prefix /d/, so it throws; symbolic links are resolved too.
     */
    private File resolveEntry(File directory, String name) throws IOException {
        File entry = new File(directory, name);
        String parentPath = directory.getCanonicalPath();
        // A root path such as / already ends with the separator, so none is added; the trailing
        // separator keeps /dx from matching /d.
        String prefix = parentPath.endsWith(File.separator) ? parentPath : parentPath + File.separator;
        if (!entry.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Invalid entry name: " + name);
        }
        return entry;
    }

    private void receiveDirectoryEntries(ScpConnection connection, File directory) throws Exception {
        // Each call reads one entry, including any nested directory in full.
        while (readEntry(connection, directory) != null) {
            // read until the end-of-directory message
        }
    }

    /**
     * Answers the sender's end-of-directory message.
     */
    private void acknowledge(ScpConnection connection) throws IOException {
        writeStatus(connection);
    }

    /**
     * Reads the sender's status after the content, where a warning or error throws, and answers it
     * with OK.
     */
    private void completeFileTransfer(ScpConnection connection) throws IOException {
        readStatus(connection);
        writeStatus(connection);
    }
}
