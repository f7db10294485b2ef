/*
 * Parses and writes an SFTP open request. On the wire one flags field combines the open mode and
 * the access type. readFrom splits it into the separate values that SshFxpOpen takes, and writeTo
 * joins them back with SftpFileOpenFlags2.writeFlagsTo. The field order is filename, flags,
 * attributes.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpOpen;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpOpen2 extends SshFxpOpen {

    public static SftpPacket readFrom(InputStream is, String charset) throws IOException {
        long requestId = SshUint32.readLongFrom(is);
        String filename = SshString.readValue(is, charset);
        SftpFileOpenFlags2 flags = (SftpFileOpenFlags2) SftpFileOpenFlags2.readFrom(is, charset);
        SftpFileAttributes2 attrs = (SftpFileAttributes2) SftpFileAttributes2.readFrom(is, charset);
        // asOpenFlags and asAccessType turn the single parsed flags value into the JFileOpenFlags
        // and JAcl.Mask that the superclass stores.
        SshFxpOpen packet = new SshFxpOpen2(filename, flags.asOpenFlags(), flags.asAccessType(), attrs);
        packet.setId(requestId);
        return packet;
    }

    public SshFxpOpen2(String filename, JFileOpenFlags flags, JAcl.Mask accessType, SftpFileAttributes2 attrs) {
        super(filename, flags, accessType, attrs);
    }

    public void writeTo(OutputStream os, String charset) throws IOException {
        super.writeTo(os, charset);
        SshString.writeValue(this.fileName, charset, os);
        // Rebuilds the flags field from the inherited flags and accessType, the reverse of the
        // split done in readFrom.
        SftpFileOpenFlags2.writeFlagsTo(flags, accessType, os);
        attrs.writeTo(os, charset);
    }
}
