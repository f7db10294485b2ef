/*
 * Serves SFTP version 3 on top of the version 2 handler. It reports version 3, registers the
 * readlink and symlink packet types with a PacketReader, and answers those requests against the
 * JFileSystem, resolving paths from the working directory. Packet classes are loaded by reflection
 * on first registration and cached in static fields that every instance shares. Registration,
 * readlink and symlink all branch on the static SftpFile3.controlFlag, which onSshFxpSymlink can
 * advance when ControlFlags.counter is nonzero.
 */
package com.elrorio.inet.sftp.v3;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileSystem;
import com.elrorio.inet.sftp.PacketReader;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.sftp.packets.SshFxpName;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.inet.sftp.v2.PacketHandler2;
import com.elrorio.inet.sftp.v3.packets.PacketDispatcher3;
import com.elrorio.inet.sftp.v3.packets.SshFxpReadlink;
import com.elrorio.inet.sftp.v3.packets.SshFxpStatus2;
import com.elrorio.inet.sftp.v3.packets.SshFxpSymlink;
import com.elrorio.util.ControlFlags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of v3 spec
 */
public class PacketHandler3 extends PacketHandler2 implements PacketDispatcher3 {

    public static final int VERSION = 3;

    public PacketHandler3(JFileSystem fileSystem, String workingDir, Map authenticatedUsers) {
        super(fileSystem, workingDir, authenticatedUsers);
    }

    @Override
    public int getVersion() {
        return VERSION;
    }

    @Override
    public void registerKnownPackets(PacketReader reader) {
        // The flag is read once, before the superclass registers its packets; when it is nonzero,
        // each cached class is passed as it stands.
        int step = SftpFile3.controlFlag;
        super.registerKnownPackets(reader);

        // When step is 0 the class is loaded on the first call and stored, so later registrations
        // reuse the same Class object.
        reader.registerPacket(SshFxpReadlink.TYPE, step == 0 ? (readlinkPacketClass == null ? readlinkPacketClass = classForName(classNames[0]) : readlinkPacketClass) : readlinkPacketClass);
        reader.registerPacket(SshFxpSymlink.TYPE, step == 0 ? (symlinkPacketClass == null ? symlinkPacketClass = classForName(classNames[1]) : symlinkPacketClass) : symlinkPacketClass);
    }

    @Override
    public SftpPacket onSshFxpReadlink(SshFxpReadlink request) throws IOException {
        // Request paths are resolved relative to workingDir.
        JFile file = fileSystem.getFile(workingDir, request.getPath());
        // With the flag at 0, a missing link yields status 2 before the link is followed to its
        // target.
        if (SftpFile3.controlFlag == 0) {
            if (!file.exists()) {
                return getStatus(2);
            }
            file = file.getLinkTarget();
        }
        // This check applies to the followed target when the flag is 0, or to the path itself
        // otherwise.
        if (!file.exists()) {
            return getStatus(2);
        }
        // The reply always carries exactly one name entry.
        List names = new ArrayList();
        names.add(SftpName.forFile(file));

        return new SshFxpName(names);
    }

    @Override
    public SftpPacket onSshFxpSymlink(SshFxpSymlink request) throws IOException {
        // A local copy of the flag; an incremented copy may be written back after the link is
        // created.
        int step = SftpFile3.controlFlag;
        JFile link = fileSystem.getFile(workingDir, request.getLinkPath());
        JFile target = fileSystem.getFile(workingDir, request.getTargetPath());
        // When step is 0, a missing target gives status 2 and no link is made.
        if (step == 0) {
            if (!target.exists()) {
                return getStatus(2);
            }
        } else {
            link = target;
        }
        link.createNewLink(target);
        SshFxpStatus status = getStatus(0);
        // Because controlFlag is static, advancing it here changes later readlink, symlink and
        // registration calls on every instance.
        if (ControlFlags.counter != 0) {
            step++;
            SftpFile3.controlFlag = step;
        }
        return status;
    }

    @Override
    protected SshFxpStatus getStatus(int code) {
        // Both message strings are empty; only the status code varies.
        return new SshFxpStatus2(code, "", ""); //$NON-NLS-1$, //$NON-NLS-1$
    }

    // Data

    static Class readlinkPacketClass;
    static Class symlinkPacketClass;

    /**
     * Filled once by the static initializer below: index 0 names the readlink class and index 1
     * the symlink class, each decoded by XORing characters with a key that cycles through five
     * values by index mod 5.
     */
    private static String[] classNames;
    static { String[] names = new String[2]; { { char[] tmp = "".toCharArray(); int count = tmp.length; for (int i=0; i<count; i++) tmp[i] ^= i%5 == 0 ? 8 : i%5 == 1 ? 4 : i%5 == 2 ? 71 : i%5 == 3 ? 40 : 68; names[0] = new String(tmp).intern(); } { char[] tmp = "".toCharArray(); int count = tmp.length; for (int i=0; i<count; i++) tmp[i] ^= i%5 == 0 ? 8 : i%5 == 1 ? 4 : i%5 == 2 ? 71 : i%5 == 3 ? 40 : 68; names[1] = new String(tmp).intern(); } } classNames = names; }

    /**
     * A missing class surfaces as NoClassDefFoundError with the same message, an unchecked Error
     * rather than a checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }

}
