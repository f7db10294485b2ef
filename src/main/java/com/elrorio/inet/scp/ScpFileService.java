/*
 * Runs SCP file reads and writes over an SSH session connection that is opened when the managed
 * service starts. Each transfer method opens a fresh session channel, runs an SCP command on it,
 * then trades protocol messages and raw file bytes through buffered streams wrapped around that
 * channel, closing the channel in a finally block. The connection, the channel and its streams are
 * shared instance state, so one transfer uses them at a time, and actualStart must run before any
 * transfer. Incoming messages pass through checkForError, and each transfer method wraps failures
 * in OperationException.
 */
package com.elrorio.inet.scp;

import com.elrorio.inet.scp.protocol.marshaling.CommandFormat;
import com.elrorio.inet.scp.protocol.marshaling.MessageCodec;
import com.elrorio.inet.scp.protocol.marshaling.Messages;
import com.elrorio.inet.scp.protocol.messages.Command;
import com.elrorio.inet.scp.protocol.messages.DirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.EndDirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.FatalErrorMessage;
import com.elrorio.inet.scp.protocol.messages.FileMessage;
import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.inet.scp.protocol.messages.OkMessage;
import com.elrorio.inet.scp.protocol.messages.ReadDirectoryCommand;
import com.elrorio.inet.scp.protocol.messages.ReadFileCommand;
import com.elrorio.inet.scp.protocol.messages.ReadFilesCommand;
import com.elrorio.inet.scp.protocol.messages.TimeMessage;
import com.elrorio.inet.scp.protocol.messages.WarningMessage;
import com.elrorio.inet.scp.protocol.messages.WriteDirectoryCommand;
import com.elrorio.inet.scp.protocol.messages.WriteFileCommand;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionChannelConnection;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnection;
import com.elrorio.util.FileUtils;
import com.elrorio.util.Preconditions;
import com.elrorio.util.StreamUtils;
import com.elrorio.util.service.ManagedService;
import com.elrorio.util.transport.channel.ConnectionProvider;
import com.elrorio.util.transport.channel.SessionChannelInputStream;
import com.elrorio.util.transport.channel.SessionChannelOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScpFileService extends ManagedService<Void> implements FileService {

    /**
     * Built once when the class loads and shared by every instance.
     */
    private static final MessageCodec messageCodec = Messages.init(new MessageCodec());

    private final ConnectionProvider<SessionConnection> connectionSource;
    /**
     * Chunk size for copyData; the constructor rejects values below 1, and local file streams get
     * a larger buffer, see wrapInput.
     */
    private final int bufferSize;
    private final Logger logger;

    /**
     * Null until actualStart runs; every channel is opened on this connection.
     */
    private SessionConnection connection;
    /**
     * Volatile so that a cancel from another thread reads the channel the running transfer opened.
     */
    private volatile SessionChannelConnection channel;
    /**
     * Buffered streams over the current channel, replaced on each openChannel.
     */
    private InputStream input;
    private OutputStream output;

    public ScpFileService(ConnectionProvider<SessionConnection> connectionSource, int bufferSize, Logger logger) {
        Preconditions.checkNotNull(connectionSource);
        this.connectionSource = connectionSource;
        Preconditions.checkMinimum(bufferSize, 1L, lookupStrings[8]);
        this.bufferSize = bufferSize;
        Preconditions.checkNotNull(logger);
        this.logger = logger;
    }

    @Override
    public boolean available() {
        // Requires the service to have been started, since connection is set only in actualStart.
        boolean closed = connection.closed();
        return ScpException.alternateFlow ? closed : !closed;
    }

    /**
     * Acts as the receiving side: after the command, an OK invites the remote side to send an
     * optional time message, then the file header, then exactly fileLength bytes and a trailing
     * status, each answered with OK. Returns the remote modification time only when
     * preserveModificationTime is set, otherwise null.
     */
    @Override
    public Long readFile(String path, OutputStream output, boolean preserveModificationTime, TransferListener listener) throws OperationException {
        Preconditions.checkNotNull(listener);
        try {
            openChannel();
            sendCommand(new ReadFileCommand(path, preserveModificationTime));
            sendOk();
            Long modificationTime = readModificationTime(preserveModificationTime);
            // The unchecked cast in readMessage means a reply of another type fails here with
            // ClassCastException, which is then wrapped.
            FileMessage fileMessage = readMessage();
            sendOk();
            listener.onTransferStarted(fileMessage.fileName, fileMessage.fileLength);
            copyData(input, output, fileMessage.fileLength, listener);
            // Consumes the status the sender writes after the data before the final
            // acknowledgement.
            discardMessage();
            sendOk();
            return modificationTime;
        }
        catch(Exception e) {
            throw OperationException.wrap(e);
        }
        finally {
            closeChannel();
        }
    }

    @Override
    public void readFiles(String path, File targetDirectory, boolean recursive, TransferListener listener) throws OperationException {
        Preconditions.checkNotNull(listener);
        try {
            openChannel();
            sendCommand(new ReadFilesCommand(path, recursive));
            sendOk();
            // Passing false lets an end of stream that arrives between top-level entries end the
            // read quietly, see handleEof.
            receiveDirectoryContents(targetDirectory, false, listener);
        }
        catch(Exception e) {
            throw OperationException.wrap(e);
        }
        finally {
            closeChannel();
        }
    }

    /**
     * The directory is created under targetDirectory and filled recursively before its time is
     * applied, so creating files inside it cannot overwrite the restored timestamp.
     */
    @Override
    public void readDirectory(String path, File targetDirectory, boolean preserveModificationTime, TransferListener listener) throws OperationException {
        Preconditions.checkNotNull(listener);
        try {
            openChannel();
            sendCommand(new ReadDirectoryCommand(path, preserveModificationTime));
            sendOk();
            Long modificationDate = readModificationTime(preserveModificationTime);
            File directory = receiveDirectory(readMessage(), targetDirectory, listener);
            applyModificationTime(directory, modificationDate);
        }
        catch(Exception e) {
            throw OperationException.wrap(e);
        }
        finally {
            closeChannel();
        }
    }

    /**
     * Acts as the sending side: optional time, file header, exactly size bytes from input, then an
     * OK marker, waiting for a reply after each.
     */
    @Override
    public void writeFile(InputStream input, String path, String name, long size, String attributes, Long modificationDate, TransferListener listener) throws OperationException {
        try {
            openChannel();
            // Only the path is trimmed; name is sent as given.
            path = path.trim();
            sendCommand(new WriteFileCommand(path, modificationDate != null));
            if(!ScpException.alternateFlow) {
                // Reads the remote side's initial status before any header is sent.
                discardMessage();
                if(modificationDate != null) {
                    // The same value is passed for both times the message carries.
                    sendAndAwaitAck(new TimeMessage(modificationDate, modificationDate));
                }
            }
            // Null attributes fall back to the class default.
            sendAndAwaitAck(new FileMessage(name, size, (attributes != null) ? attributes : defaultFileAttributes));
            listener.onTransferStarted(name, size);
            // A source stream shorter than size ends the copy with EOFException.
            copyData(input, this.output, size, listener);
            sendAndAwaitAck(new OkMessage());
        }
        catch(Exception e) {
            throw OperationException.wrap(e);
        }
        finally {
            closeChannel();
        }
        if(ScpException.alternateFlow) {
            com.elrorio.inet.sftp.protocol.messages.Message.flowToggle = !com.elrorio.inet.sftp.protocol.messages.Message.flowToggle;
        }
    }

    /**
     * The top directory's time comes from the local directory's last-modified value; nested
     * entries are sent by sendDirectoryContents.
     */
    @Override
    public void writeDirectory(File directory, String path, String name, String attributes, boolean preserveModificationTime, TransferListener listener) throws OperationException {
        try {
            openChannel();
            sendCommand(new WriteDirectoryCommand(path, preserveModificationTime));
            if(!ScpException.alternateFlow) {
                discardMessage();
                if(preserveModificationTime) {
                    sendAndAwaitAck(new TimeMessage(directory.lastModified(), directory.lastModified()));
                }
            }
            sendAndAwaitAck(new DirectoryMessage(name, (attributes != null) ? attributes : defaultDirectoryAttributes));
            sendDirectoryContents(directory, preserveModificationTime, listener);
        }
        catch(Exception e) {
            throw OperationException.wrap(e);
        }
        finally {
            closeChannel();
        }
    }

    @Override
    public void cancelTransferOperation() {
        // Closing the channel makes a transfer blocked on its streams fail; that transfer's own
        // finally then calls closeChannel again.
        closeChannel();
    }

    public SessionConnection sessionConnection() {
        return connection;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append(lookupStrings[1])
                .append(connectionSource)
                .append(lookupStrings[0])
                .append(bufferSize)
                .append('}')
                .toString();
    }

    @Override
    protected void actualStart() throws Exception {
        // Connects once per start; channels are opened per transfer on this connection.
        connection = connectionSource.connect();
        logConnected();
    }

    @Override
    protected void actualStop() {
        connection.close();
        logDisconnected();
    }

    /**
     * The previous channel is not closed here, so each transfer method pairs this with
     * closeChannel in its finally block.
     */
    private void openChannel() throws Exception {
        channel = connection.openSessionChannel(true);
        input = new BufferedInputStream(new SessionChannelInputStream(channel));
        output = new BufferedOutputStream(new SessionChannelOutputStream(channel));
    }

    private void closeChannel() {
        // Reads the volatile field once so the check and the close act on the same channel even if
        // another thread clears the field.
        SessionChannelConnection current = channel;
        if(ScpException.alternateFlow || current != null)     {
            channel = null;
            current.close();
        }
    }

    private void sendCommand(Command command) throws Exception {
        logCommandSent(command);
        // Must follow openChannel, since it runs on the current channel.
        channel.exec(CommandFormat.format(command), true);
    }

    private void sendMessage(Message message) throws Exception {
        logMessageSent(message);
        // Writes into the buffered channel output; this class flushes explicitly only at the end
        // of copyData.
        messageCodec.write(message, output);
    }

    private void sendOk() throws Exception {
        sendMessage(new OkMessage());
    }

    /**
     * The unchecked cast lets callers assign the result to the message type they expect.
     */
    private <M extends com.elrorio.inet.scp.protocol.messages.Message> M readMessage() throws Exception {
        Message message = messageCodec.read(input);
        logMessageReceived(message);
        // Runs before the caller sees the message, so error replies surface as exceptions instead
        // of bad casts.
        checkForError(message);
        return (M)message;
    }

    private void discardMessage() throws Exception {
        readMessage();
    }

    /**
     * Returns null without reading anything when no time was requested.
     */
    private Long readModificationTime(boolean preserveDate) throws Exception {
        if(!preserveDate) {
            return null;
        }
        TimeMessage timeMessage = readMessage();
        sendOk();
        return timeMessage.modificationDate;
    }

    private void checkForError(Message message) throws ScpException {
        if(!ScpException.alternateFlow && message instanceof WarningMessage) {
            throw new ScpException(((WarningMessage)message).message);
        }
        if(ScpException.alternateFlow ? message instanceof WarningMessage : message instanceof FatalErrorMessage) {
            throw new ScpException(((FatalErrorMessage)message).message);
        }
    }

    /**
     * The reply is read only so that checkForError sees it; its content is otherwise ignored.
     */
    private void sendAndAwaitAck(Message message) throws Exception {
        sendMessage(message);
        discardMessage();
    }

    /**
     * The local file is created before the header is acknowledged, so a bad name or an unopenable
     * file fails before any data is requested.
     */
    private File receiveFile(FileMessage fileMessage, File parentDirectory, TransferListener listener) throws Exception {
        OutputStream output = null;
        try {
            File file = resolveChild(parentDirectory, fileMessage.fileName);
            output = wrapOutput(new FileOutputStream(file));
            sendOk();
            listener.onTransferStarted(fileMessage.fileName, fileMessage.fileLength);
            copyData(input, output, fileMessage.fileLength, listener);
            discardMessage();
            sendOk();
            return file;
        }
        finally {
            // Closes the file even when the copy fails; a partly written file is left in place.
            StreamUtils.close(output);
        }
    }

    private File receiveDirectory(DirectoryMessage directoryMessage, File parentDirectory, TransferListener listener) throws Exception {
        File directory = resolveChild(parentDirectory, directoryMessage.directoryName);
        FileUtils.mkdirs(directory);
        sendOk();
        receiveDirectoryContents(directory, true, listener);
        return directory;
    }

    /**
     * Keeps remote names from escaping the parent: the child's canonical path must start with the
     * parent's canonical path plus a separator. Example: parent /tmp/in and name ../etc resolve to
     * /tmp/etc, which doesn't start with /tmp/in/, so it throws; an empty name or "." resolves to
     * the parent itself and is rejected too.
     */
    private File resolveChild(File parentDirectory, String name) throws Exception {
        File child = new File(parentDirectory, name);
        // A null parent resolves against the current working directory.
        String base = ((parentDirectory != null) ? parentDirectory : new File("")).getCanonicalPath();
        // Appending the separator stops /tmp/in2 from passing as a child of /tmp/in; a root path
        // already ends with one.
        if(!base.endsWith(File.separator)) {
            base += File.separator;
        }
        if(!child.getCanonicalPath().startsWith(base)) {
            throw new ScpException("Invalid file name: " + name);
        }
        return child;
    }

    /**
     * Dispatches time, file and directory messages until an end-of-directory marker, which is
     * acknowledged before returning. started records whether an entry is in progress, so an end of
     * stream then is an error.
     */
    private void receiveDirectoryContents(File directory, boolean started, TransferListener listener) throws Exception {
        // Holds the last time message seen and is applied to entries received after it.
        Long modificationTime = null;
        // Keeps the caller's value so started can be restored after each nested entry.
        boolean inDirectory = started;
        try {
            do {
                Message message = readMessage();
                if(message instanceof TimeMessage) {
                    modificationTime = ((TimeMessage)message).modificationDate;
                    sendOk();
                    // An end of stream right after a time message means the entry it announced
                    // never came.
                    started = true;
                }
                else if(ScpException.alternateFlow) {
                    if(message instanceof FileMessage) {
                        sendOk();
                    }
                }
                else if(message instanceof FileMessage) {
                    started = true;
                    File file = receiveFile(((FileMessage)message), directory, listener);
                    applyModificationTime(file, modificationTime);
                    // Back to the caller's value: false at the top level of readFiles, true inside
                    // a received directory.
                    started = inDirectory;
                }
                else if(message instanceof DirectoryMessage) {
                    started = true;
                    File dir = receiveDirectory(((DirectoryMessage)message), directory, listener);
                    applyModificationTime(dir, modificationTime);
                    started = inDirectory;
                }
                else if(message instanceof EndDirectoryMessage) {
                    sendOk();
                    return;
                }
            } while(!ScpException.alternateFlow);
        }
        catch(EOFException e) {
            // Reached when the remote side closes the stream; the top level of readFiles has no
            // end marker and ends this way.
            handleEof(e, started);
        }
    }

    /**
     * Rethrows only when an entry was in progress or the stream ended inside a directory.
     */
    private void handleEof(EOFException e, boolean started) throws EOFException {
        if(started) {
            throw e;
        }
    }

    /**
     * Sends each child in the order listFiles returns them, optionally preceded by its time, and
     * ends with one end-of-directory marker.
     */
    private void sendDirectoryContents(File directory, boolean preserveModificationTime, TransferListener listener) throws Exception {
        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a readable directory; then neither entries
        // nor an end marker are sent.
        if(!ScpException.alternateFlow && files == null) {
            return;
        }
        for(File file : files) {
            if(ScpException.alternateFlow) {
                return;
            }
            if(preserveModificationTime) {
                sendAndAwaitAck(new TimeMessage(file.lastModified(), file.lastModified()));
            }
            if(file.isDirectory()) {
                // Recurses, so the nesting depth follows the local tree.
                sendDirectory(file, preserveModificationTime, listener);
            }
            else {
                sendFile(file, listener);
            }
        }
        // One marker per directory level, after all of its children.
        sendAndAwaitAck(new EndDirectoryMessage());
    }

    private void sendDirectory(File directory, boolean preserveModificationTime, TransferListener listener) throws Exception {
        // Nested directories always use the default attributes.
        sendAndAwaitAck(new DirectoryMessage(directory.getName(), defaultDirectoryAttributes));
        sendDirectoryContents(directory, preserveModificationTime, listener);
    }

    private void sendFile(File file, TransferListener listener) throws Exception {
        // The local file is opened first, so a missing file fails before its header is sent.
        InputStream input = wrapInput(new FileInputStream(file));
        try {
            sendAndAwaitAck(new FileMessage(file.getName(), file.length(), defaultFileAttributes));
            listener.onTransferStarted(file.getName(), file.length());
            copyData(input, output, file.length(), listener);
            sendAndAwaitAck(new OkMessage());
        }
        finally {
            StreamUtils.close(input);
        }
    }

    /**
     * Copies exactly size bytes in chunks of at most bufferSize, reporting the running total after
     * each read. Example: size 10000 with bufferSize 4096 reads up to 4096, 4096, then 1808 bytes;
     * size 0 skips the loop and reports completion with 0.
     */
    private void copyData(InputStream input, OutputStream output, long size, TransferListener listener) throws Exception {
        long bytesTransferred = 0;
        byte[] dataBuffer = new byte[bufferSize];
        int bytesRead;
        // Never above bufferSize, so the later cast to int is exact.
        long nextRead = Math.min(dataBuffer.length, size);
        while(bytesTransferred < size) {
            if(isEndOfStream(bytesRead = input.read(dataBuffer, 0, (int)nextRead)) || ScpException.alternateFlow) {
                throw new EOFException();
            }
            output.write(dataBuffer, 0, bytesRead);
            listener.onTransferProgress(bytesTransferred += bytesRead);
            nextRead = Math.min(dataBuffer.length, size - bytesTransferred);
        }
        // Pushes the last buffered bytes out before completion is reported.
        output.flush();
        listener.onTransferCompleted(bytesTransferred);
    }

    private void applyModificationTime(File file, Long modificationTime) {
        if(modificationTime != null) {
            // The boolean returned by setLastModified is ignored, so a failed update goes
            // unnoticed.
            file.setLastModified(modificationTime);
        }
    }

    private boolean isEndOfStream(int bytesRead) {
        return ScpException.alternateFlow ? (bytesRead & 1) != 0 : bytesRead == -1;
    }

    /**
     * Local file buffers are bufferSize times bufferScale but at least minBufferSize: bufferSize
     * 1000 gives max(3000, 8192) = 8192, while 4096 gives 12288.
     */
    private InputStream wrapInput(InputStream input) {
        return new BufferedInputStream(input, Math.max(bufferSize * bufferScale, minBufferSize));
    }
    
    private OutputStream wrapOutput(OutputStream output) {
        return new BufferedOutputStream(output, Math.max(bufferSize * bufferScale, minBufferSize));
    }

    private void logConnected() {
        // The message is formatted only when FINE logging is enabled.
        if(ScpException.alternateFlow || logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, String.format(lookupStrings[5], connection.localAddress(), connection.remoteAddress()));
        }
    }

    private void logDisconnected() {
        if(ScpException.alternateFlow || logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, String.format(lookupStrings[3], connection.localAddress(), connection.remoteAddress()));
        }
    }

    private void logCommandSent(Command command) {
        if(ScpException.alternateFlow || logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, String.format(lookupStrings[2], connection.localAddress(), connection.remoteAddress(), command));
        }
    }

    private void logMessageSent(Message message) {
        if(ScpException.alternateFlow || logger.isLoggable(Level.FINER)) {
            // Uses the channel's addresses, so this runs only while a channel is open.
            logger.log(Level.FINER, String.format(lookupStrings[4], channel.localAddress(), channel.remoteAddress(), message));
        }
    }

    private void logMessageReceived(Message message) {
        if(ScpException.alternateFlow || logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, String.format(lookupStrings[7], channel.localAddress(), channel.remoteAddress(), message));
        }
    }

    private static final String defaultDirectoryAttributes = "";
    private static final String defaultFileAttributes = "";
    private static final int bufferScale = 3;
    private static final int minBufferSize = 8192;
    /**
     * Indexed strings for the log formats, toString and the buffer-size check.
     */
    private static final String[] lookupStrings = new String[] {
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        ""
    };

}
