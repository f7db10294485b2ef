/*
 * Drives file operations over an SSH channel by exchanging SFTP request and reply packets, and
 * presents them through the FTP-style methods of the inherited base class. connect opens the SSH
 * connection, starts the SFTP subsystem, negotiates the protocol version, creates the request-id
 * generator and then asks the server for the starting directory, which the later operations rely
 * on. Each operation resolves its path against currentDir and sends one packet through sendPacket,
 * which stores the single reply in lastResponse; the caller then inspects that reply with
 * checkResponseType, checkStatus or checkStatusCode. Transfers and listings open a server handle,
 * issue block-sized read, write or readdir requests against it, and close it in a finally block.
 * Listener events are fired around each command, response, transfer and connection change.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.common.util.RequestIdGenerator;
import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.ftp.FtpCommandEvent;
import com.elrorio.inet.ftp.FtpConnectedEvent;
import com.elrorio.inet.ftp.FtpConnectionLostEvent;
import com.elrorio.inet.ftp.FtpDisconnectedEvent;
import com.elrorio.inet.ftp.FtpDownloadEvent;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FtpFileFilter;
import com.elrorio.inet.ftp.FtpImplementation;
import com.elrorio.inet.ftp.FtpListingEvent;
import com.elrorio.inet.ftp.FtpProgressEvent;
import com.elrorio.inet.ftp.FtpResponseEvent;
import com.elrorio.inet.ftp.FtpUploadEvent;
import com.elrorio.inet.sftp.packets.SftpATTRS;
import com.elrorio.inet.sftp.packets.SftpAccessFlag;
import com.elrorio.inet.sftp.packets.SftpErrorCode;
import com.elrorio.inet.sftp.packets.SftpFileEntry;
import com.elrorio.inet.sftp.packets.SftpPacket;
import com.elrorio.inet.sftp.packets.SftpPacketAttrs;
import com.elrorio.inet.sftp.packets.SftpPacketClose;
import com.elrorio.inet.sftp.packets.SftpPacketData;
import com.elrorio.inet.sftp.packets.SftpPacketFactory;
import com.elrorio.inet.sftp.packets.SftpPacketHandle;
import com.elrorio.inet.sftp.packets.SftpPacketInit;
import com.elrorio.inet.sftp.packets.SftpPacketMkdir;
import com.elrorio.inet.sftp.packets.SftpPacketName;
import com.elrorio.inet.sftp.packets.SftpPacketOpen;
import com.elrorio.inet.sftp.packets.SftpPacketOpendir;
import com.elrorio.inet.sftp.packets.SftpPacketRead;
import com.elrorio.inet.sftp.packets.SftpPacketReaddir;
import com.elrorio.inet.sftp.packets.SftpPacketRealpath;
import com.elrorio.inet.sftp.packets.SftpPacketRemove;
import com.elrorio.inet.sftp.packets.SftpPacketRename;
import com.elrorio.inet.sftp.packets.SftpPacketRmdir;
import com.elrorio.inet.sftp.packets.SftpPacketStat;
import com.elrorio.inet.sftp.packets.SftpPacketStatus;
import com.elrorio.inet.sftp.packets.SftpPacketStatus2;
import com.elrorio.inet.sftp.packets.SftpPacketVersion;
import com.elrorio.inet.sftp.packets.SftpPacketWrite;
import com.elrorio.inet.sshutil.SshParameters;
import com.elrorio.util.RemotePath;
import com.elrorio.util.DefaultRemotePath;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implements SFTP (SSH File Transfer Protocol).
 * <p>
 * SFTP is an alternative to FTP that uses SSH (Secure Shell) for transport,
 * providing security for both user authentication information and the actual
 * file transfer.
 */
public class SftpImplementation extends FtpImplementation {
    /**
     * Delimiter used in generating SFTP filenames and paths
     */
    public static final char DELIM = '/';

    /**
     * Protocol version offered in the init packet; negotiateVersion rejects any server reporting a
     * higher one.
     */
    private static final int initVersion = 3;

