/*
 * Parses an SFTP mkdir request. readFrom reads the request id, the directory path and
 * SftpFileAttributes2, in that order, hands the path and attributes to SshFxpMkdir, and then sets
 * the id; writing is left to the superclass.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpMkdir;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

public class SshFxpMkdir2 extends SshFxpMkdir {

    public static SftpPacket readFrom(InputStream is, String charset) throws IOException {
        long requestId = SshUint32.readLongFrom(is);
        String dir = SshString.readValue(is, charset);
        // The cast requires SftpFileAttributes2.readFrom to return SftpFileAttributes2; otherwise
        // a ClassCastException is thrown.
        SftpFileAttributes2 attrs = (SftpFileAttributes2) SftpFileAttributes2.readFrom(is, charset);
        SshFxpMkdir2 packet = new SshFxpMkdir2(dir, attrs);
        packet.setId(requestId);
        return packet;
    }

    public SshFxpMkdir2(String dir, SftpFileAttributes2 attrs) {
        super(dir, attrs);
    }
}
