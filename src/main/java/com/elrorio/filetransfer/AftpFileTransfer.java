/*
 * Implements a file-transfer client on top of an AFTP service object. connect builds that service,
 * trying the V3 factory first and falling back to V2 when the protocol is unsupported. It routes
 * the connection through an SSL protector unless the mode is NO_PROTECTION, then logs in the way
 * the chosen SecurityMode dictates. Every remote operation resolves its path against
 * currentRemoteDirectory, calls the service, raises a listener event and turns failures into
 * FileTransferException through wrap. Methods that use the service need a successful connect
 * first; before that the null service fails inside the try block and the error is wrapped.
 */
package com.elrorio.filetransfer;

import com.elrorio.checksum.ChecksumAlgorithm;
import com.elrorio.checksum.FileChecksums;
import com.elrorio.inet.aftp.AftpException;
import com.elrorio.inet.aftp.AftpService;
import com.elrorio.inet.aftp.AftpV2ServiceFactory;
import com.elrorio.inet.aftp.AftpV3ServiceFactory;
import com.elrorio.inet.aftp.TransferListener;
import com.elrorio.inet.aftp.impl.protocol.ErrorCode;
import com.elrorio.inet.aftp.impl.protocol.FileInfo;
import com.elrorio.inet.aftp.impl.protocol.FileInfoComparator;
import com.elrorio.util.BitRate;
import com.elrorio.util.Preconditions;
import com.elrorio.util.PublicApi;
import com.elrorio.util.StreamUtils;
import com.elrorio.util.ThreadFactories;
import com.elrorio.util.TimeInterval;
import com.elrorio.util.Timing;
import com.elrorio.util.io.CountingInputStream;
import com.elrorio.util.io.CountingOutputStream;
import com.elrorio.util.io.FileOutputStreams;
import com.elrorio.util.logging.Loggers;
import com.elrorio.util.net.connection.ConnectionProtector;
import com.elrorio.util.net.ssl.SslContexts;
import com.elrorio.util.net.tcp.SslConnectionProtector;
import com.elrorio.util.net.tcp.SslMode;
import com.elrorio.util.net.tcp.TcpConnector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSocket;

/**
 * File transfer client for the AFTP protocol.
 */
@PublicApi
public class AftpFileTransfer extends AbstractFileTransfer {

    /**
     * Separator used by setDirUp and stripTrailingSeparator to find and remove path elements.
     */
    private static final String FILE_SEPARATOR = "";
    /**
     * Prefix that marks a remote path as absolute in resolveRemotePathFor, and the directory
     * setDirUp falls back to at the top.
     */
    private static final String ROOT_PATH = "";
    private static final String LEADING_CURRENT_DIRECTORY = decode("");
    private static final String DEFAULT_REMOTE_DIRECTORY = ROOT_PATH;
    public static final int DEFAULT_PORT = 3000;
    private static final TimeInterval DEFAULT_TIMEOUT = TimeInterval.seconds(60);
    private static final String DEFAULT_DATA_PROTECTION_ALGORITHM = decode("");
    private static final int DEFAULT_DATA_PROTECTION_KEY_LENGTH = 16;
    private static final BitRate DEFAULT_BIT_RATE = BitRate.kilobits(45000);
    private static final CompressionDecisionService DEFAULT_COMPRESSION_DECISION_SERVICE = CompressionDecisionService.NEVER;
    private static final boolean DEFAULT_USE_CONGESTION_CONTROL = true;

    /**
     * Passed to both directory operations together with the per-file attempt count.
     */
    private static final TimeInterval ATTEMPT_PERIOD = TimeInterval.seconds(10);
    /**
     * 102400 bytes: every progress source raises an event only after at least this many more bytes
     * since its last event, so a 250 KB file sent in small chunks yields events near 100 KB and
     * 200 KB.
     */
    private static final int PROGRESS_THRESHOLD = 100 * 1024;

