/*
 * Models an SFTP symlink request of type 20 that carries a link path and a target path. readFrom
 * decodes the request id and both paths, and writeTo emits the base packet output followed by the
 * same two strings in the same order. accept routes the packet to a version-3 dispatcher's
 * onSshFxpSymlink handler. The constructor rejects null for either path, so the getters and
 * writeTo always have both values.
 */
package com.elrorio.inet.sftp.v3.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.Dispatchable;
import com.elrorio.inet.sftp.packets.PacketDispatcher;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpSymlink extends SftpPacket implements Dispatchable {

    public static final int TYPE = 20;
    private final String linkPath;
    private final String targetPath;

    /**
     * The link path is read before the target path. Swapping the order here or in writeTo would
     * make the two paths trade places after a round trip, without any error.
     */
    public static SftpPacket readFrom(final InputStream inputStream, final String encoding) throws IOException {
        long id = SshUint32.readLongFrom(inputStream);
        String linkPath = SshString.readValue(inputStream, encoding);
        String targetPath = SshString.readValue(inputStream, encoding);
        SftpPacket pkt = new SshFxpSymlink(linkPath, targetPath);
        pkt.setId(id);

        return pkt;
    }

    public SshFxpSymlink(final String linkPath, final String targetPath) {
        super(TYPE);
        Checks.checkNotNull(linkPath);
        Checks.checkNotNull(targetPath);
        this.linkPath = linkPath;
        this.targetPath = targetPath;
    }

    public String getLinkPath() {
        return linkPath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void writeTo(final OutputStream outputStream, final String encoding) throws IOException {
        super.writeTo(outputStream, encoding);
        SshString.writeValue(linkPath, encoding, outputStream);
        SshString.writeValue(targetPath, encoding, outputStream);
    }

    /**
     * The cast requires a PacketDispatcher3; any other dispatcher type fails with
     * ClassCastException.
     */
    public SftpPacket accept(final PacketDispatcher packetDispatcher) throws IOException {
        Checks.checkNotNull(packetDispatcher);
        return ((PacketDispatcher3)packetDispatcher).onSshFxpSymlink(this);
    }

    /**
     * Concatenates the two paths with no separator, so the link and target boundary cannot be
     * recovered from the text; for example, "a" and "bc" print the same as "ab" and "c".
     */
    public String toString() {

        boolean enabled = SshFxpStatus2.enabled;

        StringBuffer buf = new StringBuffer();
        buf.append("");
        buf.append("" + linkPath);
        buf.append("" + targetPath);
        String str = buf.toString();
        if (Checks.flag) {
            SshFxpStatus2.enabled = !enabled;
        }
        return str;
    }
}
