/*
 * Builds and parses the attribute block of SFTP version 3 messages: a flags word followed by only
 * the values whose bits are set. Both constructors fill one ordered field list, which length()
 * sums and toByteArray() encodes, so an instance parsed from bytes writes back the same sequence
 * of fields. The getters expose just size, permissions and modification time, each -1 when its bit
 * is clear.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpBigUInt;
import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpString;
import com.elrorio.inet.protocol.types.SftpUInt;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * File attributes (SFTP version 3): a uint32 of flags, then the attributes the flags name.
 */
public class SftpATTRS extends SftpPacketBase {

    public static final int SIZE        = 0x00000001;
    public static final int UIDGID      = 0x00000002;
    public static final int PERMISSIONS = 0x00000004;
    public static final int ACMODTIME   = 0x00000008;
    public static final int EXTENDED    = 0x80000000;

    /** the attributes in wire order, starting with the flags */
    private final Vector fields = new Vector();

    /**
     * These stay -1 unless the matching flag is set; the encoding constructor copies size and
     * perms as given, so an absent value is stored as -1.
     */
    private long size        = -1;
    private long permissions = -1;
    private long mtime       = -1;

    /**
     * Each value that is -1 (or an empty <code>ext</code>) is left out.
     */
    public SftpATTRS(long size, int uid, int gid, int perms, int atime, int mtime, Hashtable ext) {
        // Flags collect while the values are gathered, and both join the field list only at the
        // end, because the flags word must come first but is known only after every check. For
        // example, size 10 and perms 420 with all else -1 give flags SIZE|PERMISSIONS = 5 and
        // fields [5, 10, 420].
        int flags = 0;
        Vector values = new Vector();
        if (size != -1) {
            flags |= SIZE;
            values.add(new SftpBigUInt(BigInteger.valueOf(size)));
        }
        // Owner and group are written as a pair, so either one being -1 drops both; the access and
        // modification times below behave the same way.
        if (uid != -1 && gid != -1) {
            flags |= UIDGID;
            values.add(new SftpUInt(uid));
            values.add(new SftpUInt(gid));
        }
        if (perms != -1) {
            flags |= PERMISSIONS;
            values.add(new SftpUInt(perms));
        }
        if (atime != -1 && mtime != -1) {
            flags |= ACMODTIME;
            values.add(new SftpUInt(atime));
            values.add(new SftpUInt(mtime));
            this.mtime = mtime;
        }
        // Writes the pair count and then each key and value; the pairs appear in whatever order
        // the Hashtable iterates.
        if (!ext.isEmpty()) {
            flags |= EXTENDED;
            values.add(new SftpUInt(ext.size()));
            for (Iterator i = ext.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                values.add(new SftpString((String) entry.getKey()));
                values.add(new SftpString((String) entry.getValue()));
            }
        }
        fields.add(new SftpUInt(flags));
        fields.addAll(values);
        this.size = size;
        this.permissions = perms;
    }

    public SftpATTRS(byte[] data, int start) {
        // Each read offset is start plus length(), the total size of the fields already read, so
        // read() must store every field before the next offset is taken. Values that are not kept,
        // such as uid, gid and atime, are still read so that the offset advances past them.
        long flags = read(new SftpUInt(data, start)).getValue();
        if ((flags & SIZE) != 0) {
            size = read(new SftpBigUInt(data, start + length())).getValue().longValue();
        }
        if ((flags & UIDGID) != 0) {
            read(new SftpUInt(data, start + length()));
            read(new SftpUInt(data, start + length()));
        }
        if ((flags & PERMISSIONS) != 0) {
            permissions = read(new SftpUInt(data, start + length())).getValue();
        }
        if ((flags & ACMODTIME) != 0) {
            read(new SftpUInt(data, start + length()));
            mtime = read(new SftpUInt(data, start + length())).getValue();
        }
        if ((flags & EXTENDED) != 0) {
            long count = read(new SftpUInt(data, start + length())).getValue();
            // count names key-value pairs, so 2 * count strings are consumed and discarded.
            for (long i = 0; i < 2 * count; i++) {
                read(new SftpString(data, start + length()));
            }
        }
    }

    /**
     * Appends the decoded value to the field list and returns it, so the caller can take its value
     * in the same expression.
     */
    private <T extends SftpPacketBase> T read(T value) {
        fields.add(value);
        return value;
    }

    /**
     * @return the size in bytes, or -1 if absent
     */
    public long getSize() {
        return size;
    }

    /**
     * @return the permission and file type bits, or -1 if absent
     */
    public long getPermissions() {
        return permissions;
    }

    /**
     * @return the modification time in seconds since 1970, or -1 if absent
     */
    public long getMtime() {
        return mtime;
    }

    /**
     * Sums the encoded lengths of all stored fields, flags included; during decoding it also
     * serves as the running offset.
     */
    public int length() {
        int length = 0;
        for (int i = 0; i < fields.size(); i++) {
            length += ((SftpPacketBase) fields.elementAt(i)).length();
        }
        return length;
    }

    public byte[] toByteArray() {
        return SftpPacketBase.encode(fields);
    }

}
