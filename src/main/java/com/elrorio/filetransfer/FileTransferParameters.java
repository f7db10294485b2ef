package com.elrorio.filetransfer;

import com.elrorio.util.Time;

import java.io.File;
import java.io.PrintStream;

public class FileTransferParameters implements FileTransferOperation {
    protected Protocol protocol;

    protected String hostname;

    protected Integer port;

    protected Time connectionTimeout;

    protected String username;

    protected String password;

    protected Boolean preserveFileTimestampOnUpload;

    protected Boolean preserveFileTimestampOnDownload;

    protected Boolean useDebugMode;

    protected PrintStream debugStream;

    protected File localDirectory;

    private static final String[] TO_STRING_PARTS;

    // The toString parts are stored encoded in two packed strings of length-prefixed chunks.
    static {
        String[] parts = new String[10];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u000f';
        int position = -1;
        int key = 87;
        boolean lastPacked = false;
        while (true) {
            position++;
            parts[count++] = decode(packed.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPacked) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\f';
            position = -1;
            key = 39;
            lastPacked = true;
        }
        TO_STRING_PARTS = parts;
    }

    private static String decode(String value, int key) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 33;
                    break;
                case 1:
                    mask = 57;
                    break;
                case 2:
                    mask = 107;
                    break;
                case 3:
                    mask = 59;
                    break;
                case 4:
                    mask = 81;
                    break;
                case 5:
                    mask = 87;
                    break;
                default:
                    mask = 17;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    public FileTransferParameters(Protocol protocol, String hostname, Integer port, Time connectionTimeout, String username, String password, Boolean preserveFileTimestampOnUpload, Boolean preserveFileTimestampOnDownload, Boolean useDebugMode, PrintStream debugStream, File localDirectory) {
        this.protocol = protocol;
        this.hostname = hostname;
        this.port = port;
        this.connectionTimeout = connectionTimeout;
        this.username = username;
        this.password = password;
        this.preserveFileTimestampOnUpload = preserveFileTimestampOnUpload;
        this.preserveFileTimestampOnDownload = preserveFileTimestampOnDownload;
        this.useDebugMode = useDebugMode;
        this.debugStream = debugStream;
        this.localDirectory = localDirectory;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Time getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(Time connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Boolean getPreserveFileTimestampOnUpload() {
        return preserveFileTimestampOnUpload;
    }

    public void setPreserveFileTimestampOnUpload(Boolean preserveFileTimestampOnUpload) {
        this.preserveFileTimestampOnUpload = preserveFileTimestampOnUpload;
    }

    public Boolean getPreserveFileTimestampOnDownload() {
        return preserveFileTimestampOnDownload;
    }

    public void setPreserveFileTimestampOnDownload(Boolean preserveFileTimestampOnDownload) {
        this.preserveFileTimestampOnDownload = preserveFileTimestampOnDownload;
    }

    public Boolean getUseDebugMode() {
        return useDebugMode;
    }

    public void setUseDebugMode(Boolean useDebugMode) {
        this.useDebugMode = useDebugMode;
    }

    public PrintStream getDebugStream() {
        return debugStream;
    }

    public void setDebugStream(PrintStream debugStream) {
        this.debugStream = debugStream;
    }

    public File getLocalDirectory() {
        return localDirectory;
    }

    public void setLocalDirectory(File localDirectory) {
        this.localDirectory = localDirectory;
    }

    @Override
    public FileTransferOperation applyTo(FileTransfer fileTransfer) throws FileTransferException {
        if (hostname != null) {
            fileTransfer.setHostname(hostname);
        }
        if (port != null) {
            fileTransfer.setPort(port);
        }
        if (connectionTimeout != null) {
            fileTransfer.setTimeout(connectionTimeout.toMillis());
        }
        if (username != null) {
            fileTransfer.setUsername(username);
        }
        if (password != null) {
            fileTransfer.setPassword(password);
        }
        if (preserveFileTimestampOnUpload != null) {
            fileTransfer.setPreserveFileUploadTimestamp(preserveFileTimestampOnUpload);
        }
        if (preserveFileTimestampOnDownload != null) {
            fileTransfer.setPreserveFileDownloadTimestamp(preserveFileTimestampOnDownload);
        }
        if (useDebugMode != null) {
            fileTransfer.setDebug(useDebugMode);
        }
        if (debugStream != null) {
            fileTransfer.setDebugStream(debugStream);
        }
        if (localDirectory != null) {
            fileTransfer.setLocalDir(localDirectory);
        }
        return this;
    }

    @Override
    public String toString() {
        String[] parts = TO_STRING_PARTS;
		return parts[1] + protocol +
                parts[4] + hostname + '\'' +
                parts[2] + port +
                parts[3] + connectionTimeout +
                parts[7] + username + '\'' +
                parts[8] + (password != null ? "***" : null) + '\'' +
                parts[9] + preserveFileTimestampOnUpload +
                parts[6] + preserveFileTimestampOnDownload +
                parts[0] + useDebugMode +
                parts[5] + debugStream +
                '}';
	}
}
