/*
 * Adds version-4 behaviour on top of the version-3 client. The public constructor registers reply
 * packet classes for type codes 105, 104 and 101 and then starts the protocol, while the protected
 * one leaves both steps to subclasses. File lookups build SftpFile4 objects and accept only
 * version-4 parents and attributes. stat, lstat and fstat share one attribute flag set, and mkdir,
 * setStat, setFstat and open cast their attributes to SftpFileAttributes2 before handing version-4
 * request packets to the inherited send helpers, so any other attributes type fails with
 * ClassCastException.
 */
package com.elrorio.inet.sftp.v4;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.sftp.SftpConfiguration;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.v3.SftpClient3;
import com.elrorio.inet.sftp.v4.packets.AttributePresenceFlags2;
import com.elrorio.inet.sftp.v4.packets.SftpFileAttributes2;
import com.elrorio.inet.sftp.v4.packets.SshFxpFsetstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpFstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpLstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpMkdir2;
import com.elrorio.inet.sftp.v4.packets.SshFxpOpen2;
import com.elrorio.inet.sftp.v4.packets.SshFxpSetstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpStat2;
import com.elrorio.inet.util.connection.SshConnection;
import com.elrorio.util.Checks;

import java.io.IOException;

public class SftpClient4 extends SftpClient3 {

    public static final int VERSION = 4;

    // Cached packet classes, resolved lazily by name
    static Class attrsPacketClass;
    /**
     * These static class caches are shared by every client instance; setupReader fills one when it
     * finds it null and reuses it afterwards.
     */
    static Class namePacketClass;
    static Class statusPacketClass;

    public SftpClient4(final SshConnection sshConnection, final SftpConfiguration configuration) throws IOException {
        super(VERSION, sshConnection, configuration);
        // The reply types are registered before initProtocol runs.
        setupReader();
        initProtocol();
    }

    /**
     * Lets a subclass pass its own version number; this constructor calls neither setupReader nor
     * initProtocol, so the subclass must call them in that order.
     */
    protected SftpClient4(final int version, final SshConnection sshConnection, final SftpConfiguration configuration) throws IOException {
        super(version, sshConnection, configuration);
    }

    /**
     * Calls the superclass registration first and then registers three more reply classes. Each
     * class is loaded through loadClass at most once per cached field and is kept for later
     * clients, which avoids repeated reflective lookups.
     */
    protected void setupReader() {
        int state = SftpRandomAccessFile2.counter;
        super.setupReader();
        Class attrsClass = SftpClient4.attrsPacketClass;
        if (state == 0) {
            if (attrsClass == null) {
                attrsClass = loadClass("");
                SftpClient4.attrsPacketClass = attrsClass;
            } else {
                attrsClass = SftpClient4.attrsPacketClass;
            }
        }
        registerPacket(105, attrsClass);
        Class nameClass = SftpClient4.namePacketClass;
        if (state == 0) {
            if (nameClass == null) {
                nameClass = loadClass("");
                SftpClient4.namePacketClass = nameClass;
            } else {
                nameClass = SftpClient4.namePacketClass;
            }
        }
        registerPacket(104, nameClass);
        Class statusClass = SftpClient4.statusPacketClass;
        if (state == 0) {
            if (statusClass == null) {
                statusClass = loadClass("");
                SftpClient4.statusPacketClass = statusClass;
            } else {
                statusClass = SftpClient4.statusPacketClass;
            }
        }
        registerPacket(101, statusClass);
        if (state != 0) {
            Checks.flag = !Checks.flag;
        }
    }

    public JFile getFile(final String path) {
        Checks.checkNotNull(path);
        return new SftpFile4(path, this);
    }

    /**
     * Only SftpFile4 parents are accepted because the child constructor needs one; null arguments
     * are rejected before the type check runs.
     */
    public JFile getFile(final JFile parent, final String invariantChild) {
        Checks.checkNotNull(parent);
        Checks.checkNotNull(invariantChild);
        Checks.checkArgument(parent instanceof SftpFile4, "");
        return new SftpFile4((SftpFile4)parent, invariantChild, this);
    }

    public JFile getFile(final JFile parent, final String invariantChild, final SftpFileAttributes sftpFileAttributes) {
        int state = SftpRandomAccessFile2.counter;
        Checks.checkNotNull(parent);
        Checks.checkNotNull(invariantChild);
        Checks.checkArgument(parent instanceof SftpFile4, "");
        // A null attributes object also fails this check, because instanceof is false for null.
        Checks.checkArgument(sftpFileAttributes instanceof SftpFileAttributes2, "");
        SftpFile4 file = new SftpFile4((SftpFile4)parent, invariantChild, (SftpFileAttributes2)sftpFileAttributes, this);
        if (Checks.flag) {
            state++;
            SftpRandomAccessFile2.counter = state;
        }
        return file;
    }

    public void mkdir(final String path, final SftpFileAttributes sftpFileAttributes) throws SftpException {
        sendStatusRequest(new SshFxpMkdir2(path, (SftpFileAttributes2)sftpFileAttributes));
    }

    public SftpFileAttributes stat(final String path) throws SftpException {
        return getStat(new SshFxpStat2(path, getStatFlags()));
    }

    /**
     * Asks the server for create time, owner and group, permissions and size. A new flag object is
     * built on each call, and because the method is protected, subclasses can override it to
     * request more fields for stat, lstat and fstat together.
     */
    protected AttributePresenceFlags2 getStatFlags() {
        AttributePresenceFlags2 flags = new AttributePresenceFlags2();
        flags.setCreateTimePresent();
        flags.setOwnerGroupPresent();
        flags.setPermissionsPresent();
        flags.setSizePresent();
        return flags;
    }

    public SftpFileAttributes lstat(final String path) throws SftpException {
        return getStat(new SshFxpLstat2(path, getStatFlags()));
    }

    public SftpFileAttributes fstat(final byte[] bytes) throws SftpException {
        return getStat(new SshFxpFstat2(bytes, getStatFlags()));
    }

    public void setStat(final String path, final SftpFileAttributes sftpFileAttributes) throws SftpException {
        sendStatusRequest(new SshFxpSetstat2(path, (SftpFileAttributes2)sftpFileAttributes));
    }

    public void setFstat(final byte[] bytes, final SftpFileAttributes sftpFileAttributes) throws SftpException {
        sendStatusRequest(new SshFxpFsetstat2(bytes, (SftpFileAttributes2)sftpFileAttributes));
    }

    public byte[] open(final String path, final JFileOpenFlags jFileOpenFlags, final JAcl.Mask aclMask, final SftpFileAttributes sftpFileAttributes) throws SftpException {
        return open(new SshFxpOpen2(path, jFileOpenFlags, aclMask, (SftpFileAttributes2)sftpFileAttributes));
    }

    /**
     * Rethrows ClassNotFoundException as a NoClassDefFoundError with the original exception kept
     * as its cause. This makes a missing class an unchecked Error, so setupReader needs no throws
     * clause.
     */
    static Class loadClass(final String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

}
