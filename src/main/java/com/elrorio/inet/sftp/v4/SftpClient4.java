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
    static Class namePacketClass;
    static Class statusPacketClass;

    public SftpClient4(final SshConnection sshConnection, final SftpConfiguration _configuration) throws IOException {
        super(VERSION, sshConnection, _configuration);
        setupReader();
        initProtocol();
    }

    protected SftpClient4(final int version, final SshConnection sshConnection, final SftpConfiguration configuration) throws IOException {
        super(version, sshConnection, configuration);
    }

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

    public JFile getFile(final String arg) {
        Checks.checkNotNull((Object) arg);
        return new SftpFile4(arg, this);
    }

    public JFile getFile(final JFile JFile, final String arg) {
        Checks.checkNotNull(JFile);
        Checks.checkNotNull((Object) arg);
        Checks.checkArgument(JFile instanceof SftpFile4, "");
        return new SftpFile4((SftpFile4)JFile, arg, this);
    }

    public JFile getFile(final JFile JFile, final String arg, final SftpFileAttributes sftpFileAttributes) {
        int state = SftpRandomAccessFile2.counter;
        Checks.checkNotNull(JFile);
        Checks.checkNotNull((Object) arg);
        Checks.checkArgument(JFile instanceof SftpFile4, "");
        Checks.checkArgument(sftpFileAttributes instanceof SftpFileAttributes2, "");
        SftpFile4 file = new SftpFile4((SftpFile4)JFile, arg, (SftpFileAttributes2)sftpFileAttributes, this);
        if (Checks.flag) {
            state++;
            SftpRandomAccessFile2.counter = state;
        }
        return file;
    }

    public void mkdir(final String arg, final SftpFileAttributes sftpFileAttributes) throws SftpException {
        sendStatusRequest(new SshFxpMkdir2(arg, (SftpFileAttributes2)sftpFileAttributes));
    }

    public SftpFileAttributes stat(final String arg) throws SftpException {
        return getStat(new SshFxpStat2(arg, getStatFlags()));
    }

    protected AttributePresenceFlags2 getStatFlags() {
        AttributePresenceFlags2 attributePresenceFlags2 = new AttributePresenceFlags2();
        attributePresenceFlags2.setCreateTimePresent();
        attributePresenceFlags2.setOwnerGroupPresent();
        attributePresenceFlags2.setPermissionsPresent();
        attributePresenceFlags2.setSizePresent();
        return attributePresenceFlags2;
    }

    public SftpFileAttributes lstat(final String arg) throws SftpException {
        return getStat(new SshFxpLstat2(arg, getStatFlags()));
    }

    public SftpFileAttributes fstat(final byte[] bytes) throws SftpException {
        return getStat(new SshFxpFstat2(bytes, getStatFlags()));
    }

    public void setStat(final String arg, final SftpFileAttributes sftpFileAttributes) throws SftpException {
        sendStatusRequest(new SshFxpSetstat2(arg, (SftpFileAttributes2)sftpFileAttributes));
    }

    public void setFstat(final byte[] bytes, final SftpFileAttributes sftpFileAttributes) throws SftpException {
        sendStatusRequest(new SshFxpFsetstat2(bytes, (SftpFileAttributes2)sftpFileAttributes));
    }

    public byte[] open(final String arg, final JFileOpenFlags jFileOpenFlags, final JAcl.Mask aclMask, final SftpFileAttributes sftpFileAttributes) throws SftpException {
        return open(new SshFxpOpen2(arg, jFileOpenFlags, aclMask, (SftpFileAttributes2)sftpFileAttributes));
    }

    static Class loadClass(final String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

}
