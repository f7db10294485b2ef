/*
 * Holds the FTPS-specific connection settings on top of the general transfer parameters and copies
 * them onto a transfer object. applyTo first runs the general application, then, only when the
 * target is an FtpsTransfer, calls applySpecificTo. That method sets each FTPS option whose field
 * is non-null and leaves the transfer's own value for every null one. Setters may change fields
 * between calls, and each application reads the fields as they are at that moment. toString builds
 * a summary of the connection options from a static label table that is filled once when the class
 * loads.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.DataSize;
import com.elrorio.util.Time;

import java.io.File;
import java.io.PrintStream;
import java.util.TimeZone;

public class FtpsFileTransferParameters extends FileTransferParameters {

    /**
     * The key file and its password are applied as a pair; only the file gates the call, so a null
     * password is still passed along when a file is set.
     */
    protected File clientKeyFile;
    protected String clientKeyFilePassword;

    /**
     * Same pairing rule as the client key: a null file skips both values, and a non-null file
     * sends its password even when that is null.
     */
    protected File serverCertificatesFile;
    protected String serverCertificatesFilePassword;

    /**
     * The option fields below are boxed so that null can mean "not configured"; applySpecificTo
     * skips any null field instead of forcing a default.
     */
    protected Boolean usePassiveMode;
    protected TransferMode transferMode;
    /**
     * Converted to a byte count and narrowed to int when applied.
     */
    protected DataSize transferBlockSize;

    protected String wireEncoding;
    protected Boolean useCompression;
    protected Boolean useEprtCommand;
    protected Boolean useEpsvCommand;
    protected Boolean useIP6AutoDetection;
    protected String natAddress;

    protected TimeZone timeZone;


    /**
     * The first eleven arguments go to the superclass unchanged; the rest are stored by reference
     * without validation, and any of them may be null.
     */
    public FtpsFileTransferParameters(Protocol protocol, String hostname, Integer port, Time connectionTimeout, String username, String password, Boolean preserveFileTimestampOnUpload, Boolean preserveFileTimestampOnDownload, Boolean useDebugMode, PrintStream debugStream, File localDirectory, File clientKeyFile, String clientKeyFilePassword, File serverCertificatesFile, String serverCertificatesFilePassword, Boolean usePassiveMode, TransferMode transferMode, DataSize transferBlockSize, String wireEncoding, Boolean useCompression, Boolean useEprtCommand, Boolean useEpsvCommand, Boolean useIP6AutoDetection, String natAddress, TimeZone timeZone) {
        super(
            protocol,
            hostname,
            port,
            connectionTimeout,
            username,
            password,
            preserveFileTimestampOnUpload,
            preserveFileTimestampOnDownload,
            useDebugMode,
            debugStream,
            localDirectory
        );
        this.clientKeyFile = clientKeyFile;
        this.clientKeyFilePassword = clientKeyFilePassword;
        this.serverCertificatesFile = serverCertificatesFile;
        this.serverCertificatesFilePassword = serverCertificatesFilePassword;
        this.usePassiveMode = usePassiveMode;
        this.transferMode = transferMode;
        this.transferBlockSize = transferBlockSize;
        this.wireEncoding = wireEncoding;
        this.useCompression = useCompression;
        this.useEprtCommand = useEprtCommand;
        this.useEpsvCommand = useEpsvCommand;
        this.useIP6AutoDetection = useIP6AutoDetection;
        this.natAddress = natAddress;
        this.timeZone = timeZone;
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

    public File getServerCertificatesFile() {
        return serverCertificatesFile;
    }

    public void setServerCertificatesFile(File serverCertificatesFile) {
        this.serverCertificatesFile = serverCertificatesFile;
    }

    public String getServerCertificatesFilePassword() {
        return serverCertificatesFilePassword;
    }

    public void setServerCertificatesFilePassword(String serverCertificatesFilePassword) {
        this.serverCertificatesFilePassword = serverCertificatesFilePassword;
    }

    public Boolean getUsePassiveMode() {
        return usePassiveMode;
    }

    public void setUsePassiveMode(Boolean usePassiveMode) {
        this.usePassiveMode = usePassiveMode;
    }

    public TransferMode getTransferMode() {
        return transferMode;
    }

    public void setTransferMode(TransferMode transferMode) {
        this.transferMode = transferMode;
    }

    public DataSize getTransferBlockSize() {
        return transferBlockSize;
    }

    public void setTransferBlockSize(DataSize transferBlockSize) {
        this.transferBlockSize = transferBlockSize;
    }

    public String getWireEncoding() {
        return wireEncoding;
    }

    public void setWireEncoding(String wireEncoding) {
        this.wireEncoding = wireEncoding;
    }

    public Boolean getUseCompression() {
        return useCompression;
    }

    public void setUseCompression(Boolean useCompression) {
        this.useCompression = useCompression;
    }

    public Boolean getUseEprtCommand() {
        return useEprtCommand;
    }

    public void setUseEprtCommand(Boolean useEprtCommand) {
        this.useEprtCommand = useEprtCommand;
    }

    public Boolean getUseEpsvCommand() {
        return useEpsvCommand;
    }

    public void setUseEpsvCommand(Boolean useEpsvCommand) {
        this.useEpsvCommand = useEpsvCommand;
    }

    public Boolean getUseIP6AutoDetection() {
        return useIP6AutoDetection;
    }

    public void setUseIP6AutoDetection(Boolean useIP6AutoDetection) {
        this.useIP6AutoDetection = useIP6AutoDetection;
    }

    public String getNatAddress() {
        return natAddress;
    }

    public void setNatAddress(String natAddress) {
        this.natAddress = natAddress;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public FtpsFileTransferParameters applyTo(FileTransfer fileTransfer) throws FileTransferException {
        // General settings are applied before the FTPS ones below; a transfer that is not an
        // FtpsTransfer receives only the general settings. Returning this allows calls to be
        // chained.
        super.applyTo(fileTransfer);
        if (fileTransfer instanceof FtpsTransfer) {
            applySpecificTo((FtpsTransfer) fileTransfer);
        }
        return this;
    }

    public void applySpecificTo(FtpsTransfer fileTransfer) throws FileTransferException {
        // getAbsolutePath resolves a relative path against the process working directory, so the
        // transfer receives a full path.
        if (clientKeyFile != null) {
            fileTransfer.setClientCertificates(
                clientKeyFile.getAbsolutePath(),
                clientKeyFilePassword
            );
        }

        if (serverCertificatesFile != null) {
            fileTransfer.setServerCertificates(
                serverCertificatesFile.getAbsolutePath(),
                serverCertificatesFilePassword
            );
        }

        if (usePassiveMode != null) {
            fileTransfer.setPassive(usePassiveMode);
        }
        if (transferMode != null) {
            // The mode object applies itself to the transfer rather than being passed to a setter.
            transferMode.applyTo(fileTransfer);
        }
        if (transferBlockSize != null) {
            // For example, a size of 64 KiB gives toBytes() equal to 65536, and the int cast
            // passes 65536 to setBlockTransferSize.
            fileTransfer.setBlockTransferSize((int) transferBlockSize.toBytes());
        }
        if (wireEncoding != null) {
            fileTransfer.setWireEncoding(wireEncoding);
        }
        if (useCompression != null) {
            fileTransfer.setCompression(useCompression);
        }
        if (useEprtCommand != null) {
            fileTransfer.setUseEPRT(useEprtCommand);
        }
        if (useEpsvCommand != null) {
            fileTransfer.setUseEPSV(useEpsvCommand);
        }
        if (useIP6AutoDetection != null) {
            fileTransfer.setAutoDetectIpv6(useIP6AutoDetection);
        }
        if (natAddress != null) {
            fileTransfer.setNATAddress(natAddress);
        }
        if (timeZone != null) {
            fileTransfer.setTimeZone(timeZone);
        }
    }

    @Override
    public String toString() {
        // The labels are read in the index order 8, 2, 0, 4, 1, 5, 3, 7, 9, 6. A literal quote
        // follows wireEncoding and natAddress, and the text ends with '}'. The key and certificate
        // files and their passwords are not included.
        return labels[8] +
                usePassiveMode +

                labels[2] +
                transferMode +

                labels[0] +
                transferBlockSize +

                labels[4] +
                wireEncoding +
                '\'' +

                labels[1] +
                useCompression +

                labels[5] +
                useEprtCommand +

                labels[3] +
                useEpsvCommand +

                labels[7] +
                useIP6AutoDetection +

                labels[9] +
                natAddress +
                '\'' +

                labels[6] +
                timeZone +
                '}';
    }

    /**
     * Assigned once in the static block below and indexed 0 to 9 by toString.
     */
    private static final String[] labels;

    // Decodes the label table used by toString from two packed strings
    static {
        // Ten slots, matching the highest index 9 read by toString.
        String[] decoded = new String[10];
        int count = 0;
        // Seven values, cycled by character position with i % 7.
        int[] mask = {71, 79, 8, 103, 3, 3, 93};

        String packed = "";
        int packedLength = packed.length();
        // The first pass reads its first chunk with length 20 and key 48.
        int chunkLength = 20;
        int key = 48;
        // Starts at -1 because the loop increments pos before each read.
        int pos = -1;

        while (true) {
            pos++;
            char[] carray = packed.substring(pos, pos + chunkLength).toCharArray();

            for (int i = 0; i < carray.length; i++) {
                // Each character is XORed with the combination of the current key and the mask
                // entry for its position.
                carray[i] = (char) (carray[i] ^ (key ^ mask[i % 7]));
            }

            decoded[count++] = new String(carray).intern();
            // After a chunk, the character at pos holds the length of the next chunk. The
            // increment at the top of the loop then steps past that length character.
            pos += chunkLength;
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // The key is 64 only during the second pass, so the loop ends when the second string
            // is used up.
            if (key == 64) {
                break;
            }
            // Switches to the second packed string, with first chunk length 42 and key 64.
            packed = "";
            packedLength = packed.length();
            chunkLength = 42;
            key = 64;
            pos = -1;
        }
        labels = decoded;
    }

}
