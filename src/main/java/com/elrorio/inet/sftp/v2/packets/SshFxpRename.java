/*
 * Models the SFTP rename request, packet type 0x12, which carries an old and a new path. When
 * sending, writeTo lets SftpPacket.writeTo write first and then appends both paths as SSH strings
 * in the given charset. When receiving, readFrom reads a request id and then the two strings in
 * the same order. accept hands the packet to a dispatcher, which must be a PacketDispatcher2.
 */
package com.elrorio.inet.sftp.v2.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.Dispatchable;
import com.elrorio.inet.sftp.packets.PacketDispatcher;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRename extends SftpPacket implements Dispatchable {

    public static final int TYPE = 0x12;
    public static boolean checksEnabled;

    /**
     * Used only by toString: label 1 comes first, label 0 precedes the old path and label 2
     * precedes the new path.
     */
    private static final String[] labels;

    static {
        labels = new String[3];
        // XOR key cycled over the encoded characters
        int[] keys = {76, 105, 87, 120, 75};
        char[] firstChars;
        int length = (firstChars = "".toCharArray()).length;
        int i = 0;
        // Each of the three blocks XORs with the same keys array and restarts i at zero, so every
        // label starts at keys[0].
        for (; length > i; i++) {
            firstChars[i] = (char) (firstChars[i] ^ keys[i % 5]);
        }
        labels[0] = new String(firstChars).intern();

        char[] secondChars;
        length = (secondChars = "".toCharArray()).length;
        i = 0;
        for (; length > i; i++) {
            secondChars[i] = (char) (secondChars[i] ^ keys[i % 5]);
        }
        labels[1] = new String(secondChars).intern();

        char[] thirdChars;
        length = (thirdChars = "".toCharArray()).length;
        i = 0;
        for (; length > i; i++) {
            thirdChars[i] = (char) (thirdChars[i] ^ keys[i % 5]);
        }
        labels[2] = new String(thirdChars).intern();
    }

    private final String oldPath;
    private final String newPath;

    public SshFxpRename(String oldPath, String newPath) {
        super(TYPE);
        Checks.checkNotNull(oldPath);
        Checks.checkNotNull(newPath);
        this.oldPath = oldPath;
        this.newPath = newPath;
    }

    public String getOldPath() {
        return oldPath;
    }

    public String getNewPath() {
        return newPath;
    }

    public void writeTo(OutputStream out, String charSet) throws IOException {
        super.writeTo(out, charSet);
        // The old path is written before the new path, the same order readFrom reads them back in.
        SshString.writeValue(oldPath, charSet, out);
        SshString.writeValue(newPath, charSet, out);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.checkNotNull(dispatcher);
        // Requires a PacketDispatcher2; any other dispatcher type fails the cast with a
        // ClassCastException.
        return ((PacketDispatcher2) dispatcher).onSshFxpRename(this);
    }

    public String toString() {
        boolean enabled = checksEnabled;
        StringBuffer sb = new StringBuffer();
        sb.append(labels[1]);
        sb.append(labels[0]).append(oldPath);
        sb.append(labels[2]).append(newPath);
        String result = sb.toString();
        // Checks.flag is flipped when checksEnabled was set on entry.
        if (enabled) Checks.flag = !Checks.flag;
        return result;
    }

    public static SftpPacket readFrom(InputStream in, String charset) throws IOException {
        boolean enabled = checksEnabled;
        // The id is read before the paths and set after construction, because the constructor
        // takes only the two paths.
        long id = SshUint32.readLongFrom(in);
        // Java evaluates arguments left to right, so the first string read becomes oldPath and the
        // second becomes newPath.
        SftpPacket packet = new SshFxpRename(SshString.readValue(in, charset), SshString.readValue(in, charset));
        packet.setId(id);
        // If Checks.flag is set, checksEnabled ends as the opposite of its value on entry.
        if (Checks.flag) checksEnabled = !enabled;
        return packet;
    }
}
