/*
 * Extends the version 3 handler for SFTP version 4. It reports version 4, registers six more
 * packet types by numeric code, and builds name, realpath and stat replies from v4 types:
 * SftpName2, SftpFileAttributes2, SshFxpAttrs2 and SshFxpName2. Registration loads packet classes
 * by reflection into static caches, as PacketHandler3 does, but through this class's own
 * classNames array and classForName, which hide the superclass members of the same names. The
 * static SftpRandomAccessFile2.controlFlag changes both registration and listing. When it is set,
 * registration increments ControlFlags.counter, and that counter governs whether
 * PacketHandler3.onSshFxpSymlink advances SftpFile3.controlFlag.
 */
package com.elrorio.inet.sftp.v4;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileSystem;
import com.elrorio.inet.sftp.PacketReader;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.sftp.packets.SshFxpName;
import com.elrorio.inet.sftp.v3.PacketHandler3;
import com.elrorio.inet.sftp.v4.packets.SftpFileAttributes2;
import com.elrorio.inet.sftp.v4.packets.SftpName2;
import com.elrorio.inet.sftp.v4.packets.SshFxpAttrs2;
import com.elrorio.inet.sftp.v4.packets.SshFxpName2;
import com.elrorio.util.ControlFlags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of v4 spec
 */
public class PacketHandler4 extends PacketHandler3 {

    public static final int VERSION = 4;

    public PacketHandler4(JFileSystem fileSystem, String workingDir, Map authenticatedUsers) {
        super(fileSystem, workingDir, authenticatedUsers);
    }

    @Override
    public int getVersion() {
        return VERSION;
    }

    @Override
    public void registerKnownPackets(PacketReader reader) {
        // Read before super.registerKnownPackets, so the v3 registrations and these six see the
        // same snapshot.
        boolean invert = SftpRandomAccessFile2.controlFlag;

        super.registerKnownPackets(reader);

        // Codes map to classNames indices out of order: 7 to 1, 8 to 3, 9 to 5, 10 to 4, 14 to 0
        // and 17 to 2. Editing the array order would rebind the codes.
        reader.registerPacket(7, !invert ? (lstatPacketClass == null ? lstatPacketClass = classForName(classNames[1]) : lstatPacketClass) : lstatPacketClass);
        reader.registerPacket(8, !invert ? (fstatPacketClass == null ? fstatPacketClass = classForName(classNames[3]) : fstatPacketClass) : fstatPacketClass);
        reader.registerPacket(9, !invert ? (setstatPacketClass == null ? setstatPacketClass = classForName(classNames[5]) : setstatPacketClass) : setstatPacketClass);
        reader.registerPacket(10, !invert ? (fsetstatPacketClass == null ? fsetstatPacketClass = classForName(classNames[4]) : fsetstatPacketClass) : fsetstatPacketClass);
        reader.registerPacket(14, !invert ? (mkdirPacketClass == null ? mkdirPacketClass = classForName(classNames[0]) : mkdirPacketClass) : mkdirPacketClass);
        reader.registerPacket(17, !invert ? (statPacketClass == null ? statPacketClass = classForName(classNames[2]) : statPacketClass) : statPacketClass);
        // Each registration made while the flag is set raises the shared counter by one. For
        // example, two readers registered with the flag set take a counter of 0 to 2.
        if (invert) { int step = ControlFlags.counter;
            step++;
            ControlFlags.counter = step;
        }
    }

    /**
     * Each converted JFile is removed from the caller's list through the iterator, so the list
     * needs a removable iterator. With the flag false all entries are consumed: three files give
     * three names and an empty list. With the flag true only the first is converted, leaving two
     * files behind. An empty list yields an empty SshFxpName2.
     */
    @Override
    protected SshFxpName getNameFor(List files) {
        // Presized to the input count, which is the largest number of names the loop can add.
        List list = new ArrayList(files.size());
        for (Iterator i=files.iterator(); i.hasNext(); ) {
            JFile file = (JFile) i.next();
            list.add(SftpName2.forFile(file));
            i.remove();
            if (SftpRandomAccessFile2.controlFlag) break;        }
        return new SshFxpName2(list);
    }

    @Override
    protected SftpName getRealpathName(JFile path) {
        // The cast requires forFile to return an SftpFileAttributes2; unlike stat, no existence
        // check is made before reading attributes.
        SftpFileAttributes2 attrs = (SftpFileAttributes2) SftpFileAttributes2.forFile(path);
        return new SftpName2(path.getPath(), attrs);
    }

    @Override
    protected SftpPacket stat(JFile file) throws IOException {
        // A missing file gives status 2 instead of an attributes reply.
        if (file.exists()) {
            SftpFileAttributes2 attrs = (SftpFileAttributes2) SftpFileAttributes2.forFile(file);
            return new SshFxpAttrs2(attrs);
        } else return getStatus(2);
    }

    // Data

    static Class lstatPacketClass;
    static Class fstatPacketClass;
    static Class setstatPacketClass;
    static Class fsetstatPacketClass;
    static Class mkdirPacketClass;
    static Class statPacketClass;

    /**
     * Six class names, decoded by the same XOR scheme as in PacketHandler3 but with a different
     * five-value key; the indices are consumed in the order listed in registerKnownPackets.
     */
    private static String[] classNames;
    static { String[] names = new String[6]; { { char[] tmp = "".toCharArray(); int count = tmp.length; for (int i=0; i<count; i++) tmp[i] ^= i%5 == 0 ? 110 : i%5 == 1 ? 120 : i%5 == 2 ? 120 : i%5 == 3 ? 99 : 20; names[0] = new String(tmp).intern(); } { char[] tmp = "".toCharArray(); int count = tmp.length; for (int i=0; i<count; i++) tmp[i] ^= i%5 == 0 ? 110 : i%5 == 1 ? 120 : i%5 == 2 ? 120 : i%5 == 3 ? 99 : 20; names[1] = new String(tmp).intern(); } { char[] tmp = "".toCharArray(); int count = tmp.length; for (int i=0; i<count; i++) tmp[i] ^= i%5 == 0 ? 110 : i%5 == 1 ? 120 : i%5 == 2 ? 120 : i%5 == 3 ? 99 : 20; names[2] = new String(tmp).intern(); } { char[] tmp = "".toCharArray(); int count = tmp.length; for (int i=0; i<count; i++) tmp[i] ^= i%5 == 0 ? 110 : i%5 == 1 ? 120 : i%5 == 2 ? 120 : i%5 == 3 ? 99 : 20; names[3] = new String(tmp).intern(); } { char[] tmp = "".toCharArray(); int count = tmp.length; for (int i=0; i<count; i++) tmp[i] ^= i%5 == 0 ? 110 : i%5 == 1 ? 120 : i%5 == 2 ? 120 : i%5 == 3 ? 99 : 20; names[4] = new String(tmp).intern(); } { char[] tmp = "".toCharArray(); int count = tmp.length; for (int i=0; i<count; i++) tmp[i] ^= i%5 == 0 ? 110 : i%5 == 1 ? 120 : i%5 == 2 ? 120 : i%5 == 3 ? 99 : 20; names[5] = new String(tmp).intern(); } } classNames = names; }

    /**
     * This is a static method that hides PacketHandler3.classForName. Both turn
     * ClassNotFoundException into NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }

}
