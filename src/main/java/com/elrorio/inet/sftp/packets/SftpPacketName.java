/*
 * Models a name-list packet holding a request id, an entry count and a sequence of file entries,
 * and converts it between fields and bytes. One constructor builds it from an id and an entry
 * array. The other parses a received buffer one field at a time. getPayload and getPayloadLength
 * both walk the same fields in the same order (id, count, then each entry), so the build, parse
 * and encode paths must stay in step.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpUInt;

import java.util.Vector;

public class SftpPacketName extends SftpPacket {

    public static final int TYPE = 104;

    public static final String DESCRIPTION;

    private final SftpUInt     id;
    private final SftpUInt     count;
    /**
     * Holds the packet's own array. getEntries returns this same array, not a copy, so changes
     * made through it show up in later calls to getPayload and getPayloadLength.
     */
    private final SftpFileEntry[] entries;

    // Decodes the packet description.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        DESCRIPTION = new String(chars).intern();
    }

    public SftpPacketName(long aId, SftpFileEntry[] anEntries) {
        super(TYPE);
        id = new SftpUInt(aId);
        // The count comes from the array length, so count and entries always agree for a packet
        // built here.
        count = new SftpUInt(anEntries.length);
        entries = new SftpFileEntry[anEntries.length];
        System.arraycopy(anEntries, 0, entries, 0, entries.length);
    }

    public SftpPacketName(byte[] buf) {
        super(buf);
        // Parsing starts right after the type field read by the base class, and each field's
        // encoded length moves pos to the start of the next one.
        int pos = type.length();
        id      = new SftpUInt(buf, pos);
        pos     += id.length();
        count   = new SftpUInt(buf, pos);
        pos     += count.length();

        long entryCount = count.getValue();
        // Checks the count against the bytes left before allocating, so a corrupt count cannot
        // force a huge array. For example, a 100-byte buffer with pos at 13 accepts at most 87
        // entries.
        if (entryCount < 0 || entryCount > buf.length - pos) {
            throw new IllegalArgumentException("Invalid entry count: " + entryCount);
        }
        entries = new SftpFileEntry[(int)entryCount];
        for (int i=0; i<entries.length; i++) {
            entries[i] = new SftpFileEntry(buf, pos);
            pos += entries[i].length();
        }
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public long getId() {
        return id.getValue();
    }

    public int getCount() {
        return (int)count.getValue();
    }

    public SftpFileEntry[] getEntries() {
        return entries;
    }

    protected byte[] getPayload() {
        Vector items = new Vector(2+entries.length);
        items.add(id);
        items.add(count);
        for (int i=0; i<entries.length; i++)
            items.add(entries[i]);
        return SftpPacketBase.encode(items);
    }

    /**
     * Must equal the byte length of what getPayload encodes, so it sums the lengths of the same
     * items.
     */
    protected int getPayloadLength() {
        int len = id.length() + count.length();
        for (int i=0; i<entries.length; i++)
            len += entries[i].length();
        return len;
    }

}