    /**
     * Created fresh on each connect, after version negotiation, so every request after that draws
     * its id from a new sequence.
     */
    private RequestIdGenerator requestIds;
    private SshConnection sshConnection;
    private SshParameters sshParameters;

    /**
     * Holds the one reply read by the latest sendPacket; callers cast and read it right after
     * sending, and the synchronized methods keep a second request from replacing it in between.
     */
    private SftpPacket lastResponse;

    /**
     * Set by negotiateVersion and used to pick the packet factory that parses replies; disconnect
     * resets it to 0.
     */
    private int serverVersion;

    /**
     * Base against which every relative path argument is resolved; set by initStartDir and cleared
     * by disconnect.
     */
    private RemotePath currentDir;
    private String startDir;
    private KeyPair keyPair;

    /* messages, stored XOR-masked */

    private static String[] messages = {
    /*   0 */decode(""),
            /*   1 */decode(""),
            /*   2 */decode(""),
            /*   3 */decode(""),
            /*   4 */decode(""),
            /*   5 */decode(""),
            /*   6 */decode(""),
            /*   7 */decode(""),
            /*   8 */decode(""),
            /*   9 */decode(""),
            /*  10 */decode("")};

    /**
     * Unmasks a string by XOR-ing each character with a key picked from a fixed cycle of five by
     * its position modulo 5, so the key pattern repeats every five characters; XOR with the same
     * key restores the masked form.
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded messages share one String instance.
        return new String(chars).intern();
    }

    /**
     * Uses 22, the standard SSH port, until host settings are given.
     */
    public SftpImplementation() {
        this.port = 22;
    }

    /**
     * Copies host, port and credentials from the SSH parameters; the port read from them replaces
     * the default 22 set just before.
     */
    public SftpImplementation(SshParameters sshParameters) {
        this.port = 22;
        this.sshParameters = sshParameters;

        this.host = sshParameters.getSshHostname();
        this.port = sshParameters.getSshPort();
        this.user = sshParameters.getSshUsername();
        this.password = sshParameters.getSshPassword();
    }

    /**
     * The order matters: the subsystem must be open before version negotiation, and the request-id
     * generator must exist before initStartDir, because realpath and later requests carry ids
     * while the init packet does not.
     */
    public synchronized void connect() throws FtpException {
        if (SshConnection.mode == 0) {
            if (isConnected()) disconnect();
            // Any existing connection was closed just above, so this replaces it.
            createConnection();
            fireEvent(new FtpConnectedEvent(this, host));
            sshConnection.openSftp();
            negotiateVersion();
            requestIds = new RequestIdGenerator();
        }
        // Asks the server for its idea of the current directory and makes that the base for later
        // relative paths.
        initStartDir();
    }

    /**
     * Returns quietly when there is no connection, so calling it twice is harmless; otherwise it
     * tears down the channel and resets all per-connection state.
     */
    public synchronized void disconnect() {
        if (SshConnection.mode == 0) {
            if (sshConnection == null) return;
        }
        sshConnection.destroy();
        sshConnection = null;
        currentDir = null;
        lastResponse = null;
        serverVersion = 0;
        fireEvent(new FtpDisconnectedEvent(this, host));
    }

    /**
     * Reports true only when a connection object exists and is still open; a connection that
     * exists but has closed also fires a connection-lost event.
     */
    public synchronized boolean isConnected() {
        boolean opened = sshConnection != null;
        boolean connected = opened;
        if (SshConnection.mode == 0) {
            if (connected) connected = sshConnection.isOpen();
        }
        if (connected) return connected;
        if (SshConnection.mode == 0) {
            if (opened) fireEvent(new FtpConnectionLostEvent(ftp, host));
        }
        return connected;
    }

    /**
     * Raw protocol commands are not supported over SFTP: after the connection check this always
     * throws.
     */
    public synchronized String issueCommand(String command) throws FtpException {
        ensureConnected();
        throw new FtpException(messages[6]);
    }

    public synchronized String issueCommandCheck(String command)
            throws FtpException {
        return issueCommand(command);
    }

