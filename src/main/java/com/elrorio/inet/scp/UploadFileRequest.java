/*
 * Uploads the contents of a caller-supplied stream to a single remote file over an SSH connection.
 * The caller sets file, input and a modification time. execute then waits for the remote side's
 * first status and sends a time message. Next it sends a file header carrying remoteName and a
 * size, then the stream bytes and a closing OK status, checking each reply and closing the session
 * in finally.
 */
package com.elrorio.inet.scp;

import com.elrorio.inet.scp.messages.FileMessage;
import com.elrorio.inet.ssh.SshConnection;
import com.elrorio.util.Assert;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class UploadFileRequest
    extends AbstractRequest {

    private static final String commandName =
        "".replaceAll(" ", "");

    private File file;
    private InputStream input;
    /**
     * Sent as the file's time in place of file.lastModified(); it stays zero if never set.
     */
    private long fileModificationTime;

    public UploadFileRequest(final MessageFactory messageFactory) {
        super(messageFactory);
    }

    public final void setFile(final File file) {
        this.file = file;
    }

    public final File getFile() {
        return file;
    }

    public final InputStream getInput() {
        return input;
    }

    public final void setInput(final InputStream input) {
        this.input = input;
    }

    public final long getFileModificationTime() {
        return fileModificationTime;
    }

    public final void setFileModificationTime(final long fileModificationTime) {
        this.fileModificationTime = fileModificationTime;
    }

    public final boolean isValid() {
        // Both are needed: file only supplies the size, while input supplies the bytes.
        return super.isValid() && (input != null) && (file != null);
    }

    public final void execute(final SshConnection connection)
            throws IOException {
        Assert.checkState(isValid(), validationMessage);
        ClientSession session = new ClientSession(connection, getCommandLine(commandName), messageFactory);
        session.setUploadingBufferSize(bufferSize);
        session.setFilename(remoteName);
        session.setListener(listener);
        try {
            session.assertStatusOk(session.receiveMessage());
            sendFileTime(fileModificationTime, session);
            // The same size is declared in the header and passed to upload, so input is expected
            // to yield exactly file.length() bytes.
            long fileSize = getFile().length();
            session.assertStatusOk(session.sendRequest(new FileMessage(remoteName, fileSize)));
            // input is not closed here; closing it stays with whoever set it.
            session.upload(input, fileSize);
            session.assertStatusOk(session.sendRequest(STATUS_OK));
        } finally {
            session.close();
        }
    }

    private static final String validationMessage =
        "".replaceAll(" ", "");
}
