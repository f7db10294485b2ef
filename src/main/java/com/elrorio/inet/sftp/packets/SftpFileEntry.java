package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.a.b.d;
import com.elrorio.inet.a.b.k;

import java.util.Vector;

public class SftpFileEntry
    extends d
{
    private final k        fileName;
    private final k longName;
    private final SftpATTRS attrs;

    public SftpFileEntry(String fileName, String longName, SftpATTRS attrs) {
        com.elrorio.inet.a.a.d.a(attrs);
        this.fileName = new k(fileName);
        this.longName = new k(longName);
        this.attrs    = attrs;
    }

    public SftpFileEntry(byte[] data, int start) {
        this.fileName   = new k(data, start);
        // Fields sit back to back, each starting where the previous one ends, so this read order
        // must match the write order in toByteArray.
        int offset      = start + fileName.length();
        this.longName   = new k(data, offset);
        offset         += longName.length();
        this.attrs      = new SftpATTRS(data, offset);
    }

    public int length() {
        // Equals the span the byte-array constructor advances over.
        return fileName.length() + longName.length() + attrs.length();
    }

    public byte[] toByteArray() {
        Vector fields = new Vector(3);
        // Order must stay file name, long name, attributes.
        fields.add(fileName);
        fields.add(longName);
        fields.add(attrs);
        return d.a(fields);
    }

    public String getFileName() {
        return fileName.toString();
    }

    public String getLongName() {
        return longName.toString();
    }

    public SftpATTRS getAttrs() {
        return attrs;
    }

}
