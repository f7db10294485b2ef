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
        int step = SftpFile3.controlFlag;
        super.registerKnownPackets(reader);

        reader.registerPacket(19, step == 0 ? (packetType19Class == null ? packetType19Class = classForName(classNames[0]) : packetType19Class) : packetType19Class);
        reader.registerPacket(20, step == 0 ? (packetType20Class == null ? packetType20Class = classForName(classNames[1]) : packetType20Class) : packetType20Class);
    }

    @Override
    public SftpPacket onSshFxpReadlink(SshFxpReadlink p) throws IOException {
        JFile file = fileSystem.getFile(workingDir, p.getPath());
        if (SftpFile3.controlFlag == 0) {
            if (!file.exists()) {
                return getStatus(2);
            }
            file = file.getLinkTarget();
        }
        if (!file.exists()) {
            return getStatus(2);
        }
        List names = new ArrayList();
        names.add(SftpName.forFile(file));

        return new SshFxpName(names);
    }

    @Override
    public SftpPacket onSshFxpSymlink(SshFxpSymlink p) throws IOException {
        int step = SftpFile3.controlFlag;
        JFile link = fileSystem.getFile(workingDir, p.getLinkPath());
        JFile target = fileSystem.getFile(workingDir, p.getTargetPath());
        if (step == 0) {
            if (!target.exists()) {
                return getStatus(2);
            }
        } else {
            link = target;
        }
        link.createNewLink(target);
        SshFxpStatus status = getStatus(0);
        if (ControlFlags.counter != 0) {
            step++;
            SftpFile3.controlFlag = step;
        }
        return status;
    }

    @Override
    protected SshFxpStatus getStatus(int code) {
        return new SshFxpStatus2(code, "", ""); //$NON-NLS-1$, //$NON-NLS-1$
    }

    // Data

    static Class packetType19Class;
    static Class packetType20Class;

    private static String[] classNames;
    static { String[] names = new String[2]; { { char[] tmp = "".toCharArray(); int count = tmp.length; for (int i=0; i<count; i++) tmp[i] ^= i%5 == 0 ? 8 : i%5 == 1 ? 4 : i%5 == 2 ? 71 : i%5 == 3 ? 40 : 68; names[0] = new String(tmp).intern(); } { char[] tmp = "".toCharArray(); int count = tmp.length; for (int i=0; i<count; i++) tmp[i] ^= i%5 == 0 ? 8 : i%5 == 1 ? 4 : i%5 == 2 ? 71 : i%5 == 3 ? 40 : 68; names[1] = new String(tmp).intern(); } } classNames = names; }

    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException ee) { throw new NoClassDefFoundError(ee.getMessage()); }
    }

}