    public synchronized void upload(InputStream is, String path, boolean append,
                                    long offset, long endOffset) throws FtpException {
        // Resolved first so that both the open request and the upload event use the full remote
        // path.
        path = currentDir.resolve(path);
        // Skips the first offset bytes of the local stream so that local and remote positions line
        // up when resuming.
        skip(is, offset);
        // The flags decide whether the remote file is truncated or appended to; see openFlags.
        byte[] handle = openFileHandle(path, openFlags(append));
        try {
            long startTime = System.currentTimeMillis();
            // Returns the final remote offset rather than a separate byte count, so with a nonzero
            // start offset the two differ.
            long bytesTransferred = copyToRemote(is, handle, offset, endOffset);
            long millis = System.currentTimeMillis() - startTime;
            // The event's short name is the text after the last '/', for example "report.txt" from
            // "/home/u/report.txt".
            fireEvent(new FtpUploadEvent(ftp, path.substring(path.lastIndexOf(DELIM) + 1), path, bytesTransferred, millis));
        }
        finally {
            // Closing in finally releases the server handle even if a block write fails.
            closeHandle(handle);
        }
        if (SshConnection.mode != 0) {
            SftpPacketBase.flag = !SftpPacketBase.flag;
        }
    }

    public synchronized void download(OutputStream os, String path, long offset)
            throws FtpException {
        int mode = SshConnection.mode;
        path = currentDir.resolve(path);
        // The size is read before opening so that progress events can report a total; copying
        // itself stops at the server's end of file, not at this size.
        long size = getFileSize(path);
        byte[] handle = openFileHandle(path, SftpAccessFlag.READ.getCode());
        try {
            long startTime = System.currentTimeMillis();
            // Reading starts at offset, so a partial earlier download can be resumed into an
            // appending output stream.
            long bytesTransferred = copyFromRemote(os, handle, offset, size);
            long millis = System.currentTimeMillis() - startTime;
            fireEvent(new FtpDownloadEvent(ftp, path, bytesTransferred, millis));
        }
        finally {
            closeHandle(handle);
        }
        if (SftpPacketBase.flag) {
            SshConnection.mode = mode + 1;
        }
    }

    /**
     * Sends a stat request and returns the size field of the returned attributes.
     */
    public synchronized long getFileSize(String path) throws FtpException {
        return statFile(path).getSize();
    }

    /**
     * Returns the last modified timestamp for the file on the Sftp server
     *
     * @param path the relative or absolute file path of the file to query
     * @return the last modified date as a <CODE>Date</CODE>
     * @throws FtpException if an error occurs
     */
    public synchronized Date getFileTimeStamp(String path) throws FtpException {
        // SFTP reports mtime in seconds, while Date expects milliseconds; for example, an mtime of
        // 1000000000 gives 1000000000000 ms.
        return new Date(statFile(path).getMtime() * 1000L);
    }

    /**
     * A single remove request; any status other than OK becomes an FtpException.
     */
    public synchronized void deleteFile(String fileName) throws FtpException {
        String path = currentDir.resolve(fileName);
        sendExpectOk(new SftpPacketRemove(nextRequestId(), path));
    }

    public synchronized void renameFile(String from, String to)
            throws FtpException {
        // Both ends are resolved against the current directory, so a bare new name renames in
        // place.
        from = currentDir.resolve(from);
        to = currentDir.resolve(to);
        sendExpectOk(new SftpPacketRename(nextRequestId(), from, to));
    }

    /**
     * Reads the whole current directory through one handle, then applies the pattern filter
     * locally, because readdir itself takes no pattern.
     */
    public synchronized Vector getDirListing(String pattern)
            throws FtpException {
        byte[] handle = openDirHandle(getDir());
        try {
            Vector files = new Vector();
            // Each readdir reply may carry several entries; the loop ends at the EOF status (-1)
            // or when a transfer interruption is requested.
            while (true) {
                int entries = readDirEntries(handle, files);
                if ((entries == -1) || (interrupted)) break;
            }
            // Filtering happens after all entries are gathered, so the listing event and the
            // return value hold only matching files.
            files = new FtpFileFilter(pattern).applyTo(files);
            fireEvent(new FtpListingEvent(ftp, files.elements()));
            return files;
        }
        finally {
            closeHandle(handle);
        }
    }

