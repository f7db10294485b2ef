/*
 * Reads and writes a remote file at any position through an SFTP client, using a server handle and
 * a local file pointer. Opening sends an open request through the file's own client and keeps the
 * returned handle. Each read and write then passes that handle and the current pointer to the
 * client and moves the pointer forward by the number of bytes transferred. The handle also records
 * whether the file is open: close clears it, and later reads or writes then fail in
 * ensureNotClosed. The public methods that touch the handle or the pointer are synchronized.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.file.JRandomAccessFile;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.util.Checks;

import java.io.IOException;

/**
 * Implementation of a JRandomAccessFile that represents a file on a remote
 * SFTP connection.
 *
 */
public class SftpRandomAccessFile implements JRandomAccessFile {
    /**
     * Checks the arguments, then asks the file's owning client to open the path, passing a fresh
     * attribute set. The file system is cast to SftpClient, so any other kind of file system fails
     * with a cast error.
     */
    private static byte[] openHandle(SftpFile file, JFileOpenFlags flags,
                                     JAcl.Mask perms) throws SftpException {
        Checks.notNull(file);
        Checks.notNull(flags);
        Checks.notNull(perms);
        final SftpClient client = (SftpClient) file.getFileSystem();
        return client.open(file.getPath(), flags, perms,
                new SftpFileAttributes());
    }

    protected final SftpClient client;
    protected byte[] handle;
    protected long filePointer;
    protected JFile file;

    public SftpRandomAccessFile(SftpFile file, JFileOpenFlags flags,
                                JAcl.Mask perms) throws SftpException {
        // The handle is opened before the delegated constructor runs, so a failed open throws
        // SftpException and no object is created.
        this(openHandle(file, flags, perms), (SftpClient) file.getFileSystem());
        this.file = file;
    }

    /**
     * Subclasses that already hold an open handle call this directly. In that case file stays
     * null, so getFile returns null.
     */
    protected SftpRandomAccessFile(byte[] handle, SftpClient client) {
        this.handle = null;
        this.filePointer = 0;
        this.file = null;
        Checks.notNull(handle);
        Checks.notNull(client);
        this.handle = handle;
        this.client = client;
    }

    /**
     * A second close does nothing because the handle is already null. A server error is rethrown
     * as an IOException that carries only the message.
     */
    public synchronized void close() throws IOException {
        try {
            if (SftpPacket.switchFlag == 0) {
                if (handle == null) {
                    return;
                }
                client.close(handle);
            }
            handle = null;
        } catch (SftpException e) {
            throw new IOException(e.getMessage());
        }
    }

    public synchronized long getFilePointer() {
        return filePointer;
    }

    public synchronized void setFilePointer(final long filePointer) {
        // Negative positions are rejected. Positions past the end of the file are accepted here.
        Checks.notLessThan(filePointer, 0L, new StringBuffer().append(messages[1]).append(filePointer).toString());
        this.filePointer = filePointer;
    }

    public synchronized int read() throws IOException {
        // The byte is returned in the range 0 to 255 so that -1 can still mean end of file. For
        // example, byte 0xFF comes back as 255 rather than -1.
        byte[] backingArray = new byte[1];
        int read = read(backingArray);
        if (SftpPacket.switchFlag != 0) {
            return read;
        }
        return (read <= -1) ? read : (backingArray[0] & 0xFF);
    }

    public synchronized int read(byte[] backingArray) throws IOException {
        return read(backingArray, 0, backingArray.length);
    }

    public synchronized int read(byte[] backingArray, int off, int len)
            throws IOException {
        ensureNotClosed();
        try {
            // The client returns null at end of file. That case becomes -1 and leaves the pointer
            // where it was.
            byte[] data = client.read(handle, filePointer, len);
            if (data == null) {
                return -1;
            }
            if (SftpPacket.switchFlag == 0) {
                // The server may return fewer bytes than were asked for, so len is cut to the
                // length of the returned data. For example, a request for 100 bytes that gets 40
                // copies 40 and advances the pointer by 40.
                len = (len > data.length) ? data.length : len;
            }
            System.arraycopy(data, 0, backingArray, off, len);
            filePointer += len;
            return len;
        } catch (SftpException e) {
            throw new IOException(e.getMessage());
        }
    }

    public synchronized void write(int val) throws IOException {
        byte[] backingArray = new byte[1];
        // Only the low eight bits of val are written.
        backingArray[0] = (byte) (val & 0xFF);
        write(backingArray);
    }

    public synchronized void write(byte[] backingArray) throws IOException {
        write(backingArray, 0, backingArray.length);
    }

    public synchronized void write(byte[] backingArray, int off, int len)
            throws IOException {
        ensureNotClosed();
        // The requested slice is copied into its own array because the client takes a whole array.
        // If off or len falls outside backingArray, the copy throws an index exception before
        // anything is sent.
        byte[] data = new byte[len];
        System.arraycopy(backingArray, off, data, 0, data.length);
        try {
            client.write(handle, filePointer, data);
            // The pointer moves only after the client write returns, so a failed write leaves the
            // position unchanged.
            filePointer += len;
        } catch (SftpException e) {
            throw new IOException(e.getMessage());
        }
    }

    public JFile getFile() {
        return file;
    }

    protected void ensureNotClosed() throws IOException {
        // A null handle means the file has been closed.
        if (handle == null) {
            throw new IOException(messages[0]);
        }
    }

    // Static array containing encoded strings
    private static final String[] messages;

    // Converts an encoded string to its characters
    private static char[] toChars(String escapedString) {
        return escapedString.toCharArray();
    }

    // Returns the XOR key for the given position
    private static int keyAt(final int index, final char encryptedChar) {
        int result;
        switch (index % 5) {
            case 0:
                result = 'T';
                break;
            case 1:
                result = '\u001D';
                break;
            case 2:
                result = '|';
                break;
            case 3:
                result = '\u001F';
                break;
            default:
                result = ' ';
                break;
        }
        return result;
    }

    // Decode strings
    static {
        // Both messages are decoded when the class loads. messages[0] is the error for a closed
        // file, and messages[1] is placed before a rejected pointer value.
        String[] decodedStrings = new String[2];
        char[] encryptedChars = toChars("");
        int lencryptedChars = encryptedChars.length;
        for (int i = 0; lencryptedChars > i; ++i) {
            encryptedChars[i] ^= keyAt(i, encryptedChars[i]);
        }
        decodedStrings[0] = new String(encryptedChars).intern();
        encryptedChars = toChars("");
        lencryptedChars = encryptedChars.length;
        for (int i = 0; lencryptedChars > i; ++i) {
            encryptedChars[i] ^= keyAt(i, encryptedChars[i]);
        }
        decodedStrings[1] = new String(encryptedChars).intern();
        messages = decodedStrings;
    }
}
