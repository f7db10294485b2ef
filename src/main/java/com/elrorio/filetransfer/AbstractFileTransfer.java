package com.elrorio.filetransfer;

import com.elrorio.util.LocalFiles;
import com.elrorio.util.NullCheck;
import com.elrorio.util.SizeFormatter;
import com.elrorio.util.logging.StreamLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract public class AbstractFileTransfer implements FileTransfer {

    protected static final File DEFAULT_LOCAL_DIRECTORY;
    protected static final String FILE_LISTING_TEMPLATE;

    protected String proxyType;
    protected String proxyHost;
    protected int proxyPort;
    protected String proxyUsername;
    protected String proxyPassword;
    protected String hostname;
    protected int port;
    protected long timeout;
    protected String username;
    protected String password;
    protected int transferBufferSizeBytes;
    protected boolean passiveTransferModeRequired;
    protected int transferMode;
    protected String wireEncoding;
    protected boolean uploadedFileTimestampPreservingRequired;
    protected boolean downloadedFileTimestampPreservingRequired;
    protected boolean checksumVerificationRequired;
    protected TimeZone timeZone;
    protected Path currentLocalDirectory;
    protected final Logger logger;
    protected final Set<FileTransferListener> listeners;
    protected ExecutorService executorService;
    protected boolean connected;
    protected volatile boolean interrupted;

    protected AbstractFileTransfer(
            String proxyType,
            String proxyHost,
            int proxyPort,
            String proxyUsername,
            String proxyPassword,
            String hostname,
            int port,
            long timeout,
            String username,
            String password,
            int transferBufferSizeBytes,
            boolean passiveTransferModeRequired,
            int transferMode,
            String wireEncoding,
            boolean uploadedFileTimestampPreservingRequired,
            boolean downloadedFileTimestampPreservingRequired,
            boolean checksumVerificationRequired,
            TimeZone timeZone,
            File localDirectory,
            Logger logger,
            Set<FileTransferListener> listeners) {
        this.proxyType = proxyType;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
        this.hostname = hostname;
        this.port = port;
        this.timeout = timeout;
        this.username = username;
        this.password = password;
        this.transferBufferSizeBytes = transferBufferSizeBytes;
        this.passiveTransferModeRequired = passiveTransferModeRequired;
        this.transferMode = transferMode;
        this.wireEncoding = wireEncoding;
        this.uploadedFileTimestampPreservingRequired = uploadedFileTimestampPreservingRequired;
        this.downloadedFileTimestampPreservingRequired = downloadedFileTimestampPreservingRequired;
        this.checksumVerificationRequired = checksumVerificationRequired;
        NullCheck.checkNotNull(timeZone);
        this.timeZone = timeZone;
        NullCheck.checkArgument(localDirectory.isDirectory(), messageTable[1]);
        this.currentLocalDirectory = localDirectory.toPath().normalize().toAbsolutePath();
        NullCheck.checkNotNull(logger);
        this.logger = logger;
        NullCheck.checkNotNull(listeners);
        this.listeners = new CopyOnWriteArraySet<FileTransferListener>(listeners);
    }

    public FileTransfer setProxyType(String proxyType) {
        this.proxyType = proxyType;
        return this;
    }

    public FileTransfer setProxyHost(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        return this;
    }

    public FileTransfer setProxyAuthentication(String proxyUsername, String proxyPassword) {
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
        return this;
    }

    public void clearProxySettings() {
        proxyType = null;
        proxyHost = null;
        proxyPort = 0;
        proxyUsername = null;
        proxyPassword = null;
    }

    public String getHostname() {
        return hostname;
    }

    public FileTransfer setHostname(String hostname) {
        NullCheck.checkNotNull(hostname);
        this.hostname = hostname;
        return this;
    }

    public int getPort() {
        return port;
    }

    public FileTransfer setPort(int port) {
        this.port = port;
        return this;
    }

    public long getTimeout() {
        return timeout;
    }

    public FileTransfer setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public FileTransfer setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public FileTransfer setPassword(String password) {
        this.password = password;
        return this;
    }

    public int getBlockTransferSize() {
        return transferBufferSizeBytes;
    }

    public FileTransfer setBlockTransferSize(int transferBufferSizeBytes) {
        this.transferBufferSizeBytes = transferBufferSizeBytes;
        return this;
    }

    public boolean getPassive() {
        return passiveTransferModeRequired;
    }

    public FileTransfer setPassive(boolean passiveTransferModeRequired) {
        this.passiveTransferModeRequired = passiveTransferModeRequired;
        return this;
    }

    public int getMode() {
        return transferMode;
    }

    public FileTransfer setAscii() {
        transferMode = 1;
        return this;
    }

    public FileTransfer setBinary() {
        transferMode = 2;
        return this;
    }

    public FileTransfer setAuto(boolean auto) {
        transferMode = auto ? 0 : 2;
        return this;
    }

    public String getWireEncoding() {
        return wireEncoding;
    }

    public FileTransfer setWireEncoding(String wireEncoding) {
        this.wireEncoding = wireEncoding;
        return this;
    }

    public FileTransfer setPreserveFileUploadTimestamp(boolean uploadedFileTimestampPreservingRequired) {
        this.uploadedFileTimestampPreservingRequired = uploadedFileTimestampPreservingRequired;
        return this;
    }

    public FileTransfer setPreserveFileDownloadTimestamp(boolean downloadedFileTimestampPreservingRequired) {
        this.downloadedFileTimestampPreservingRequired = downloadedFileTimestampPreservingRequired;
        return this;
    }

    public boolean isChecksumVerificationRequired() {
        return checksumVerificationRequired;
    }

    public FileTransfer setChecksumVerificationRequired(boolean checksumVerificationRequired) {
        this.checksumVerificationRequired = checksumVerificationRequired;
        return this;
    }

    public FileTransfer setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        return this;
    }

    public boolean getDebug() {
        return logger.getLevel() == Level.FINEST;
    }

    public FileTransfer setDebug(boolean debug) {
        logger.setLevel(debug ? Level.FINEST : Level.OFF);
        return this;
    }

    public PrintStream getDebugStream() {
        if (logger instanceof StreamLogger) {
            return (PrintStream) ((StreamLogger) logger).getStream();
        }
        return null;
    }

    public FileTransfer setDebugStream(PrintStream ps) {
        if (logger instanceof StreamLogger) {
            ((StreamLogger) logger).setStream(ps);
        }
        return this;
    }

    public void addFileTransferListener(FileTransferListener listener) {
        NullCheck.checkNotNull(listener);
        listeners.add(listener);
    }

    public void removeFileTransferListener(FileTransferListener listener) {
        listeners.remove(listener);
    }

    public File getLocalDir() {
        return currentLocalDirectory.toFile();
    }

    public FileTransfer setLocalDir(File directory) {
        NullCheck.checkArgument(directory.isDirectory(), messageTable[4]);
        currentLocalDirectory = directory.toPath().normalize().toAbsolutePath();
        return this;
    }

    public Enumeration getLocalDirListing(final String regexp) {
        File directory = getLocalDir();
        File[] files =
                directory.listFiles(
                        new FileFilter() {
                            public boolean accept(File file) {
                                return file.getName().matches(regexp);
                            }
                        });
        if (files == null) {
            return new Vector().elements();
        }
        return Collections.enumeration(Arrays.asList(files));
    }

    public Enumeration getLocalDirListing() {
        return getLocalDirListing(messageTable[5]);
    }

    public File makeLocalDir(String name) throws FileTransferException {
        File dir = resolveLocalPathFor(name);
        try {
            return LocalFiles.makeDirectory(dir);
        } catch (Exception e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void close() {
        try {
            disconnect();
        } catch (Exception ignored) {
        }
    }

    public String getDirListingAsString(String regexp) throws FileTransferException {
        Enumeration listing = getDirListing(regexp);
        StringBuilder sb = new StringBuilder();
        while (listing.hasMoreElements()) {
            sb.append(formatRemoteFile((FileTransferRemoteFile) listing.nextElement()));
        }
        return sb.toString();
    }

    public Enumeration<FileTransferRemoteFile> getDirListing() throws FileTransferException {
        return getDirListing(messageTable[5]);
    }

    public String getDirListingAsString() throws FileTransferException {
        return getDirListingAsString(messageTable[5]);
    }

    public Enumeration getNameListing(String regexp) throws FileTransferException {
        Enumeration listing = getDirListing(regexp);
        Vector names = new Vector();
        while (listing.hasMoreElements()) {
            FileTransferRemoteFile f = (FileTransferRemoteFile) listing.nextElement();
            names.add(f.getFilename());
        }
        return names.elements();
    }

    public Enumeration getNameListing() throws FileTransferException {
        return getNameListing(messageTable[6]);
    }

    public long getRecursiveDirectorySize(String remoteDirectory) throws FileTransferException {
        Enumeration files = getRemoteFileList(remoteDirectory).elements();
        long size = 0;
        while (files.hasMoreElements()) {
            size += ((FileTransferRemoteFile) files.nextElement()).getFilesize();
        }
        return size;
    }

    public int getRecursiveDirectoryFileCount(String remoteDirectory) throws FileTransferException {
        Enumeration files = getRemoteFileList(remoteDirectory).elements();
        int numberOfFiles = 0;
        while (files.hasMoreElements()) {
            FileTransferRemoteFile f = (FileTransferRemoteFile) files.nextElement();
            if (!f.isDirectory()) {
                ++numberOfFiles;
            }
        }
        return numberOfFiles;
    }

    public FileTransfer setFileModificationTime(String filename, Date date) throws FileTransferException {
        setFileTimestamp(filename, date);
        return this;
    }

    public void makeDir(String path) throws FileTransferException {
        makeDirRecursive(path);
    }

    public void deleteDir(String path) throws FileTransferException {
        deleteDir(path, false);
    }

    public void mdelete(String regexp) throws FileTransferException {
        Enumeration listing = getDirListing(regexp);
        while (listing.hasMoreElements()) {
            FileTransferRemoteFile f = (FileTransferRemoteFile) listing.nextElement();
            if (f.isDirectory()) {
                deleteDir(f.getFilename(), true);
            } else {
                deleteFile(f.getFilename());
            }
        }
    }

    public void download(OutputStream out, String remoteFilename) throws FileTransferException {
        resumeDownload(out, remoteFilename, 0);
    }

    public File download(String remoteFilename) throws FileTransferException {
        return download(remoteFilename, remoteFilename);
    }

    public void resumeDownload(String remoteFilename, long bytesToResume) throws FileTransferException {
        resumeDownload(remoteFilename, remoteFilename, bytesToResume);
    }

    public void mdownload(Enumeration filelist) throws FileTransferException {
        while (filelist.hasMoreElements()) {
            if (interrupted) {
                return;
            }
            download((String) filelist.nextElement());
        }
    }

    public void mdownload(String regexp) throws FileTransferException {
        Enumeration listing = getDirListing(regexp);
        while (listing.hasMoreElements()) {
            if (interrupted) {
                return;
            }
            FileTransferRemoteFile f = (FileTransferRemoteFile) listing.nextElement();
            if (!f.isDirectory()) {
                download(f.getFilename());
            }
        }
    }

    public void downloadDir(String remoteDirectory, int depth, boolean includeParentDirectory) throws FileTransferException {
        downloadDir(remoteDirectory, depth, includeParentDirectory, 0);
    }

    public void downloadDir(String remoteDirectory) throws FileTransferException {
        downloadDir(remoteDirectory, 0, false);
    }

    public void upload(InputStream in, long available, String destination, boolean resume) throws FileTransferException {
        long size = resume ? safeSizeOf(destination) : 0;
        resumeUpload(in, available, destination, size);
    }

    public void upload(byte[] buffer, String filename, boolean resume) throws FileTransferException {
        upload(new ByteArrayInputStream(buffer), buffer.length, filename, resume);
    }

    public void upload(byte[] buffer, String filename) throws FileTransferException {
        upload(buffer, filename, false);
    }

    public void upload(File localFile, String destination) throws FileTransferException {
        upload(localFile, destination, false);
    }

    public void upload(File localFile, boolean resume) throws FileTransferException {
        upload(localFile, localFile.getName(), resume);
    }

    public void upload(String tmpDestinationSuffix, File localFile) throws FileTransferException {
        String tmpDestination = localFile.getName() + tmpDestinationSuffix;

        upload(localFile, tmpDestination);
        renameFile(tmpDestination, localFile.getName());
    }

    public void upload(File localFile) throws FileTransferException {
        upload(localFile, false);
    }

    public void upload(String localFilename, String destination, boolean resume) throws FileTransferException {
        upload(resolveLocalPathFor(localFilename), destination, resume);
    }

    public void upload(String localFilename, String destination) throws FileTransferException {
        upload(localFilename, destination, false);
    }

    public void upload(String localFilename, boolean resume) throws FileTransferException {
        File localFile = resolveLocalPathFor(localFilename);
        upload(localFile, localFile.getName(), resume);
    }

    public void upload(String localFilename) throws FileTransferException {
        upload(localFilename, false);
    }

    public void resumeUpload(File localFile, long bytesToResume) throws FileTransferException {
        resumeUpload(localFile, localFile.getName(), bytesToResume);
    }

    public void resumeUpload(String localFilename, long bytesToResume) throws FileTransferException {
        resumeUpload(resolveLocalPathFor(localFilename), bytesToResume);
    }

    public String uploadUnique(File localFile) throws FileTransferException {
        try (InputStream is = Files.newInputStream(localFile.toPath())) {

            return uploadUnique(is, localFile.getName());

        } catch (Exception e) {
            throw FileTransferException.wrap(e);
        }
    }

    public String uploadUnique(String localFilename) throws FileTransferException {
        return uploadUnique(resolveLocalPathFor(localFilename));
    }

    public void mupload(Enumeration filelist) throws FileTransferException {
        while (filelist.hasMoreElements()) {
            if (interrupted) {
                return;
            }
            upload((String) filelist.nextElement());
        }
    }

    public void mupload(String regexp) throws FileTransferException {
        Enumeration listing = getLocalDirListing(regexp);
        while (listing.hasMoreElements()) {
            if (interrupted) {
                return;
            }
            File file = (File) listing.nextElement();
            if (!file.isDirectory()) {
                upload(file);
            }
        }
    }

    public void uploadDir(File localDir, int depth, boolean includeParentDirectory, String remoteDirectory)
            throws FileTransferException {
        uploadDir(localDir, depth, includeParentDirectory, remoteDirectory, 0);
    }

    public void uploadDir(File localDir, String remoteDirectory) throws FileTransferException {
        uploadDir(localDir, 0, false, remoteDirectory);
    }

    public void uploadDir(File localDir) throws FileTransferException {
        uploadDir(localDir, "");
    }

    public InputStream getInputStream(String remoteFilename, long bytesToResume) throws FileTransferException {
        try {
            FileTransferPipedInputStream is = FileTransferPipedInputStream.streamFor(this, remoteFilename, bytesToResume);
            executorService.submit(is);
            return is;
        } catch (Exception e) {
            throw FileTransferException.wrap(e);
        }
    }

    public OutputStream getOutputStream(String remoteFilename, long bytesToResume) throws FileTransferException {
        try {
            FileTransferPipedOutputStream os = FileTransferPipedOutputStream.streamFor(this, remoteFilename, bytesToResume, 0);
            executorService.submit(os);
            return os;
        } catch (Exception e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void interrupt() {
        interrupted = true;
    }

    public boolean interrupted() {
        return interrupted;
    }

    public void reset() {
        interrupted = false;
    }

    protected void disposeExecutorService() {
        if (this.executorService == null) {
            return;
        }
        this.executorService.shutdownNow();
        this.executorService = null;
    }

    protected File resolveLocalPathFor(String localFilename) {
        return currentLocalDirectory.resolve(localFilename).normalize().toAbsolutePath().toFile();
    }

    protected void safeSetModificationTime(File localFile, long time) {
        try {
            if (downloadedFileTimestampPreservingRequired) {
                Files.setLastModifiedTime(localFile.toPath(), FileTime.fromMillis(time));
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    protected void safeSetModificationTime(String remoteFilename, File localFile) {
        try {
            if (downloadedFileTimestampPreservingRequired) {
                Date date = getFileTimestamp(remoteFilename);
                Files.setLastModifiedTime(localFile.toPath(), FileTime.fromMillis(date.getTime()));
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    protected void safeSetModificationTime(File localFile, String remoteFilename) {
        try {
            if (uploadedFileTimestampPreservingRequired) {
                Date date = new Date(localFile.lastModified());
                setFileTimestamp(remoteFilename, date);
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    protected void safeCheckChecksum(File localFile, String remoteFilename) throws Exception {
        try {
            if (checksumVerificationRequired) {
                if (!sameChecksum(localFile, remoteFilename)) {
                    throw new Exception(String.format(messageTable[2], localFile, remoteFilename));
                }
            }
        } catch (FileTransferException e) {
            logError(e);
        }
    }

    protected long safeSizeOf(String remoteFilename) {
        try {
            return getFilesize(remoteFilename);
        } catch (Exception ignored) {
            return 0;
        }
    }

    protected String formatRemoteFile(FileTransferRemoteFile file) {
        // flags are passed as numbers: 0 when set, 1 when not
        return MessageFormat.format(
                messageTable[3],
                file.isDirectory() ? 0 : 1,
                file.getFilename(),
                file.isReadable() ? 0 : 1,
                file.isWritable() ? 0 : 1,
                SizeFormatter.format(file.getFilesize()),
                file.getFileDate());
    }

    protected void raiseEvent(FileTransferEvent event) {
        for (FileTransferListener listener : listeners) {
            event.accept(listener);
        }
    }

    protected void logError(Exception e) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, messageTable[0], e);
        }
    }

    private static final String[] messageTable;

    // decodes the obfuscated string table
    static {
        String[] strings = new String[8];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u0010';
        int index = -1;
        outer:
        while (true) {
            int key = 72;
            index++;
            String chunk = encoded.substring(index, index + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 35;
                            break;
                        case 1:
                            mask = 21;
                            break;
                        case 2:
                            mask = 99;
                            break;
                        case 3:
                            mask = 87;
                            break;
                        case 4:
                            mask = 4;
                            break;
                        case 5:
                            mask = 41;
                            break;
                        default:
                            mask = 79;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();
                switch (stage) {
                    case 0:
                        strings[count++] = decoded;
                        if ((index += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(index);
                            break;
                        }
                        break outer;
                    default:
                        strings[count++] = decoded;
                        if ((index += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(index);
                            continue outer;
                        }
                        encoded = "";
                        encodedLength = encoded.length();
                        chunkLength = '\u0002';
                        index = -1;
                        break;
                }
                key = 59;
                index++;
                chunk = encoded.substring(index, index + chunkLength);
                stage = 0;
            }
        }
        messageTable = strings;
        FILE_LISTING_TEMPLATE = messageTable[7];
        DEFAULT_LOCAL_DIRECTORY = new File("");
    }

}
