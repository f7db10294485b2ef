/*
 * Models an SFTP readlink request of type 19 that carries a single path. readFrom rebuilds the
 * packet from a stream, writeTo emits the base packet output followed by the path, and accept
 * passes the packet to a version-3 dispatcher's onSshFxpReadlink handler.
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

public class SshFxpReadlink extends SftpPacket implements Dispatchable {

    public static final int TYPE = 19;
    private final String path;

    /**
     * Reads no type field itself: it reads a 32-bit request id and then one length-prefixed string
     * decoded with the given encoding. The id is set after construction because the constructor
     * takes only the path, and the read order must match the order writeTo uses.
     */
    public static SftpPacket readFrom(final InputStream inputStream, final String encoding) throws IOException {
        long id = SshUint32.readLongFrom(inputStream);
        String path = SshString.readValue(inputStream, encoding);
        SftpPacket packet = new SshFxpReadlink(path);
        packet.setId(id);
        return packet;
    }

    /**
     * A null path is rejected here, so getPath, writeTo and toString never see null.
     */
    public SshFxpReadlink(final String path) {
        super(TYPE);
        Checks.checkNotNull(path);
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void writeTo(final OutputStream outputStream, final String encoding) throws IOException {
        super.writeTo(outputStream, encoding);
        SshString.writeValue(path, encoding, outputStream);
    }

    /**
     * The cast requires a PacketDispatcher3; any other dispatcher type fails with
     * ClassCastException instead of a clean dispatch.
     */
    public SftpPacket accept(final PacketDispatcher packetDispatcher) throws IOException {
        Checks.checkNotNull(packetDispatcher);
        return ((PacketDispatcher3)packetDispatcher).onSshFxpReadlink(this);
    }

    public String toString() {
        return "" + path;
    }
}
