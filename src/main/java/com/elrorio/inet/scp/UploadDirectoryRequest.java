/*
 * Uploads a set of local files and directories over an SSH connection as one recursive copy under
 * the remote name. execute opens a ClientSession and waits for the remote side's first status. It
 * then sends a time message and a directory message for remoteName, and walks each chosen entry
 * depth first through uploadEntry, which either recurses via uploadDirectory or streams bytes via
 * uploadFile. Every request is checked with assertStatusOk, so the first non-OK reply raises, and
 * the finally block closes the session either way.
 */
package com.elrorio.inet.scp;

import com.elrorio.inet.scp.messages.CdupMessage;
import com.elrorio.inet.scp.messages.DirectoryMessage;
import com.elrorio.inet.scp.messages.FileMessage;
import com.elrorio.inet.ssh.SshConnection;
import com.elrorio.util.Assert;
import com.elrorio.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class UploadDirectoryRequest
    extends AbstractRequest {

    private static final String commandName =
        "".replaceAll(" ", "");

    /**
     * Kept as a private copy: setFiles and getFiles both clone the array, so later changes by the
     * caller do not reach the request.
     */
    private File[] files;

    public UploadDirectoryRequest(final MessageFactory messageFactory) {
        super(messageFactory);
    }

    public final File[] getFiles() {
        return files.clone();
    }

    public final void setFiles(final File[] files) {
        Assert.checkNotNull(files);
        this.files = files.clone();
    }

    /**
     * A null or empty array makes the request invalid, in addition to whatever the base class
     * checks.
     */
    public final boolean isValid() {
        return super.isValid() && (files != null) && (files.length > 0);
    }

    public final void execute(final SshConnection connection)
            throws IOException {
        Assert.checkState(isValid(), messages[1]);
        ClientSession session = new ClientSession(connection, getCommandLine(commandName), messageFactory);
        session.setUploadingBufferSize(bufferSize);
        session.setListener(listener);
        try {
            session.assertStatusOk(session.receiveMessage());
            // The time sent before the wrapping remote directory comes from the first entry,
            // because that directory has no local file of its own.
            sendFileTime(files[0].lastModified(), session);
            session.assertStatusOk(session.sendRequest(new DirectoryMessage(remoteName)));
            for (int i = 0; i < files.length; i++) {
                uploadEntry(files[i], session);
            }
            // Closes the wrapping directory opened for remoteName, so the number of directory
            // messages and cdup messages stays matched.
            session.assertStatusOk(session.sendRequest(new CdupMessage()));
        } finally {
            session.close();
        }
    }

    protected final String getCommandLine(final String command) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(command);
        buffer.append(preserveTime ? messages[0] : "");
        buffer.append("");
        buffer.append(remotePath);
        buffer.append("");

        return buffer.toString();
    }

    private void uploadEntry(final File file, final ClientSession session)
            throws IOException {
        // Every entry, file or directory, is preceded by its own time message, so nested entries
        // keep their modification times too.
        sendFileTime(file.lastModified(), session);
        if (file.isDirectory()) {
            uploadDirectory(file, session);
        } else {
            uploadFile(file, session);
        }
    }

    private void uploadDirectory(final File directory, final ClientSession session)
            throws IOException {
        session.assertStatusOk(session.sendRequest(new DirectoryMessage(directory.getName())));
        // listFiles returns null on an I/O error or a non-directory, which is reported as
        // FileNotFoundException with the path.
        File[] files = directory.listFiles();
        if (files == null) {
            throw new FileNotFoundException(directory.getPath());
        }
        for (int i = 0; i < files.length; i++) {
            uploadEntry(files[i], session);
        }
        session.assertStatusOk(session.sendRequest(new CdupMessage()));
    }

    private void uploadFile(final File file, final ClientSession session)
            throws IOException {
        session.assertStatusOk(session.sendRequest(new FileMessage(file.getName(), file.length())));
        // The stream is opened only after the remote side has accepted the file header, and the
        // finally block closes it whether upload or the closing status check fails.
        InputStream input = new FileInputStream(file);
        session.setFilename(file.getName());
        try {
            session.upload(input, file.length());
            // After the raw bytes, this side sends an OK status to end the file data, and the
            // reply to it must also be OK.
            session.assertStatusOk(session.sendRequest(STATUS_OK));
        } finally {
            StreamUtils.closeQuietly(input);
        }
    }

    private static final String[] messages = new String[] { "".replaceAll(" ", ""),
                                                            "".replaceAll(" ", "")};

}
