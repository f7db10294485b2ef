/*
 * Uploads a local directory tree to a remote path over an SCP connection. A caller either passes
 * an already open ScpConnection to execute or passes a ClientConnector. With a connector, a
 * command line with the write and recursive options is built, plus the preserve option when
 * requested, and the connection is opened, used and then closed. The transfer first reads the
 * remote status, then walks the tree depth-first, sending for each directory an optional time
 * message, a directory message, its children and an end-directory message. A failure during the
 * walk is reported to the remote side as an error and rethrown as an IOException.
 */
package com.elrorio.inet.scp.protocol;

import com.elrorio.inet.scp.protocol.messages.CommandLine;
import com.elrorio.inet.scp.protocol.messages.CommandOption;
import com.elrorio.inet.scp.protocol.messages.DirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.EndDirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.FileMessage;
import com.elrorio.inet.scp.protocol.messages.OkMessage;
import com.elrorio.inet.scp.protocol.messages.TimeMessage;
import com.elrorio.util.Checks;
import com.elrorio.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class WriteDirectoryOperation extends ScpOperation {

	private File directory;
	private String remotePath;
	private boolean preserveAttributes;
	private String directoryMode;
	private String fileMode;
	/**
	 * String table filled once when the class loads; it supplies the default modes and the labels
	 * used by toString.
	 */
	private static final String[] TEXTS;

	static {
		String[] encoded = {"", "", "", "", "", "", "", ""};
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
			// The key depends on the character's position modulo 5, so the pattern repeats every
			// five characters; for example, index 7 takes the key for position 2.
			switch (i % 5) {
				case 0:
					key = 81;
					break;
				case 1:
					key = 81;
					break;
				case 2:
					key = 97;
					break;
				case 3:
					key = 6;
					break;
				default:
					key = 65;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

    /**
     * Each reference argument except listener goes through Checks.notNull before it is stored.
     * Both modes are sent as given in every directory and file message.
     */
    public WriteDirectoryOperation(File directory, String remotePath, boolean preserveAttributes, String directoryMode, String fileMode, OperationListener listener, int bufferSize) {
        super(listener, bufferSize);
        Checks.notNull(directory);
        this.directory = directory;
        Checks.notNull(remotePath);
        this.remotePath = remotePath;
        this.preserveAttributes = preserveAttributes;
        Checks.notNull(directoryMode);
        this.directoryMode = directoryMode;
        Checks.notNull(fileMode);
        this.fileMode = fileMode;
    }

    public WriteDirectoryOperation(File directory, String remotePath, boolean preserveAttributes, OperationListener listener, int bufferSize) {
        // Table entries 1 and 0 supply the default directory and file modes.
        this(directory, remotePath, preserveAttributes, TEXTS[1], TEXTS[0], listener, bufferSize);
    }

    @Override
	public void execute(ScpConnection connection) throws IOException {
		// The remote status is read before any message is sent. A failure here propagates without
		// an error reply, because it happens outside the try block.
		readStatus(connection);
		try {
			writeDirectory(connection, directory);
		} catch (Exception e) {
			// The error reply goes out before the exception is converted, so the peer learns the
			// upload stopped instead of waiting for more messages.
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
			// Runs whether connecting or transferring failed; connection is still null if connect
			// threw.
			close(connection);
		}
	}

	@Override
	public String toString() {
		boolean flag = ScpConnection.flag;
		String result = TEXTS[4] + directory +
				TEXTS[6] + remotePath + '\'' +
				TEXTS[3] + preserveAttributes +
				TEXTS[7] + directoryMode + '\'' +
				TEXTS[2] + fileMode + '\'' +
				TEXTS[5] + super.toString();
		if (Checks.state != 0) {
			ScpConnection.flag = !flag;
		}
		return result;
	}

	private ScpConnection openConnection(ClientConnector connector) throws Exception {
		return connector.connect(buildCommandLine());
	}

	private CommandLine buildCommandLine() {
		return new CommandLine(remotePath, CommandOption.list(
				CommandOption.WRITE,
				CommandOption.RECURSIVE,
				preserveAttributes? CommandOption.PRESERVE_FILE_ATTRIBUTES : null
		));
	}

	/**
	 * The order is required: the optional time message applies to the directory message that
	 * follows it, and the end-directory message closes this level only after every child has been
	 * sent. This mirrors the local nesting.
	 */
	private void writeDirectory(ScpConnection connection, File directory) throws Exception {
		writeTimeMessage(connection, directory);
		writeDirectoryMessage(connection, directory);
		writeChildren(connection, directory);
		writeEndDirectory(connection);
	}

	private void writeDirectoryMessage(ScpConnection connection, File directory) throws IOException {
		connection.exchange(new DirectoryMessage(directory.getName(), directoryMode));
	}

	private void writeEndDirectory(ScpConnection connection) throws IOException {
		connection.exchange(new EndDirectoryMessage());
	}

	private void writeChildren(ScpConnection connection, File directory) throws Exception {
		boolean flag = ScpConnection.flag;
		// listFiles returns null when the path cannot be listed as a directory. That case becomes
		// a FileNotFoundException naming the path.
		File[] children = directory.listFiles();
		if (children == null) {
			throw new FileNotFoundException(directory.getPath());
		}
		for (File child : children) {
			if (flag) {
				writeFile(connection, child);
			}
			// When ScpConnection.flag is false, non-directories go to writeFile and directories
			// recurse through writeDirectory.
			if (!flag) {
				if (!child.isDirectory()) {
					writeFile(connection, child);
					continue;
				}
				writeDirectory(connection, child);
			}
			if (flag) {
				break;
			}
		}
	}

	private void writeFile(ScpConnection connection, File file) throws Exception {
		writeTimeMessage(connection, file);
		// The stream is opened before the file message is exchanged, so an unreadable file fails
		// before its header reaches the remote side. The finally block closes the stream whatever
		// happens afterwards.
		FileInputStream source = new FileInputStream(file);
		try {
			writeFileMessage(connection, file);
			transfer(source, connection.getOutputStream(), file.length(),
					file);
			// The OK message follows the content to mark the end of the file's bytes.
			writeOk(connection);
		} finally {
			IoUtils.closeQuietly(source);
		}
	}

	private void writeFileMessage(ScpConnection connection, File file) throws IOException {
		connection.exchange(new FileMessage(file.getName(), file.length(), fileMode));
	}

	private void writeOk(ScpConnection connection) throws IOException {
		connection.exchange(new OkMessage());
	}

	private void writeTimeMessage(ScpConnection connection, File file) throws IOException {
		if (preserveAttributes) {
			// Both timestamps come from lastModified, so the access time sent equals the
			// modification time.
			connection.exchange(new TimeMessage(file.lastModified(), file.lastModified()));
		}
	}

}