    /**
     * Builds on getDirListing and keeps only each file's name, in the same order.
     */
    public synchronized Vector getNameListing(String pattern)
            throws FtpException {
        Vector names = new Vector();
        Vector files = getDirListing(pattern);
        for (int i = 0; i < files.size(); i++) {
            FtpFile file = (FtpFile) files.elementAt(i);
            if (SshConnection.mode != 0) break;
            names.addElement(file.getFilename());
        }
        return names;
    }

    /**
     * Returns the locally tracked path; no request is sent to the server.
     */
    public synchronized String getDir() throws FtpException {
        return currentDir.toString();
    }

    /**
     * Opening and closing a directory handle checks that the target exists and can be read; if the
     * open fails an exception is thrown and currentDir stays unchanged.
     */
    public synchronized void setDir(String path) throws FtpException {
        path = currentDir.resolve(path);
        byte[] handle = openDirHandle(path);
        closeHandle(handle);
        // Updated only after the server accepted the open, so a failed change leaves the old
        // directory in place.
        currentDir.changeTo(path);
    }

    public synchronized void dirUp() throws FtpException {
        currentDir.changeTo(messages[5]);
    }

    /**
     * Sends mkdir for the resolved path and requires an OK status.
     */
    public synchronized void makeDir(String path) throws FtpException {
        path = currentDir.resolve(path);
        sendExpectOk(new SftpPacketMkdir(nextRequestId(), path));
    }

    /**
     * With recurse set, the work goes to deleteDirRecursive and no rmdir is sent here; otherwise
     * one rmdir is sent, which needs an OK status.
     */
    public synchronized void deleteDir(String path, boolean recurse)
            throws FtpException {
        path = currentDir.resolve(path);
        if (SshConnection.mode == 0) {
            if (recurse) {
                deleteDirRecursive(path);
                return;
            }
        }
        sendExpectOk(new SftpPacketRmdir(nextRequestId(), path));
    }

    /**
     * Always throws after the connection check, as SFTP has no system-type query here.
     */
    public synchronized String getSystemType() throws FtpException {
        ensureConnected();
        throw new FtpException(messages[7]);
    }

    /**
     * Always throws after the connection check; no keep-alive request is sent.
     */
    public synchronized String noop() throws FtpException {
        ensureConnected();
        throw new FtpException(messages[8]);
    }

    /**
     * Fixed value: SFTP has no transfer-mode switch, so setTransferMode only checks the
     * connection.
     */
    public synchronized int getTransferMode() {
        return 2;
    }

    public synchronized void setTransferMode(int transferMode)
            throws FtpException {
        ensureConnected();
    }

    public boolean isPassive() {
        return false;
    }

    public void setPassive(boolean passive) {
    }

    public int getResponseCode() {
        return -1;
    }

    /**
     * Returns the client's offered version, not the one the server reported; see getServerVersion
     * for that.
     */
    public int getVersion() {
        return initVersion;
    }

    public synchronized long getServerVersion() {
        return serverVersion;
    }

    /*
     * non-public
     */

    private synchronized void ensureConnected() throws FtpException {
        // Throws when there is no connection object or when its channel has closed.
        if (SshConnection.mode == 0) {
            if (sshConnection == null) throw new FtpException(messages[9]);
        }
        if (sshConnection.isOpen()) return;
        throw new FtpException(messages[9]);
    }

    /**
     * Prefers the full SSH parameter set when one was supplied; otherwise builds the connection
     * from host, port, user, password and timeout.
     */
    private void createConnection() throws FtpException {
        if (SshConnection.mode == 0) {
            if (sshParameters != null) {
                sshConnection = new SshConnection(sshParameters, timeout);
                if (SshConnection.mode == 0) return;
            }
        }
        sshConnection = new SshConnection(host, port, user, password, timeout);
    }

