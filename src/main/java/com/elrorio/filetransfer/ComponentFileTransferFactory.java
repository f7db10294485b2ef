/*
 * Picks a transfer implementation by protocol, handing the work to one sub-factory per protocol.
 * Entries pair a protocol with a factory and are loaded into a map at construction. transferFor
 * looks up the entry for the parameters' protocol and asks that entry's factory for the transfer.
 * Labels and the error-message prefix are decoded from strings when the classes load.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.NullCheck;

import java.util.HashMap;
import java.util.Map;

public class ComponentFileTransferFactory implements FileTransferFactory {
    /**
     * This array is shared by every factory that defaultFactory builds, so these sub-factory
     * instances are reused across all of them. The three FTPS variants each get a separate
     * FtpsFileTransferFactory.
     */
    private static final Entry[] defaultEntries = new Entry[]{
            new Entry(Protocol.FTP, new FtpFileTransferFactory()),
            new Entry(Protocol.FTPS, new FtpsFileTransferFactory()),
            new Entry(Protocol.FTPS_AUTH_TLS, new FtpsFileTransferFactory()),
            new Entry(Protocol.FTPS_AUTH_SSL, new FtpsFileTransferFactory()),
            new Entry(Protocol.FTPS_IMPLICIT, new FtpsImplicitFileTransferFactory()),
            new Entry(Protocol.SFTP, new SftpFileTransferFactory()),
            new Entry(Protocol.AFTP, new AftpFileTransferFactory())};

    /**
     * Each call builds a new map, filled with the same shared entry objects.
     */
    public static ComponentFileTransferFactory defaultFactory() {
        return new ComponentFileTransferFactory(defaultEntries);
    }

    /**
     * Holds at most one entry per protocol.
     */
    private final Map<Protocol, Entry> entriesByProtocol = new HashMap<Protocol, Entry>();

    public ComponentFileTransferFactory(Entry... entries) {
        registerEntries(entries);
    }

    /**
     * Lets a caller check first, since transferFor fails for an unregistered protocol.
     */
    public boolean supports(Protocol protocol) {
        return entriesByProtocol.containsKey(protocol);
    }

    /**
     * An unregistered protocol fails with an IllegalArgumentException from entryFor before any
     * sub-factory is reached.
     */
    @Override
    public FileTransfer transferFor(FileTransferParameters parameters) throws FileTransferFactory.OperationException {
        Entry entry = entryFor(parameters.getProtocol());
        return entry.factory.transferFor(parameters);
    }

    private void registerEntries(Entry[] entries) {
        // A later entry for the same protocol replaces an earlier one, so two FTP entries leave
        // only the second.
        for (Entry entry : entries) {
            entriesByProtocol.put(entry.protocol, entry);
        }
    }

    private Entry entryFor(Protocol protocol) {
        Entry entry = entriesByProtocol.get(protocol);
        if (entry != null) {
            return entry;
        }
        // The message is the decoded prefix followed by the protocol's string form.
        throw new IllegalArgumentException(new StringBuilder().append(unsupportedProtocolPrefix).append(protocol).toString());
    }

    /**
     * Pairs a protocol with the factory that serves it. Each value is passed to NullCheck.notNull
     * before its field is set.
     */
    public static class Entry {
        public final Protocol protocol;
        public final FileTransferFactory factory;

        public Entry(Protocol protocol, FileTransferFactory factory) {
            NullCheck.notNull(protocol);
            this.protocol = protocol;
            NullCheck.notNull(factory);
            this.factory = factory;
        }

        @Override
        public String toString() {
            // The label at index 1 goes before the protocol and the label at index 0 before the
            // factory.
            return new StringBuilder().append(labels[1]).append(protocol).append(labels[0]).append(factory).append('}').toString();
        }

        private static final String[] labels;

        // Decodes a string made of parts, each part after the first preceded by its length.
        static {
            String[] decoded = new String[2];
            int count = 0;
            String encoded = "";
            // The first part's length is given here as a char literal, and the lengths of later
            // parts are read from the string itself.
            int partLength = '\n';
            int start = 0;
            while (true) {
                char[] chars = encoded.substring(start, start + partLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 22;
                            break;
                        case 1:
                            mask = 125;
                            break;
                        case 2:
                            mask = 102;
                            break;
                        case 3:
                            mask = 52;
                            break;
                        case 4:
                            mask = 69;
                            break;
                        case 5:
                            mask = 87;
                            break;
                        default:
                            mask = 125;
                            break;
                    }
                    // Each char is XORed with a fixed key XORed with a mask that repeats every
                    // seven positions.
                    chars[index] = (char) (chars[index] ^ (73 ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                start += partLength;
                if (start >= encoded.length()) {
                    break;
                }
                partLength = encoded.charAt(start);
                start++;
            }
            labels = decoded;
        }
    }

    /**
     * Decoded once, when the class loads, by decode below.
     */
    private static final String unsupportedProtocolPrefix = decode("");

    /**
     * Uses the same kind of per-position XOR as the Entry labels, but over the whole string with
     * no length prefixes, and returns a single interned string.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 80;
                    break;
                case 1:
                    mask = 118;
                    break;
                case 2:
                    mask = 125;
                    break;
                case 3:
                    mask = 62;
                    break;
                case 4:
                    mask = 104;
                    break;
                case 5:
                    mask = 110;
                    break;
                default:
                    mask = 55;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (116 ^ mask));
        }
        return new String(chars).intern();
    }
}