    // masked texts: [0] missing directory message format, [1] thread name pattern,
    // [2] path join format, [3] duplicate separator
    private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode("")};

    /**
     * Null while disconnected; set by initV2Service or initV3Service and cleared by
     * disposeService, which is what isConnected and disconnect check.
     */
    private AftpService service;
    /**
     * Read only while connecting, by connectionProtector and startService, so changing it affects
     * the next connect, not an open session.
     */
    private AftpFileTransfer.SecurityMode securityMode;
    private KeyStore sslKeyStore;
    private String dataProtectionAlgorithm;
    private int dataProtectionKeyLength;
    /**
     * Like the other rate, protection and key-store settings, read only when a service is built,
     * so a change takes effect on the next connect.
     */
    private BitRate downloadRate;
    private BitRate uploadRate;
    private boolean useCongestionControl;
    private CompressionDecisionService compressionDecisionService;
    /**
     * Absolute base for every relative remote path; changed only by setDir, setDirUp and the
     * constructor, and carried over by copy.
     */
    private String currentRemoteDirectory;
    /**
     * Volatile so that an abort call from another thread sees the operation most recently started
     * by uploadDir; only that latest operation can be cancelled.
     */
    private volatile UploadDirectoryOperation uploadDirectoryOperation;
    /**
     * Same role as uploadDirectoryOperation, written by downloadDir and read by the download abort
     * methods.
     */
    private volatile DownloadDirectoryOperation downloadDirectoryOperation;

    /**
     * Full constructor.
     * @param hostname host name to connect to
     * @param port port number of host to connect to
     * @param timeout timeout to be wait before throwing an exception on io
     * @param username login to the host
     * @param password password to authenticate against
     * @param securityMode security mode
     * @param sslKeyStore key store to be used for ssl authentication
     * @param dataProtectionAlgorithm data protection algorithm
     * @param dataProtectionKeyLength data protection key length
     * @param downloadRate download rate
     * @param uploadRate upload rate
     * @param useCongestionControl indicates if congestion control should be used
     * @param compressionDecisionService compression decision service
     * @param downloadedFileTimestampPreservingRequired indicates if timestamp of remote files should be preserved
     * @param uploadedFileTimestampPreservingRequired indicates if timestamp of local files should be preserved
     * @param localDirectory default local operations directory
     * @param remoteDirectory default remote operations directory
     * @param logger logger to be used internally
     * @param listeners preset listeners
     */
    public AftpFileTransfer(String hostname, int port, TimeInterval timeout, String username, String password,
                            AftpFileTransfer.SecurityMode securityMode, KeyStore sslKeyStore, String dataProtectionAlgorithm,
                            int dataProtectionKeyLength, BitRate downloadRate, BitRate uploadRate, boolean useCongestionControl,
                            CompressionDecisionService compressionDecisionService, boolean downloadedFileTimestampPreservingRequired,
                            boolean uploadedFileTimestampPreservingRequired, File localDirectory, String remoteDirectory,
                            Logger logger, Set<FileTransferListener> listeners) {

        // The base class keeps the timeout in milliseconds; copy and rawConnector rely on that
        // unit.
        super(null, null, 0, null, null, hostname, port, timeout.toMillis(), username, password, 0, false, 2, null,
                downloadedFileTimestampPreservingRequired, uploadedFileTimestampPreservingRequired,
                TimeZone.getDefault(), localDirectory, logger, listeners);
        
        Preconditions.checkNotNull(securityMode);
        this.securityMode = securityMode;
        
        this.sslKeyStore = sslKeyStore;
        this.dataProtectionAlgorithm = dataProtectionAlgorithm;
        this.dataProtectionKeyLength = dataProtectionKeyLength;

        Preconditions.checkNotNull(downloadRate);
        this.downloadRate = downloadRate;

        Preconditions.checkNotNull(uploadRate);
        this.uploadRate = uploadRate;

        this.useCongestionControl = useCongestionControl;

        Preconditions.checkNotNull(compressionDecisionService);
        this.compressionDecisionService = compressionDecisionService;

        Preconditions.checkNotNull(remoteDirectory);
        // Resolving against the root turns a relative remoteDirectory into an absolute path before
        // any remote call is made.
        currentRemoteDirectory = resolveRemotePathFor(DEFAULT_REMOTE_DIRECTORY, remoteDirectory);
    }

    /**
     * Minimal constructor without listeners, using the specified logger.
     * Will use default options for other properties.
     * @param hostname host name to connect to
     * @param port port number of host to connect to
     * @param username login to the host
     * @param password password to authenticate against
     * @param logger logger to be used internally
     */
    public AftpFileTransfer(String hostname, int port, String username, String password, Logger logger) {
        // Both directions get the same default rate, no key store and NO_PROTECTION, so this
        // connection is made without SSL.
        this(hostname, port, DEFAULT_TIMEOUT, username, password, AftpFileTransfer.SecurityMode.NO_PROTECTION,
                null, DEFAULT_DATA_PROTECTION_ALGORITHM, DEFAULT_DATA_PROTECTION_KEY_LENGTH,
                DEFAULT_BIT_RATE, DEFAULT_BIT_RATE, DEFAULT_USE_CONGESTION_CONTROL, DEFAULT_COMPRESSION_DECISION_SERVICE,
                false, false,
                DEFAULT_LOCAL_DIRECTORY, DEFAULT_REMOTE_DIRECTORY, logger,
                Collections.<FileTransferListener>emptySet());
    }

    /**
     * Minimal constructor without listeners.
     * Creates internal Logger instance with quiet logging level (OFF).
     * Will use default options for other properties.
     * @param hostname host name to connect to
     * @param port port number of host to connect to
     * @param username login to the host
     * @param password password to authenticate against
     */
    public AftpFileTransfer(String hostname, int port, String username, String password) {
        // The logger is silenced with Level.OFF, so nothing is logged unless a logger is supplied
        // through another constructor.
        this(hostname, port, username, password, Loggers.withLevel(Level.OFF));
    }

    /**
     * Returns security mode.
     * @return current security mode
     */
    public AftpFileTransfer.SecurityMode getSecurityMode() {
        return securityMode;
    }

    /**
     * Sets security mode.
     * @param securityMode new security mode
     */
    public void setSecurityMode(AftpFileTransfer.SecurityMode securityMode) {
        Preconditions.checkNotNull(securityMode);
        this.securityMode = securityMode;
    }

    /**
     * Returns keystore using for ssl client-server authentication.
     * @return currently used keystore
     */
    public KeyStore getSslKeyStore() {
        return sslKeyStore;
    }

    /**
     * Sets keystore using for ssl client-server authentication.
     * @param sslKeyStore keystore used
     */
    public void setSslKeyStore(KeyStore sslKeyStore) {
        this.sslKeyStore = sslKeyStore;
    }

    /**
     * Gets current data protection algorithm.
     * @return data protection algorithm
     */
    public String getDataProtectionAlgorithm() {
        return dataProtectionAlgorithm;
    }

    /**
     * Sets data protection algorithm.
     * @param dataProtectionAlgorithm new data protection algorithm
     */
    public void setDataProtectionAlgorithm(String dataProtectionAlgorithm) {
        Preconditions.checkNotNull(dataProtectionAlgorithm);
        this.dataProtectionAlgorithm = dataProtectionAlgorithm;
    }

    /**
     * Returns data protection key length.
     * @return key length
     */
    public int getDataProtectionKeyLength() {
        return dataProtectionKeyLength;
    }

    /**
     * Sets data protection key length.
     * @param dataProtectionKeyLength key length
     */
    public void setDataProtectionKeyLength(int dataProtectionKeyLength) {
        this.dataProtectionKeyLength = dataProtectionKeyLength;
    }

    /**
     * Gets current download rate.
     * @return download rate
     */
    public long getDownloadRate() {
        // Returns the raw numeric value; the setter rebuilds the BitRate with BitRate.of.
        return downloadRate.value();
    }

    /**
     * Sets download rate.
     * @param downloadRate new download rate
     */
    public void setDownloadRate(long downloadRate) {
        // Takes effect only when the next service is created, since the rate is handed to the
        // factory in initV2Service or initV3Service.
        this.downloadRate = BitRate.of(downloadRate);
    }

    /**
     * Gets current upload rate.
     * @return upload rate
     */
    public long getUploadRate() {
        return uploadRate.value();
    }

    /**
     * Sets upload rate.
     * @param uploadRate new upload rate
     */
    public void setUploadRate(long uploadRate) {
        this.uploadRate = BitRate.of(uploadRate);
    }

    /**
     * Indicates if congestion control is used.
     * @return is congestion control used
     */
    public boolean isUseCongestionControl() {
        return useCongestionControl;
    }

    /**
     * Sets congestion control usage state .
     * @param useCongestionControl congestion control usage state
     */
    public void setUseCongestionControl(boolean useCongestionControl) {
        this.useCongestionControl = useCongestionControl;
    }

    /**
     * Decides compression of files by size threshold and file extensions.
     * @param sizeThreshold size threshold
     * @param fileExtensions file extensions
     */
    public void setCompressionDecision(Long sizeThreshold, String... fileExtensions) {
        // Replaces the decision object consulted for every single-file transfer; each upload or
        // download asks it with the file's name and the byte count to be sent.
        compressionDecisionService = new SizeAndExtensionDecisionService(sizeThreshold, fileExtensions);
    }

    /**
     * Suppress compression for all files.
     */
    public void suppressCompressionDecision() {
        // With NEVER in place, progress comes from TransferProgressListener instead of the
        // progress streams.
        compressionDecisionService = CompressionDecisionService.NEVER;
    }

    /**
     * Gets underlying implementation object.
     * @return implementation object
     */
    public Object getImplementation() {
        // Returns null while disconnected, because disposeService clears the field.
        return service;
    }

    /**
     * Builds an unconnected instance with the same settings, converting the millisecond timeout
     * back into a TimeInterval and passing the current local and remote directories, logger and
     * listener set.
     */
    public FileTransfer copy() {
        return new AftpFileTransfer(
                hostname, port, TimeInterval.millis(timeout), username, password, securityMode, sslKeyStore, dataProtectionAlgorithm,
                dataProtectionKeyLength, downloadRate, uploadRate, useCongestionControl, compressionDecisionService,
                downloadedFileTimestampPreservingRequired, uploadedFileTimestampPreservingRequired, currentLocalDirectory.toFile(),
                currentRemoteDirectory, logger, listeners);
    }

    public AftpFileTransfer connect() throws FileTransferException {
        // Order matters: the service must be started and logged in before the executor exists and
        // the connected event fires, so listeners never see a connected event for a failed login.
        try {
            initService();
            executorService = Executors.newCachedThreadPool(ThreadFactories.named(STRINGS[1]));
            raiseEvent(new FileTransferConnectedEvent(this, hostname));
            return this;
        } catch (Exception e) {
            // Tears down whatever part was built, so a failed connect leaves service null and
            // isConnected false.
            disposeService();
            disposeExecutorService();
            throw wrap(e);
        }
    }

    public void disconnect() {
        // Without a service there is nothing to close, and returning here keeps a second
        // disconnect from raising another disconnected event.
        if (service == null) return;
        disposeService();
        disposeExecutorService();
        raiseEvent(new FileTransferDisconnectedEvent(this, hostname));
    }

    public boolean isConnected() {
        // A service counts as connected only once it is both connected and authenticated, so a
        // session whose login failed reports false.
        return service != null && service.isConnected() && service.isAuthenticated();
    }

    public String getDir() {
        return currentRemoteDirectory;
    }

    public void setDir(String remoteDirectory) throws FileTransferException {
        try {
            // Resolution happens before the check, so both relative and absolute names are
            // accepted.
            String fullPath = resolveRemotePathFor(remoteDirectory);

            // fileInfo throws for a missing path, and a plain file fails the isDirectory test;
            // either way currentRemoteDirectory is left unchanged.
            if (!service.fileInfo(fullPath).isDirectory()) {
                throw new Exception(String.format(STRINGS[0], remoteDirectory));
            }

            currentRemoteDirectory = fullPath;
            raiseEvent(new FileTransferChangeDirEvent(this, currentRemoteDirectory));

        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /*
    *  Computed locally by cutting the last element off the current remote directory.
    */
    public void setDirUp() throws FileTransferException {
        // Makes no server call, so it succeeds even if the parent does not exist or the connection
        // is down.
        String dir = currentRemoteDirectory;
        dir = stripTrailingSeparator(dir);
        int separatorIndex = dir.lastIndexOf(FILE_SEPARATOR);
        // A separator found only at index 0, or not found at all, means there is no parent element
        // left, so the result falls back to ROOT_PATH.
        if (separatorIndex > 0) {
            currentRemoteDirectory = dir.substring(0, separatorIndex);
        } else {
            currentRemoteDirectory = ROOT_PATH;
        }
        raiseEvent(new FileTransferChangeDirEvent(this, currentRemoteDirectory));
    }

    public Enumeration getDirListing(String remoteDirectory, String filenameMask) throws FileTransferException {
        // Collects FileTransferRemoteFile objects built by fileFor, in the order set by
        // FileInfoComparator.
        Vector filenameList = new Vector();
        try {
            String fullPath = resolveRemotePathFor(remoteDirectory);
            List files = service.listDirectory(fullPath);
            // Sorts the list returned by the service in place before filtering.
            Collections.sort(files, new FileInfoComparator());
            for (FileInfo file : (List<FileInfo>)files) {
                // String.matches treats filenameMask as a regular expression that must match the
                // whole name, not as a wildcard pattern.
                if (file.name.matches(filenameMask)) {
                   filenameList.add(fileFor(file));
                }
            }
            return filenameList.elements();
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public Enumeration getDirListing(String filenameMask) throws FileTransferException {
        return getDirListing(currentRemoteDirectory, filenameMask);
    }

    public Vector getRemoteFileList(String remotePath) throws FileTransferException {
        // Delegates the recursive walk to RecursiveFileListOperation, which receives remotePath as
        // given; the path is not resolved here.
        List<FileTransferRemoteFile> files = new RecursiveFileListOperation(remotePath, "")
                .applyTo(this)
                .files();
        return new Vector(files);
    }

    public void makeDirRecursive(String remoteDirectory) throws FileTransferException {
        try {
            String fullPath = resolveRemotePathFor(remoteDirectory);
            // Only the call to the service uses the resolved path; the event carries the caller's
            // argument and the current directory.
            service.makeDirectories(fullPath);
            raiseEvent(new FileTransferCreateDirEvent(this, remoteDirectory, currentRemoteDirectory));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public void deleteDir(String remoteDirectory, boolean recursive) throws FileTransferException {
        try {
            String fullPath = resolveRemotePathFor(remoteDirectory);
            // Uses the same service delete call as deleteFile; only the recursive flag differs.
            service.delete(fullPath, recursive);
            raiseEvent(new FileTransferDeleteDirEvent(this, remoteDirectory, currentRemoteDirectory));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    @Override
    public boolean exists(String path) throws FileTransferException {
        try {
            String fullPath = resolveRemotePathFor(path);
            // Any successful lookup means the path exists, whether it is a file or a directory.
            service.fileInfo(fullPath);
            return true;
        } catch (AftpException e) {
            if (e.code == ErrorCode.NOT_FOUND) {
                return false;
            }
            throw wrap(e);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public boolean isDirectory(String path) throws FileTransferException {
        try {
            String fullPath = resolveRemotePathFor(path);
            // Each query makes a fresh fileInfo round trip; nothing is cached between calls.
            return service.fileInfo(fullPath).isDirectory();
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public long getFilesize(String path) throws FileTransferException {
        try {
            String fullPath = resolveRemotePathFor(path);
            return service.fileInfo(fullPath).size;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public Date getFileTimestamp(String path) throws FileTransferException {
        try {
            String fullPath = resolveRemotePathFor(path);
            FileInfo fileInfo = service.fileInfo(fullPath);
            // modificationTime is read as milliseconds since the epoch, the unit Date(long)
            // expects.
            return new Date(fileInfo.modificationTime);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    @Override
    public void setFileTimestamp(String path, Date date) throws FileTransferException {
        try {
            String fullPath = resolveRemotePathFor(path);
            // Sends the date as epoch milliseconds, the same unit getFileTimestamp reads back.
            service.setModificationTime(fullPath, date.getTime());
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Calculates checksum for local file and compares it with remote one.
     * @param localFile local file to perform checksum on
     * @param remotePath remote path to compare checksum with. A relative path is resolved against the current remote directory.
     * @return TRUE if checksums equals, FALSE otherwise
     * @throws FileTransferException
     */
    public boolean sameChecksum(File localFile, String remotePath) throws FileTransferException {
        try {
            // Both sides must use the same algorithm for a match to be possible; the local digest
            // uses ChecksumAlgorithm.defaultAlgorithm().
            byte[] localDigest = FileChecksums.of(localFile, ChecksumAlgorithm.defaultAlgorithm());
            String fullRemotePath = resolveRemotePathFor(remotePath);
            // Arrays.equals compares the digests byte by byte; it returns false if only one side
            // is null.
            return Arrays.equals(localDigest, service.checksum(fullRemotePath));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public void renameFile(String oldPath, String newPath) throws FileTransferException {
        try {
            // Both names are resolved against the current directory, so a bare new name renames
            // within that directory.
            String oldFullPath = resolveRemotePathFor(oldPath);
            String newFullPath = resolveRemotePathFor(newPath);
            service.rename(oldFullPath, newFullPath);
            // The event carries the caller's original names, not the resolved ones.
            raiseEvent(new FileTransferRenameFileEvent(this, oldPath, newPath, currentRemoteDirectory));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public void deleteFile(String path) throws FileTransferException {
        try {
            String fullPath = resolveRemotePathFor(path);
            // The false flag asks the service not to delete contents recursively.
            service.delete(fullPath, false);
            raiseEvent(new FileTransferDeleteFileEvent(this, fullPath, currentRemoteDirectory));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public File download(String localDestination, String remoteFile) throws FileTransferException {
        CountingOutputStream fileOutputStream = null;
        try {
            String remoteFullPath = resolveRemotePathFor(remoteFile);

            // The single fileInfo lookup supplies the size for progress, the name for the
            // compression decision and the timestamp applied to the local copy afterwards.
            FileInfo fileInfo = service.fileInfo(remoteFullPath);
            long fileSize = fileInfo.size;

            File localFile = resolveLocalPathFor(localDestination);

            boolean compressionRequired = compressionDecisionService.compressionRequiredFor(fileInfo.name, fileSize);

            // Progress has exactly one source: with compression the local stream counts written
            // bytes and reports, and downloadListener returns TransferListener.NULL; without it
            // the service-fed listener reports.
            if (compressionRequired) {
                fileOutputStream = new CountingOutputStream(new AftpFileTransfer.ProgressOutputStream(FileOutputStreams.open(localFile, 0, true),
                        remoteFile, currentRemoteDirectory, localFile.getAbsolutePath(), 0, fileSize, PROGRESS_THRESHOLD));
            } else {
                // The outer CountingOutputStream counts bytes written locally, and that count
                // becomes the size in the download event.
                fileOutputStream = new CountingOutputStream(FileOutputStreams.open(localFile, 0, true));
            }

            TransferListener listener = downloadListener(remoteFile, currentRemoteDirectory, localFile.getAbsolutePath(), 0, fileSize, compressionRequired);

            long startTimestamp = Timing.now();

            // Offset 0 fetches the whole file.
            service.download(remoteFullPath, 0, fileOutputStream, compressionRequired, listener);

            long elapsedTime = Timing.elapsedSince(startTimestamp);
            raiseDownloadEvent(remoteFile, localFile.getAbsolutePath(), fileOutputStream.count(), elapsedTime);

            // Runs only after a successful transfer; a failure skips it and goes to the error
            // event.
            setModificationTime(localFile, fileInfo.modificationTime);

            return localFile;

        } catch (Exception e) {
            // The error event uses the destination string as the caller gave it, because resolving
            // it may be what failed.
            raiseDownloadErrorEvent(remoteFile, localDestination);
            throw wrap(e);

        } finally {
            // Runs on success and failure alike; the stream is null here if the failure happened
            // before it was opened.
            StreamUtils.closeQuietly(fileOutputStream);
        }
    }

    public void resumeDownload(OutputStream os, String remoteFile, long offset) throws FileTransferException {
        try {
            String remoteFullPath = resolveRemotePathFor(remoteFile);

            FileInfo fileInfo = service.fileInfo(remoteFullPath);
            // The remainder drives both the compression decision and the progress total: a
            // 1,000,000-byte file resumed at 400,000 gives 600,000.
            long remainingFileSize = fileInfo.size - offset;

            boolean compressionRequired = compressionDecisionService.compressionRequiredFor(fileInfo.name, remainingFileSize);

            CountingOutputStream fileOutputStream;
            if (compressionRequired) {
                // The empty local name marks a transfer into a caller-supplied stream rather than
                // a file.
                fileOutputStream = new CountingOutputStream(new AftpFileTransfer.ProgressOutputStream(os, remoteFile,
                        currentRemoteDirectory, "", offset, remainingFileSize, PROGRESS_THRESHOLD));
            } else {
                fileOutputStream = new CountingOutputStream(os);
            }

            TransferListener listener = downloadListener(remoteFile, currentRemoteDirectory, "", offset, remainingFileSize, compressionRequired);

            long startTimestamp = Timing.now();

            // The caller owns os; this method has no finally block and never closes it.
            service.download(remoteFullPath, offset, fileOutputStream, compressionRequired, listener);
            long elapsedTime = Timing.elapsedSince(startTimestamp);
            raiseDownloadEvent(remoteFile, "", fileOutputStream.count(), elapsedTime);
        } catch (Exception e) {
            raiseDownloadErrorEvent(remoteFile, "");
            throw wrap(e);
        }
    }

    public void resumeDownload(String localDestination, String remoteFile, long offset) throws FileTransferException {
        CountingOutputStream fileOutputStream = null;
        try {
            String remoteFullPath = resolveRemotePathFor(remoteFile);

            FileInfo fileInfo = service.fileInfo(remoteFullPath);
            // Same remainder rule as the stream variant, used for compression and progress.
            long remainingFileSize = fileInfo.size - offset;

            File localFile = resolveLocalPathFor(localDestination);

            boolean compressionRequired = compressionDecisionService.compressionRequiredFor(fileInfo.name, remainingFileSize);

            if (compressionRequired) {
                // The local file is opened at offset, so bytes received are written after the part
                // already present.
                fileOutputStream = new CountingOutputStream(new AftpFileTransfer.ProgressOutputStream(FileOutputStreams.open(localFile, offset, true),
                        remoteFile, currentRemoteDirectory, localFile.getAbsolutePath(), offset,
                        remainingFileSize, PROGRESS_THRESHOLD));
            } else {
                fileOutputStream = new CountingOutputStream(
                        FileOutputStreams.open(localFile, offset, true));
            }

            TransferListener listener = downloadListener(remoteFile, currentRemoteDirectory, localFile.getAbsolutePath(), offset, remainingFileSize, compressionRequired);

            long startTimestamp = Timing.now();            

            service.download(remoteFullPath, offset, fileOutputStream, compressionRequired, listener);

            long elapsedTime = Timing.elapsedSince(startTimestamp);
            raiseDownloadEvent(remoteFile, localFile.getAbsolutePath(), fileOutputStream.count(), elapsedTime);

            setModificationTime(localFile, fileInfo.modificationTime);

        } catch (Exception e) {
            raiseDownloadErrorEvent(remoteFile, localDestination);
            throw wrap(e);

        } finally {
            StreamUtils.closeQuietly(fileOutputStream);
        }
    }

    public void downloadDir(String remotePath, int maxAttemptsPerFile, boolean recursive,
            int maxConnections) throws FileTransferException {
        String fullPath = resolveRemotePathFor(remotePath);
        // Attempts are one more than maxAttemptsPerFile but never below one: 2 gives 3, and -5
        // gives 1. A non-positive maxConnections becomes null, leaving the limit to the operation.
        downloadDirectoryOperation = new DownloadDirectoryOperation(FileTransferOperation.NULL, fullPath,
                recursive, downloadedFileTimestampPreservingRequired, Math.max(maxAttemptsPerFile + 1, 1),
                ATTEMPT_PERIOD, "", maxConnections > 0 ? maxConnections : null);
        // The operation is stored in the field before it runs, so the abort methods can reach it
        // while it works.
        downloadDirectoryOperation.applyTo(this);
    }

    public void upload(File localFile, String remoteFile, boolean resume) throws FileTransferException {
        CountingInputStream fileInputStream = null;
        try {
            String fullPathRemoteFile = resolveRemotePathFor(remoteFile);
            // On resume the remote file's current size becomes the offset, so the local file is
            // read from that point on.
            long offset = resume ? safeFileSizeOf(fullPathRemoteFile) : 0;
            long fileSize = localFile.length();

            // The decision sees the whole local length even when resuming, while the stream starts
            // at offset.
            boolean compressionRequired = compressionDecisionService.compressionRequiredFor(localFile.getName(), fileSize);
            if (compressionRequired) {
                // When compressing, ProgressInputStream reports from the bytes read locally and
                // uploadListener returns TransferListener.NULL, so progress is not reported twice.
                fileInputStream = new CountingInputStream(new AftpFileTransfer.ProgressInputStream(
                        com.elrorio.util.io.FileInputStreams.open(localFile, offset),
                        remoteFile, currentRemoteDirectory, localFile.getAbsolutePath(), offset,
                        fileSize, PROGRESS_THRESHOLD));
            } else {
                fileInputStream = new CountingInputStream(com.elrorio.util.io.FileInputStreams.open(localFile, offset));
            }

            TransferListener listener = uploadListener(remoteFile, currentRemoteDirectory, localFile.getAbsolutePath(), offset, fileSize, compressionRequired);

            long startTimestamp = Timing.now();

            // The resolved path goes to the service, while the events below carry the caller's
            // remoteFile.
            service.upload(fileInputStream, fullPathRemoteFile, offset, compressionRequired, listener);

            long elapsedTime = Timing.elapsedSince(startTimestamp);
            raiseUploadEvent(localFile.getAbsolutePath(), remoteFile, fileInputStream.count(), elapsedTime);

            // Runs after the upload event, using the caller's relative remoteFile name.
            safeSetModificationTime(localFile, remoteFile);

        } catch (Exception e) {
            raiseUploadErrorEvent(localFile.getAbsolutePath(), remoteFile);
            throw wrap(e);
        } finally {
            StreamUtils.closeQuietly(fileInputStream);
        }
    }

    public void resumeUpload(InputStream is, long bytesToSend, String destinationFile, long offset) throws FileTransferException {
        try {
            String remoteFullPath = resolveRemotePathFor(destinationFile);
            // Always uncompressed, so progress comes only from the listener; bytesToSend serves
            // only as the progress total.
            CountingInputStream fileInputStream = new CountingInputStream(is);

            TransferListener listener = uploadListener(destinationFile, currentRemoteDirectory, "", offset, bytesToSend, false);

            long startTimestamp = Timing.now();

            // The caller's stream is counted but not closed here.
            service.upload(fileInputStream, remoteFullPath, offset, false, listener);

            long elapsedTime = Timing.elapsedSince(startTimestamp);
            raiseUploadEvent("", destinationFile, fileInputStream.count(), elapsedTime);

        } catch (Exception e) {
            raiseUploadErrorEvent("", destinationFile);
            throw wrap(e);
        }
    }

    public void resumeUpload(File localFile, String remoteFile, long offset) throws FileTransferException {
        CountingInputStream fileInputStream = null;
        try {
            String remoteFullPath = resolveRemotePathFor(remoteFile);

            // The remainder after offset drives the compression decision and the progress total: a
            // 10,000-byte file at offset 4,000 gives 6,000.
            long fileSize = localFile.length() - offset;

            boolean compressionRequired = compressionDecisionService.compressionRequiredFor(localFile.getName(), fileSize);
            if (compressionRequired) {
                fileInputStream = new CountingInputStream(new AftpFileTransfer.ProgressInputStream(
                        com.elrorio.util.io.FileInputStreams.open(localFile, offset),
                        localFile.getName(), currentRemoteDirectory,
                        localFile.getAbsolutePath(), offset, fileSize, PROGRESS_THRESHOLD));
            } else {
                fileInputStream = new CountingInputStream(com.elrorio.util.io.FileInputStreams.open(localFile, offset));
            }

            // The local file's name, not remoteFile, is what the progress events show for this
            // transfer.
            TransferListener listener = uploadListener(localFile.getName(), currentRemoteDirectory, localFile.getAbsolutePath(), offset, fileSize, compressionRequired);

            long startTimestamp = Timing.now();

            service.upload(fileInputStream, remoteFullPath, offset, compressionRequired, listener);

            long elapsedTime = Timing.elapsedSince(startTimestamp);
            raiseUploadEvent(localFile.getAbsolutePath(), remoteFile, fileInputStream.count(), elapsedTime);

            safeSetModificationTime(localFile, remoteFile);

        } catch (Exception e) {
            raiseUploadErrorEvent(localFile.getAbsolutePath(), remoteFile);
            throw wrap(e);
        } finally {
            StreamUtils.closeQuietly(fileInputStream);
        }
    }

    public String uploadUnique(InputStream inputStream, String filename) throws FileTransferException {
        try {
            // The server picks a name that does not collide in the current directory; it is
            // returned so the caller can find the upload.
            String uniqueFilename = service.uniqueNameFor(currentRemoteDirectory, filename);
            // InputStream.available() supplies the byte count, which is the number of bytes
            // readable without blocking rather than a guaranteed total.
            upload(inputStream, inputStream.available(), uniqueFilename, false);
            return uniqueFilename;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public String uploadUnique(File file) throws FileTransferException {
        try {
            String uniqueFilename = service.uniqueNameFor(currentRemoteDirectory, file.getName());
            upload(file, uniqueFilename);
            return uniqueFilename;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public void uploadDir(File localDirectory, int maxAttemptsPerFile, boolean recursive, String remotePath, int maxThreads) throws FileTransferException {
        // Attempts follow the same rule as downloadDir: one more than maxAttemptsPerFile, never
        // below one. A non-positive maxThreads becomes null.
        uploadDirectoryOperation = new UploadDirectoryOperation(FileTransferOperation.NULL, localDirectory, remotePath, recursive,
                uploadedFileTimestampPreservingRequired, Math.max(maxAttemptsPerFile + 1, 1), ATTEMPT_PERIOD, 
                maxThreads > 0 ? maxThreads : null);
        uploadDirectoryOperation.applyTo(this);
    }

    @Override
    public void interrupt() {
        // The base class is interrupted first; the service is interrupted only when one exists.
        super.interrupt();
        if (service == null) return;
        service.interrupt();
    }

    @Override
    public void abortUploadThreads() {
        // Does nothing if no directory upload has been started; otherwise cancels only the latest
        // one.
        if (uploadDirectoryOperation == null) return;
        uploadDirectoryOperation.cancel();
    }

    @Override
    public void abortUploadThread(String localFilePath) {
        if (uploadDirectoryOperation == null) return;
        // Cancels a single file inside the latest directory upload, identified by its local path.
        uploadDirectoryOperation.cancel(new File(localFilePath));
    }

    @Override
    public void abortDownloadThreads() {
        // Does nothing if no directory download has been started; otherwise cancels only the
        // latest one.
        if (downloadDirectoryOperation == null) return;
        downloadDirectoryOperation.cancel();
    }

    @Override
    public void abortDownloadThread(String localFilePath) {
        if (downloadDirectoryOperation == null) return;
        // The local path is passed as a string here, unlike the upload variant, which wraps it in
        // a File.
        downloadDirectoryOperation.cancel(localFilePath);
    }

    private void initService() throws Exception {
        try {
            // V3 is tried first; an UnsupportedProtocolException thrown while creating or starting
            // it triggers a V2 attempt, and any other exception goes straight to connect's
            // cleanup.
            initV3Service();
            startService();
        } catch (com.elrorio.inet.aftp.UnsupportedProtocolException e) {
            initV2Service();
            startService();
        }
    }

    protected void initV2Service() throws Exception {
        service = AftpV2ServiceFactory.create(rawConnector(), connectionProtector(),
                    dataProtectionAlgorithm, dataProtectionKeyLength, downloadRate, uploadRate, 
                    useCongestionControl, logger);
    }

    protected void initV3Service() throws Exception {
        service = AftpV3ServiceFactory.create(rawConnector(), connectionProtector(),
                    dataProtectionAlgorithm, dataProtectionKeyLength, downloadRate, uploadRate,
                    useCongestionControl, logger);
    }   
    

    protected void startService() throws Exception {
        // The service must be started before login, since apply calls the login methods on the
        // running service.
        service.start((Void) null);
        // Login credentials are used only here, through the mode's own login method.
        securityMode.apply(service, username, password);
    }

    protected void disposeService() {
        if (service == null) return;
        // Clearing the field after close is what makes isConnected false and disconnect return
        // early.
        service.close();
        service = null;
    }

    protected TcpConnector rawConnector() {
        // timeout is the base class value in milliseconds.
        return TcpConnector.of(hostname, port, timeout);
    }

    protected ConnectionProtector connectionProtector() throws Exception {
        // Every mode except NO_PROTECTION, including ANONYMOUS, gets an SSL-wrapped connection
        // whose handshake events are forwarded to listeners.
        return securityMode != AftpFileTransfer.SecurityMode.NO_PROTECTION
                ? new SslConnectionProtector(sslContext().getSocketFactory(), null, null, SslMode.CLIENT, true, true,
                        new AftpFileTransfer.SslHandshakeEventForwarder())
                : ConnectionProtector.NONE;
    }

    protected SSLContext sslContext() throws Exception {
        // With no key store the platform's default context is used; otherwise the context is built
        // from the given key store.
        return sslKeyStore == null ?
                SslContexts.defaultContext() :
                SslContexts.contextFor(sslKeyStore, "");
    }

    private String resolveRemotePathFor(String currentRemoteDirectory, String remotePath) {
        // Trims whitespace, drops one leading current-directory marker, then drops one trailing
        // separator before deciding how to combine.
        String strippedRemoteDirectory = stripLeadingCurrentDirectory(remotePath.trim());
        String fullPath = stripTrailingSeparator(strippedRemoteDirectory);
        // A path already starting with ROOT_PATH is absolute and is returned without looking at
        // the base.
        if (fullPath.startsWith(ROOT_PATH)) {
            return fullPath;
        } else if (ROOT_PATH.equals(currentRemoteDirectory)) {
            // At the root, the relative path is just appended to the root prefix.
            return ROOT_PATH + fullPath;
        } else {
            // Otherwise base and path are joined by the format in STRINGS[2], and each duplicate
            // separator (STRINGS[3]) is collapsed to ROOT_PATH.
            return String.format(STRINGS[2], currentRemoteDirectory, fullPath).replace(STRINGS[3], ROOT_PATH);
        }
    }

    private String resolveRemotePathFor(String remoteFile) {
        // Relative paths are resolved against currentRemoteDirectory as it is at call time.
        return resolveRemotePathFor(currentRemoteDirectory, remoteFile);
    }

    private String stripLeadingCurrentDirectory(String path) {
        // Only one leading marker is removed; a repeated marker stays in the path.
        if (path.startsWith(LEADING_CURRENT_DIRECTORY)) {
            return path.substring(LEADING_CURRENT_DIRECTORY.length());
        }
        return path;
    }

    private String stripTrailingSeparator(String fullPath) {
        int fullPathLength = fullPath.length();
        int trailingSeparatorLength = FILE_SEPARATOR.length();
        // A path no longer than the separator itself is returned unchanged, so the root is never
        // cut down to nothing; only one trailing separator is removed.
        if (!(fullPathLength > trailingSeparatorLength
                && fullPath.endsWith(FILE_SEPARATOR))) {
            return fullPath;
        }
        return fullPath.substring(0, fullPath.length() - trailingSeparatorLength);
    }

    private long safeFileSizeOf(String fullPathRemoteFile) {
        try {
            // The argument is already resolved; getFilesize resolves it again, which returns a
            // path beginning with ROOT_PATH as it is.
            return getFilesize(fullPathRemoteFile);
        } catch (Exception e) {
            // an unknown size counts as nothing uploaded yet
            return 0;
        }
    }

    private FileTransferRemoteFile fileFor(FileInfo file) {
        // Maps service metadata to the listing type; size, flags and the epoch-millisecond
        // timestamp come straight from the FileInfo.
        return new FileTransferRemoteFile(
                file.name,
                "",
                file.isDirectory(),
                false,
                file.size,
                new Date(file.modificationTime),
                file.readable,
                file.writable);
    }

    private TransferListener uploadListener(String remoteFile,
                                                         String remoteDir,
                                                         String localFile,
                                                         long offset,
                                                         long totalBytes,
                                                         boolean compressionRequired) {
        // Type 0 marks an upload in progress events; the offset becomes the listener's starting
        // baseline.
        return compressionRequired ? TransferListener.NULL 
                : new AftpFileTransfer.TransferProgressListener(remoteFile, remoteDir, localFile, 0, offset, totalBytes);
    }

    private TransferListener downloadListener(String remoteFile,
                                                           String remoteDir,
                                                           String localFile,
                                                           long offset,
                                                           long totalBytes,
                                                           boolean compressionRequired) {
        // Type 1 marks a download, matching the type used by the download error event and
        // ProgressOutputStream.
        return compressionRequired ? TransferListener.NULL 
                : new AftpFileTransfer.TransferProgressListener(remoteFile, remoteDir, localFile, 1, offset, totalBytes);
    }

    private void raiseDownloadEvent(String remoteFile, String localFile, long fileSize, long elapsedTime) {
        // Unlike the upload event, the download event also carries the inherited interrupted flag.
        raiseEvent(new FileTransferDownloadEvent(this, remoteFile, currentRemoteDirectory, localFile, fileSize, elapsedTime, interrupted));
    }

    private void raiseDownloadErrorEvent(String remoteFile, String localFile) {
        // The final 1 is the download type code; the upload error event uses 0.
        raiseEvent(new FileTransferErrorEvent(this, remoteFile, currentRemoteDirectory, localFile, 1));
    }

    private void raiseUploadEvent(String localFile, String remoteFile, long fileSize, long elapsedTime) {
        raiseEvent(new FileTransferUploadEvent(this, remoteFile, currentRemoteDirectory, localFile, fileSize, elapsedTime));
    }

    private void raiseUploadErrorEvent(String localFile, String remoteFile) {
        raiseEvent(new FileTransferErrorEvent(this, remoteFile, currentRemoteDirectory, localFile, 0));
    }

    private FileTransferException wrap(Throwable t) {
        // Looks for an AftpException at up to three levels: the throwable, its cause and its
        // cause's cause. For example, an IOException whose cause wraps an ACCESS_DENIED
        // AftpException becomes FileTransferDeniedException; with none found,
        // FileTransferException.wrap handles the throwable.
        return ((t instanceof AftpException))
            ? wrap((AftpException)t)
            : ((t.getCause() instanceof AftpException))
                ? wrap((AftpException)t.getCause())
                : (t.getCause() != null && (t.getCause().getCause() instanceof AftpException))
                    ? wrap((AftpException)t.getCause().getCause())
                    : FileTransferException.wrap(t);
    }

    private FileTransferException wrap(AftpException e) {
        // Only authentication failure and access denial get their own exception types; every other
        // code, including NOT_FOUND, is wrapped as a plain FileTransferException holding the
        // original.
        switch (e.code) {
            case AUTHENTICATION_FAILED: return new FileTransferAuthenticationException();
            case ACCESS_DENIED: return new FileTransferDeniedException();
            default: return new FileTransferException(e);
        }            
    }

    // Strings are stored XOR-masked and unmasked when the class is loaded.
    private static String decode(String masked) {
        // Works on a copy of the characters, XORing each one with a value chosen by its position
        // modulo five, so the pattern repeats every five characters; since XOR is its own inverse,
        // the same step also restores masked text.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 69;
                    break;
                case 1:
                    mask = 27;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 57;
                    break;
                default:
                    mask = 6;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning returns the canonical instance, so equal results share one String object.
        return new String(chars).intern();
    }

    //--------------------------------------
    // Public nested types
    //--------------------------------------

    /**
     * Security mode applied when logging in.
     */
    public static enum SecurityMode {
        /**
         * Each constant supplies its own login call, which startService invokes right after the
         * service starts.
         */
        NO_PROTECTION {
            protected void apply(AftpService ftpService, String user, String password) throws AftpException, Exception {
                ftpService.login(user, password);
            }
        },
        /**
         * Ignores the user and password passed in; note that connectionProtector still uses SSL
         * for this mode.
         */
        ANONYMOUS {
            protected void apply(AftpService ftpService, String user, String password) throws AftpException, Exception {
                ftpService.loginAnonymously();
            }
        },
        SAFE {
            protected void apply(AftpService ftpService, String user, String password) throws AftpException, Exception {
                ftpService.safeLogin(user, password);
            }
        },
        PRIVATE {
            protected void apply(AftpService ftpService, String user, String password) throws AftpException, Exception {
                ftpService.privateLogin(user, password);
            }
        };
        
        /**
         * Called once per connect attempt, only after service.start has succeeded.
         */
        protected abstract void apply(AftpService ftpService, String user, String password) throws AftpException, Exception;        
    }

    //--------------------------------------
    // Nested types
    //--------------------------------------

    private class ProgressInputStream extends CountingInputStream {

        /**
         * Names carried into each progress event emitted by this upload stream.
         */
        private String remoteFile;
        private String remoteDir;
        private String localFile;
        /**
         * Added to the bytes read so events report the position within the whole file, not within
         * this stream.
         */
        private long offset;
        private long totalSize;
        private long progressThreshold;
        /**
         * Byte count at the last event; it starts at zero because the counting stream starts
         * counting from the position the file was opened at.
         */
        private long lastEmittedProgress;

        public ProgressInputStream(InputStream inputStream, String remoteFile,
                String remoteDir, String localFile, long offset, long totalSize, long progressThreshold) {
            super(inputStream);
            this.remoteFile = remoteFile;
            this.remoteDir = remoteDir;
            this.localFile = localFile;
            this.offset = offset;
            this.totalSize = totalSize;
            this.progressThreshold = progressThreshold;
            lastEmittedProgress = 0;
        }

        public int read() throws IOException {
            // Progress is checked after every read, including the end-of-stream read that adds
            // nothing to the count.
            int read = super.read();
            emitProgress();
            return read;
        }

        public int read(byte[] bytes, int offset, int length) throws IOException {
            int read = super.read(bytes, offset, length);
            emitProgress();
            return read;
        }

        public long skip(long length) throws IOException {
            // Skipped bytes are counted too, if the counting base class includes them.
            long skip = super.skip(length);
            emitProgress();
            return skip;
        }

        private void emitProgress() {
            // With offset 400,000 and threshold 102,400, events fire once the count reaches
            // 102,400 (reported as 502,400), then again at 204,800 or more.
            long uploaded = count();
            if (uploaded - lastEmittedProgress >= progressThreshold) {
                lastEmittedProgress = uploaded;
                // Type 0 marks an upload.
                raiseEvent(new FileTransferProgressEvent(AftpFileTransfer.this,
                        remoteFile, remoteDir, localFile, 0, offset + uploaded, totalSize));
            }
        }
    }

    private class ProgressOutputStream extends CountingOutputStream {

        private String remoteFile;
        private String remoteDir;
        private String localFile;
        /**
         * Added to the written count so events report the absolute position in the remote file.
         */
        private long offset;
        private long totalSize;
        private long progressThreshold;
        private long lastEmittedProgress;

        public ProgressOutputStream(OutputStream os, String remoteFile,
                String remoteDir, String localFile, long offset, long totalSize, long progressThreshold) {
            super(os);
            this.remoteFile = remoteFile;
            this.remoteDir = remoteDir;
            this.localFile = localFile;
            this.offset = offset;
            this.totalSize = totalSize;
            this.progressThreshold = progressThreshold;
            lastEmittedProgress = 0;
        }

        public void write(byte[] bytes) throws IOException {
            // Every write overload checks progress; extra checks add no events because
            // emitProgress fires only after a full threshold of new bytes.
            super.write(bytes);
            emitProgress();
        }

        public void write(byte[] bytes, int offset, int length) throws IOException {
            super.write(bytes, offset, length);
            emitProgress();

        }

        public void write(int value) throws IOException {
            super.write(value);
            emitProgress();
        }

        private void emitProgress() {
            // Counts bytes written to the local destination after decompression, so the total can
            // differ from the compressed bytes on the wire.
            long downloaded = count();
            if (downloaded - lastEmittedProgress >= progressThreshold) {
                lastEmittedProgress = downloaded;
                // Type 1 marks a download; the event position is the written count plus the resume
                // offset.
                raiseEvent(new FileTransferProgressEvent(AftpFileTransfer.this,
                        remoteFile, remoteDir, localFile, 1, downloaded + offset, totalSize));
            }
        }
    }

    protected class TransferProgressListener implements TransferListener {

        private String remote;
        private String remoteDir;
        private String local;
        private int transferType;
        private long totalBytes;
        /**
         * Starts at the resume offset rather than zero, so with offset 400,000 the first event
         * needs totalTransferred of at least 502,400.
         */
        private long lastEmittedProgress;

        public TransferProgressListener(String remote, String remoteDir, String local, int transferType, long offset, long totalBytes) {
            this.remote = remote;
            this.remoteDir = remoteDir;
            this.local = local;
            this.transferType = transferType;
            this.totalBytes = totalBytes;
            lastEmittedProgress = offset;
        }

        public void onProgress(long offset, long totalBytes, long totalTransferred) {
            // Uses the shared PROGRESS_THRESHOLD and reports the callback's own totalBytes value
            // and transferred count.
            if (totalTransferred - lastEmittedProgress >= PROGRESS_THRESHOLD) {
                raiseEvent(new FileTransferProgressEvent(AftpFileTransfer.this,
                        remote, remoteDir, local, transferType, totalTransferred, totalBytes));
                lastEmittedProgress = totalTransferred;
            }
        }
    }

    private class SslHandshakeEventForwarder implements SslConnectionProtector.HandshakeEventForwarder {

        public void onHandshakeEvent(SSLSocket sslSocket, SSLSessionBindingEvent sslSessionBindingEvent) {
            // Re-raises each SSL handshake notification as a listener event sourced from the
            // enclosing transfer.
            raiseEvent(new FileTransferSslHandshakeEventForwarded(AftpFileTransfer.this, sslSocket, sslSessionBindingEvent));
        }
    }

}