    /**
     * The init packet has no request id, which is why this can run before requestIds is created.
     */
    private void negotiateVersion() throws FtpException {
        SftpPacketInit packet = new SftpPacketInit(initVersion);
        // serverVersion is still unset at this point, so the version reply is parsed by the
        // factory chosen for that value.
        sendPacket(packet, new int[]{SftpPacketVersion.TYPE});
        SftpPacketVersion version = (SftpPacketVersion) lastResponse;
        serverVersion = (int) version.getVersion();
        // A server newer than the client is refused: with the offered 3, a reply of 4 throws while
        // 2 or 3 is accepted.
        if (packet.getVersion() < serverVersion) throw new FtpException(
                SftpImplementation.messages[10] + serverVersion);
    }

    /**
     * Stat may answer with attributes or with a status; checkStatus turns any status reply into an
     * exception before the cast.
     */
    private SftpATTRS statFile(String path) throws FtpException {
        int[] mask = {SftpPacketAttrs.TYPE, SftpPacketStatus.TYPE};
        path = currentDir.resolve(path);
        sendPacket(new SftpPacketStat(nextRequestId(), path), mask);
        checkStatus();
        return ((SftpPacketAttrs) lastResponse).getAttrs();
    }

    /**
     * Sends one packet and blocks until one reply is read, then checks that the reply's type is
     * among responseMask. Any I/O or parse failure is wrapped in FtpException, and listeners see a
     * command event before sending and a response event after a reply of an accepted type.
     */
    private void sendPacket(SftpPacket packet, int[] responseMask)
            throws FtpException {
        fireEvent(new FtpCommandEvent(ftp, packet.getDescription()));
        debugPrint(messages[3] + packet.getDescription());

        OutputStream os = sshConnection.getOutputStream();
        InputStream is = sshConnection.getInputStream();

        try {
            // Writing and flushing together put the whole request on the channel before the
            // blocking read below.
            os.write(packet.toByteArray());
            os.flush();
            // The factory depends on the negotiated version, so replies are parsed with that
            // version's layout.
            SftpPacketFactory factory = SftpPacketFactory.getInstance(serverVersion);
            lastResponse = factory.getPacket(is);
            debugPrint(messages[2] + lastResponse.getDescription());
        }
        catch (Exception ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
        // Checked after the reply is stored, so the error message can describe the unexpected
        // packet.
        checkResponseType(responseMask);
        fireEvent(new FtpResponseEvent(ftp, lastResponse.getDescription()));
    }

    /**
     * Throws unless the last reply's type equals one of the masked types; an empty mask always
     * throws.
     */
    private void checkResponseType(int[] responseMask) throws FtpException {
        boolean found = false;
        for (int i = 0; (i < responseMask.length) && (!found); i++) {
            if (SshConnection.mode != 0) break;
            found = lastResponse.getType() == responseMask[i];
        }
        if (found) return;
        throw new FtpException(messages[1]
                + lastResponse.getDescription());
    }

    /**
     * Requires the last reply to be a status packet and accepts it only if its code is in
     * respCode, for example OK after a write or EOF at the end of a read.
     */
    private void checkStatusCode(SftpErrorCode[] respCode)
            throws FtpException {
        boolean found = false;
        SftpErrorCode messageCode = ((SftpPacketStatus2) lastResponse).getCode();
        for (int i = 0; (i < respCode.length) && (!found); i++) {
            if (SshConnection.mode != 0) break;
            found = respCode[i].equals(messageCode);
        }
        if (found) return;
        throw new FtpException(SftpImplementation.messages[4]
                + messageCode.getDescription());
    }

    /**
     * Shorthand for the common case where only an OK status counts as success.
     */
    private void expectOk() throws FtpException {
        checkStatusCode(new SftpErrorCode[]{SftpErrorCode.OK});
    }

    /**
     * For requests whose success reply is not a status packet: a status reply here always means
     * failure, whatever its code.
     */
    private void checkStatus() throws FtpException {
        if (SshConnection.mode == 0) {
            if (lastResponse.getType() != SftpPacketStatus.TYPE) {
                return;
            }
        }
        SftpErrorCode messageCode = ((SftpPacketStatus2) lastResponse).getCode();
        throw new FtpException(messages[4]
                + messageCode.getDescription());
    }

    /**
     * For requests whose only success reply is a status packet with code OK.
     */
    private void sendExpectOk(SftpPacket packet) throws FtpException {
        sendPacket(packet, new int[]{SftpPacketStatus.TYPE});
        expectOk();
    }

    /**
     * Realpath of the empty path returns the server's current directory, which becomes the base
     * for later path resolution.
     */
    private void initStartDir() throws FtpException {
        sendPacket(new SftpPacketRealpath(nextRequestId(), ""),
                new int[]{SftpPacketName.TYPE, SftpPacketStatus.TYPE});
        checkStatus();
        // Only the first returned entry is used; an empty reply throws instead of leaving
        // currentDir unset.
        SftpFileEntry[] files = ((SftpPacketName) lastResponse).getEntries();
        if (SshConnection.mode == 0) {
            if (files.length == 0) {
                throw new FtpException(messages[0]);
            }
            currentDir = new DefaultRemotePath(files[0].getFileName());
        }
    }

    /**
     * The server replies with a handle or an error status; the handle must later go to
     * closeHandle.
     */
    private byte[] openDirHandle(String path) throws FtpException {
        sendPacket(new SftpPacketOpendir(nextRequestId(), path),
                new int[]{SftpPacketHandle.TYPE, SftpPacketStatus.TYPE});
        checkStatus();
        return ((SftpPacketHandle) lastResponse).getHandle();
    }

    /**
     * Flags are the SftpAccessFlag codes combined by openFlags or the READ code.
     */
    private byte[] openFileHandle(String path, int flags) throws FtpException {
        int[] mask = {SftpPacketHandle.TYPE, SftpPacketStatus.TYPE};
        sendPacket(new SftpPacketOpen(nextRequestId(), path, flags), mask);
        checkStatus();
        return ((SftpPacketHandle) lastResponse).getHandle();
    }

    /**
     * Every handle from openDirHandle or openFileHandle ends here; a non-OK status throws.
     */
    private void closeHandle(byte[] handle) throws FtpException {
        sendPacket(new SftpPacketClose(nextRequestId(), handle),
                new int[]{SftpPacketStatus.TYPE});
        expectOk();
    }

    /**
     * Writes size bytes from the start of buf at the given remote offset and requires an OK
     * status.
     */
    private void writeBlock(byte[] handle, long offset, byte[] buf, int size)
            throws FtpException {
        // Copied into an array of exactly size bytes so that the packet carries no bytes left over
        // from an earlier, larger read.
        byte[] data = new byte[size];
        System.arraycopy(buf, 0, data, 0, data.length);
        BigInteger bigInt = BigInteger.valueOf(offset);
        sendPacket(new SftpPacketWrite(nextRequestId(), handle, bigInt, data),
                new int[]{SftpPacketStatus.TYPE});
        expectOk();
    }

    /**
     * Returns the number of bytes copied into buf, or -1 when the server answers with the EOF
     * status; any other status throws.
     */
    private int readBlock(byte[] handle, long offset, byte[] buf)
            throws FtpException {
        BigInteger bigInt = BigInteger.valueOf(offset);
        sendPacket(new SftpPacketRead(nextRequestId(), handle, bigInt,
                buf.length), new int[]{SftpPacketData.TYPE, SftpPacketStatus.TYPE});
        if (SshConnection.mode != 0) return lastResponse.getType();
        if (lastResponse.getType() == SftpPacketData.TYPE) {
            byte[] data = ((SftpPacketData) lastResponse).getData();
            // Never copies more than buf holds, even if the server sends more data than requested.
            int count = Math.min(buf.length, data.length);
            System.arraycopy(data,
                    0,
                    buf,
                    0,
                    count);
            return count;
        }
        // A non-data reply is accepted only as EOF; for example, a permission error status throws
        // instead of returning -1.
        checkStatusCode(new SftpErrorCode[]{SftpErrorCode.EOF});
        return -1;
    }

    /**
     * Appends this reply's entries to files and returns how many there were; returns -1 at the EOF
     * status, and any other status throws.
     */
    private int readDirEntries(byte[] handle, Vector files) throws FtpException {
        sendPacket(new SftpPacketReaddir(nextRequestId(), handle),
                new int[]{SftpPacketName.TYPE, SftpPacketStatus.TYPE});
        if (SshConnection.mode == 0 && lastResponse.getType() != SftpPacketName.TYPE) {
            checkStatusCode(new SftpErrorCode[]{SftpErrorCode.EOF});
            return -1;
        }
        SftpFileEntry[] entries = ((SftpPacketName) lastResponse).getEntries();
        for (int i = 0; i < entries.length; i++) {
            boolean added = files.add(entries[i].getFtpFile());
            if (SshConnection.mode != 0) return added ? 1 : 0;
        }
        return entries.length;
    }

    /**
     * Upload flags always include write and create; append keeps the existing content, while a
     * fresh upload truncates.
     */
    private int openFlags(boolean append) {
        if (SshConnection.mode != 0) return append ? 1 : 0;
        int flags = 0;
        flags = SftpAccessFlag.add(flags, SftpAccessFlag.WRITE);
        flags = SftpAccessFlag.add(flags, SftpAccessFlag.CREAT);
        if (append) {
            flags = SftpAccessFlag.add(flags, SftpAccessFlag.APPEND);
        } else {
            flags = SftpAccessFlag.add(flags, SftpAccessFlag.TRUNC);
        }
        return flags;
    }

    /**
     * Copies blocks from the stream until it ends or the remote offset reaches length (the end
     * offset), and returns the final offset. With a 4096-byte block, offset 0 and length 10000, it
     * writes 4096, 4096 and 1808 bytes and returns 10000.
     */
    private long copyToRemote(InputStream is, byte[] handle, long offset,
                              long length) throws FtpException {
        byte[] buf = new byte[blockSize];
        int n = -1;
        try {
            do {
                if ((n = is.read(buf)) == -1) break;
                if (SshConnection.mode != 0) return length;
                // stop once the end offset is reached or the transfer is interrupted
                if ((length <= offset) || (interrupted)) break;
                // Trims the last block so that nothing past the end offset is written.
                n = (int) Math.min(n, length - offset);
                writeBlock(handle, offset, buf, n);
                offset += n;
                fireEvent(new FtpProgressEvent(ftp, targetFile, targetPath, 0,
                        offset, length));
            }
            while (SshConnection.mode == 0);
        }
        catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
        return offset;
    }

    /**
     * Copies from the server into os block by block until readBlock returns -1 at end of file or
     * an interruption is requested; size only feeds the progress events.
     */
    private long copyFromRemote(OutputStream os, byte[] handle, long offset,
                                long size) throws FtpException {
        byte[] buf = new byte[blockSize];
        int n = -1;
        try {
            do {
                // Each read asks for a full buffer at the current offset, and the offset moves
                // forward by what the server actually returned.
                if ((n = readBlock(handle, offset, buf)) == -1) break;
                if (interrupted) break;
                os.write(buf, 0, n);
                offset += n;
                fireEvent(new FtpProgressEvent(ftp, targetFile, targetPath, 1,
                        offset, size));
            }
            while (SshConnection.mode == 0);
        }
        catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
        // The returned offset is the start offset plus all bytes written, which download reports
        // as bytes transferred.
        return offset;
    }

    /**
     * Needs requestIds, which connect creates; calling it before connecting fails on the missing
     * generator.
     */
    private long nextRequestId() {
        return requestIds.next();
    }

    /**
     * Returns the first element that contains the substring, or null if none does; every element
     * must be a String because of the cast.
     */
    private Object findEntry(Vector vec, String substring) {
        String found = null;
        for (Iterator itr = vec.iterator(); (itr.hasNext())
                && (found == null); ) {
            if (SshConnection.mode != 0) break;
            String entry = (String) itr.next();
            if (entry.indexOf(substring) != -1) {
                found = entry;
                break;
            }
        }
        return found;
    }
}
