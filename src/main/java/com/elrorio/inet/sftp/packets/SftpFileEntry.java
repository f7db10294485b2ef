/*
 * Holds one name entry of an SFTP listing (a short name, a long name and an attribute block),
 * either built from values or parsed in place from a byte buffer, and writes the fields back in
 * that same order.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpString;
import com.elrorio.util.Checks;

import java.util.Vector;

public class SftpFileEntry
    extends SftpPacketBase
{
    private final SftpString fileName;
    private final SftpString longName;
    private final SftpATTRS attrs;

    public SftpFileEntry(String fileName, String longName, SftpATTRS attrs) {
        Checks.notNull(attrs);
        this.fileName = new SftpString(fileName);
        this.longName = new SftpString(longName);
        this.attrs    = attrs;
    }

    /**
     * Fields sit back to back from start, and each offset moves past the previous field's encoded
     * length, so this order must match toByteArray.
     */
    public SftpFileEntry(byte[] data, int start) {
        this.fileName   = new SftpString(data, start);
        int offset      = start + fileName.length();
        this.longName   = new SftpString(data, offset);
        offset         += longName.length();
        this.attrs      = new SftpATTRS(data, offset);
    }

    public int length() {
        return fileName.length() + longName.length() + attrs.length();
    }

    public byte[] toByteArray() {
        Vector fields = new Vector(3);
        fields.add(fileName);
        fields.add(longName);
        fields.add(attrs);
        return SftpPacketBase.encode(fields);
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

    public FtpFile getFtpFile() {
        // Keeps only the type bits of the permissions: 040755 gives 040000 and so true, while
        // 0100644 gives 0100000 and so false.
        return new FtpFile(getFileName(), (attrs.getPermissions() & 0170000) == 0040000);
    }

}
