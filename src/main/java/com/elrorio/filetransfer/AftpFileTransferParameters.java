/*
 * Holds the settings for an AFTP transfer and applies them to a live transfer object. The common
 * settings go to the superclass constructor with Protocol.AFTP fixed, and the AFTP-only fields are
 * kept here, each of which may be null. applyTo lets the superclass apply its part first. Then,
 * only when the target is an AftpFileTransfer, it calls applySpecificTo, which copies each
 * non-null field across and loads a client key store through applyClientKeyFile. toString builds
 * its text from labels that a static block decodes once, when the class loads.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.Time;
import com.elrorio.util.TransferRate;
import com.elrorio.util.security.KeyStores;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.TimeZone;

public class AftpFileTransferParameters extends FileTransferParameters {
    /**
     * Any of these fields may be null, and applySpecificTo then leaves the matching setting of the
     * transfer as it was.
     */
    protected AftpSecurityMode securityMode;
    protected File clientKeyFile;
    protected String clientKeyFilePassword;
    protected TransferRate uploadRate;
    protected TransferRate downloadRate;
    protected Boolean useCongestionControl;
    protected Boolean useCompression;
    /**
     * Read only when useCompression is TRUE. A null array reaches the transfer as an empty one,
     * while the minimum size is passed on as it is, even when null.
     */
    protected String[] compressionExcludedFileExtensions;
    protected Long compressionMinFileSize;
    protected TimeZone timeZone;

    public AftpFileTransferParameters(String host, Integer port, Time timeout, String login, String password, Boolean preserveFileTimestampOnUpload, Boolean preserveFileTimestampOnDownload, Boolean useDebugMode, PrintStream debugStream, File localDirectory, AftpSecurityMode securityMode, File clientKeyFile, String clientKeyFilePassword, TransferRate uploadRate, TransferRate downloadRate, Boolean useCongestionControl, Boolean useCompression, String[] compressionExcludedFileExtensions, Long compressionMinFileSize, TimeZone timeZone) {
        super(Protocol.AFTP, host, port, timeout, login, password, preserveFileTimestampOnUpload, preserveFileTimestampOnDownload, useDebugMode, debugStream, localDirectory);
        this.securityMode = securityMode;
        this.clientKeyFile = clientKeyFile;
        this.clientKeyFilePassword = clientKeyFilePassword;
        this.uploadRate = uploadRate;
        this.downloadRate = downloadRate;
        this.useCongestionControl = useCongestionControl;
        this.useCompression = useCompression;
        this.compressionExcludedFileExtensions = compressionExcludedFileExtensions;
        this.compressionMinFileSize = compressionMinFileSize;
        this.timeZone = timeZone;
    }

    public AftpSecurityMode getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(AftpSecurityMode securityMode) {
        this.securityMode = securityMode;
    }

    public File getClientKeyFile() {
        return clientKeyFile;
    }

    public void setClientKeyFile(File clientKeyFile) {
        this.clientKeyFile = clientKeyFile;
    }

    public String getClientKeyFilePassword() {
        return clientKeyFilePassword;
    }

    public void setClientKeyFilePassword(String clientKeyFilePassword) {
        this.clientKeyFilePassword = clientKeyFilePassword;
    }

    public TransferRate getUploadRate() {
        return uploadRate;
    }

    public void setUploadRate(TransferRate uploadRate) {
        this.uploadRate = uploadRate;
    }

    public TransferRate getDownloadRate() {
        return downloadRate;
    }

    public void setDownloadRate(TransferRate downloadRate) {
        this.downloadRate = downloadRate;
    }

    public Boolean getUseCongestionControl() {
        return useCongestionControl;
    }

    public void setUseCongestionControl(Boolean useCongestionControl) {
        this.useCongestionControl = useCongestionControl;
    }

    public Boolean getUseCompression() {
        return useCompression;
    }

    public void setUseCompression(Boolean useCompression) {
        this.useCompression = useCompression;
    }

    /**
     * The array is stored and returned by reference, so later changes a caller makes to it show in
     * this object.
     */
    public String[] getCompressionExcludedFileExtensions() {
        return compressionExcludedFileExtensions;
    }

    public void setCompressionExcludedFileExtensions(String[] compressionExcludedFileExtensions) {
        this.compressionExcludedFileExtensions = compressionExcludedFileExtensions;
    }

    public Long getCompressionMinFileSize() {
        return compressionMinFileSize;
    }

    public void setCompressionMinFileSize(Long compressionMinFileSize) {
        this.compressionMinFileSize = compressionMinFileSize;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Returns this object whether or not the AFTP part was applied, so for any other transfer type
     * only the superclass settings take effect.
     */
    @Override
    public FileTransferOperation applyTo(FileTransfer fileTransfer) throws FileTransferException {
        super.applyTo(fileTransfer);
        if (!(fileTransfer instanceof AftpFileTransfer)) {
            return this;
        }
        applySpecificTo((AftpFileTransfer) fileTransfer);
        return this;
    }

    public void applySpecificTo(AftpFileTransfer fileTransfer) throws FileTransferException {
        // A null mode leaves the transfer's current security mode in place; otherwise the mode
        // object applies itself to the transfer.
        if (securityMode != null) {
            securityMode.applyTo(fileTransfer);
        }
        // Called on every apply, but it changes nothing when no key file is set.
        applyClientKeyFile(fileTransfer);
        if (uploadRate != null) {
            // The transfer receives the rate's value(), not the TransferRate object.
            fileTransfer.setUploadRate(uploadRate.value());
        }
        if (downloadRate != null) {
            fileTransfer.setDownloadRate(downloadRate.value());
        }
        if (useCongestionControl != null) {
            fileTransfer.setUseCongestionControl(useCongestionControl);
        }
        if (useCompression != null) {
            // FALSE turns the compression decision off, and TRUE sets it. For example, TRUE with
            // no extensions set calls setCompressionDecision(compressionMinFileSize, new
            // String[0]).
            if (!useCompression) {
                fileTransfer.suppressCompressionDecision();
            } else {
                fileTransfer.setCompressionDecision(compressionMinFileSize, (compressionExcludedFileExtensions != null) ? compressionExcludedFileExtensions : new String[0]);
            }
        }
        if (timeZone != null) {
            fileTransfer.setTimeZone(timeZone);
        }
    }

    public void applyClientKeyFile(AftpFileTransfer fileTransfer) throws FileTransferException {
        try {
            // With no key file, no key store is set and the password is ignored.
            if (clientKeyFile == null) {
                return;
            }
            // The same password opens the key file and is passed on again when the loaded store is
            // turned into an SSL key store.
            fileTransfer.setSslKeyStore(KeyStores.toSslKeyStore(KeyStores.load(clientKeyFile, clientKeyFilePassword), clientKeyFilePassword));
        } catch (Exception e) {
            // Any failure while loading or converting, checked or unchecked, reaches the caller as
            // a FileTransferException.
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * Entries of toStringLabels go before each value, taken out of index order. A set password
     * prints as *** and an unset one as null, and the extension array is printed through
     * Arrays.toString.
     */
    @Override
    public String toString() {
        return new StringBuilder().append(toStringLabels[2]).append(securityMode).append(toStringLabels[1]).append(clientKeyFile).append(toStringLabels[3]).append(clientKeyFilePassword != null ? "***" : null).append('\'').append(toStringLabels[9]).append(uploadRate).append(toStringLabels[4]).append(downloadRate).append(toStringLabels[0]).append(useCongestionControl).append(toStringLabels[5]).append(useCompression).append(toStringLabels[8]).append(Arrays.toString(compressionExcludedFileExtensions)).append(toStringLabels[6]).append(compressionMinFileSize).append(toStringLabels[7]).append(timeZone).append('}').toString();
    }

    /**
     * Filled once by the static block below, with ten entries taken from two segmented strings.
     */
    private static final String[] toStringLabels;

    static {
        String[] labels = new String[10];
        // The first call fills from index 0 and returns how many parts it wrote, so the second
        // call continues right after them with its own key and first length.
        int count = decodeSegment("", '\u0017', 88, labels, 0);
        decodeSegment("", '$', 61, labels, count);
        toStringLabels = labels;
    }

    // Decodes a string made of parts, each part after the first preceded by its length.
    private static int decodeSegment(String encoded, int firstLength, int key, String[] target, int count) {
        int partLength = firstLength;
        int start = 0;
        while (true) {
            // Each part is cut out from start for partLength chars and decoded on its own.
            char[] chars = encoded.substring(start, start + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask repeats every seven chars, and each char is XORed with the key XORed
                // with its mask, so running the same step again returns the input.
                switch (index % 7) {
                    case 0:
                        mask = 124;
                        break;
                    case 1:
                        mask = 38;
                        break;
                    case 2:
                        mask = 74;
                        break;
                    case 3:
                        mask = 93;
                        break;
                    case 4:
                        mask = 53;
                        break;
                    case 5:
                        mask = 42;
                        break;
                    default:
                        mask = 70;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Interned, so equal decoded labels share one String instance.
            target[count++] = new String(chars).intern();
            start += partLength;
            if (start >= encoded.length()) {
                return count;
            }
            // The char after each part holds the next part's length as its numeric value. The loop
            // ends once start reaches or passes the end of the string, returning the running
            // count.
            partLength = encoded.charAt(start);
            start++;
        }
    }
}
