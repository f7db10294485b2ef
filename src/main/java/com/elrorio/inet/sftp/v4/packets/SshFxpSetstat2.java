/*
 * Parses an SFTP setstat request. readFrom reads the request id, the target path and
 * SftpFileAttributes2, in that order, builds the packet through SshFxpSetstat and then assigns the
 * id; serialization comes from the superclass.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpSetstat;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

public class SshFxpSetstat2 extends SshFxpSetstat {

    public static SftpPacket readFrom(InputStream is, String charset) throws IOException {
        long requestId = SshUint32.readLongFrom(is);
        String name = SshString.readValue(is, charset);
        // The cast requires the parsed attributes to be SftpFileAttributes2; any other runtime
        // type throws ClassCastException.
        SftpFileAttributes2 attrs = (SftpFileAttributes2) SftpFileAttributes2.readFrom(is, charset);
        SshFxpSetstat packet = new SshFxpSetstat2(name, attrs);
        packet.setId(requestId);
        return packet;
    }

    public SshFxpSetstat2(String name, SftpFileAttributes2 attrs) {
        super(name, attrs);
    }
}
