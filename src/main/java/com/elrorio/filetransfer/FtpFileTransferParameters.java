/*
 * Carries FTP-specific connection settings on top of the shared transfer parameters and pushes
 * them onto an FtpTransfer. Each setting is a nullable reference, and applySpecificTo calls the
 * matching setter only for non-null values, so null leaves the transfer's own setting in place.
 * applyTo applies the shared settings through the superclass, then the FTP-specific ones if the
 * transfer is an FtpTransfer. Labels for toString come from a table decoded once in the static
 * initializer.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.BlockSize;
import com.elrorio.util.Time;

import java.io.File;
import java.io.PrintStream;
import java.util.TimeZone;

public class FtpFileTransferParameters extends FileTransferParameters {

    protected Boolean usePassiveMode;
    protected TransferMode transferMode;
    protected BlockSize transferBlockSize;
    protected String wireEncoding;
    protected Boolean useCompression;
    protected Boolean useEprtCommand;
    protected Boolean useEpsvCommand;
    protected Boolean useIP6AutoDetection;
    protected String natAddress;
    protected TimeZone timeZone;

    /**
     * Passes Protocol.FTP plus the shared arguments to the superclass; the FTP-specific arguments
     * are stored as given, nulls included.
     */
    public FtpFileTransferParameters(String hostname, Integer port, Time timeout, String username, String password, Boolean preserveFileTimestampOnUpload, Boolean preserveFileTimestampOnDownload, Boolean useDebugMode, PrintStream debugStream, File localDirectory, Boolean usePassiveMode, TransferMode transferMode, BlockSize transferBlockSize, String wireEncoding, Boolean useCompression, Boolean useEprtCommand, Boolean useEpsvCommand, Boolean useIP6AutoDetection, String natAddress, TimeZone timeZone) {
        super(Protocol.FTP, hostname, port, timeout, username, password, preserveFileTimestampOnUpload, preserveFileTimestampOnDownload, useDebugMode, debugStream, localDirectory);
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

    public BlockSize getTransferBlockSize() {
        return transferBlockSize;
    }

    public void setTransferBlockSize(BlockSize transferBlockSize) {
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
    public FtpFileTransferParameters applyTo(FileTransfer fileTransfer) throws FileTransferException {
        boolean eventsEnabled = FileTransferEvent.isEnabled();
        // When events are disabled, neither shared nor FTP-specific settings are applied, and the
        // parameters are returned as they are.
        if (!eventsEnabled) {
            return this;
        }
        super.applyTo(fileTransfer);
        // The type check means a non-FTP transfer still receives the shared settings without a
        // ClassCastException.
        if (fileTransfer instanceof FtpTransfer) {
            applySpecificTo((FtpTransfer) fileTransfer);
        }
        return this;
    }

    /**
     * When FileTransferEvent.isActive() is true, passive mode, transfer mode, block size, wire
     * encoding, compression, EPRT, EPSV and NAT address are all skipped.
     */
    public void applySpecificTo(FtpTransfer ftp) throws FileTransferException {
        boolean active = FileTransferEvent.isActive();
        if (!active) {
            if (usePassiveMode != null) {
                ftp.setPassive(usePassiveMode);
            }
            if (transferMode != null) {
                // The transfer mode configures the transfer through its own applyTo rather than
                // through one setter here.
                transferMode.applyTo(ftp);
            }
            if (transferBlockSize != null) {
                // The block size value is narrowed with an int cast to fit the setter.
                ftp.setBlockTransferSize((int) transferBlockSize.value());
            }
            if (wireEncoding != null) {
                ftp.setWireEncoding(wireEncoding);
            }
            if (useCompression != null) {
                ftp.setCompression(useCompression);
            }
            if (useEprtCommand != null) {
                ftp.setUseEPRT(useEprtCommand);
            }
            if (useEpsvCommand != null) {
                ftp.setUseEPSV(useEpsvCommand);
            }
        }
        Boolean ipv6Check = active ? useCompression : useIP6AutoDetection;
        if (ipv6Check != null) {
            ftp.setAutoDetectIpv6(useIP6AutoDetection);
        }
        if (!active && natAddress != null) {
            ftp.setNATAddress(natAddress);
        }
        // The time zone is applied whether or not events are active.
        if (timeZone != null) {
            ftp.setTimeZone(timeZone);
        }
    }

    @Override
    public String toString() {
        // Each field is preceded by its label from the message table, picked by index rather than
        // in table order; the two text fields get a closing quote appended, and the final brace
        // ends the text.
        return messages[5] + usePassiveMode +
                messages[2] + transferMode +
                messages[3] + transferBlockSize +
                messages[9] + wireEncoding + '\'' +
                messages[8] + useCompression +
                messages[7] + useEprtCommand +
                messages[0] + useEpsvCommand +
                messages[1] + useIP6AutoDetection +
                messages[6] + natAddress + '\'' +
                messages[4] + timeZone +
                '}';
    }

    /**
     * Ten labels used by toString, filled once by the static initializer.
     */
    private static final String[] messages;

    // Decodes the packed message table; the second packed part uses a different key.
    static {
        String[] decoded = new String[10];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // Length of the first chunk; each later chunk's length is the packed character right after
        // the previous chunk.
        char chunkLength = '\u0011';
        int offset = -1;
        // Key mixed into every mask for the first packed part; it is replaced for the second part.
        int key = 6;
        boolean secondPart = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 12;
                        break;
                    case 1:
                        mask = 38;
                        break;
                    case 2:
                        mask = 26;
                        break;
                    case 3:
                        mask = 84;
                        break;
                    case 4:
                        mask = 51;
                        break;
                    case 5:
                        mask = 85;
                        break;
                    default:
                        mask = 24;
                        break;
                }
                // Each character is XORed with the key combined with a mask that cycles through
                // seven values by position in the chunk.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            // Decoding stops once the second part is used up; after the first part, the loop
            // restarts on the second packed text with a fresh offset, chunk length and key 108.
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0011';
            offset = -1;
            key = 108;
            secondPart = true;
        }
        messages = decoded;
    }
}
