/*
 * Models an SFTP request for the attributes of a path. readFrom reads the request id and a
 * charset-decoded path, builds the packet through the public constructor and then sets the id.
 * writeTo writes the superclass's part followed by the path encoded with the caller's charset,
 * matching that read order. accept lets a PacketDispatcher run its stat handler and return the
 * reply packet.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpStat extends SftpPacket implements Dispatchable {

    /**
     * 17 is the SFTP stat type code.
     */
    public static final int TYPE = 17;

    private final String path;

    private static final String LABEL = decode("");

    // Labels are stored XOR-encoded and decoded once at class load.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key rotates through five values by the index modulo 5; for example, index 4 uses
            // the default key.
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static SftpPacket readFrom(InputStream is, String charset) throws IOException {
        long id = SshUint32.readLongFrom(is);
        // The path is decoded with the given charset; a different charset on the sending side
        // changes non-ASCII names.
        String path = SshString.readValue(is, charset);
        SshFxpStat stat = new SshFxpStat(path);
        // The id is set only after construction, so the constructor's null check on the path runs
        // first.
        stat.setId(id);

        return stat;
    }

    public SshFxpStat(String path) {
        super(TYPE);
        Checks.checkNotNull(path);
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void writeTo(OutputStream os, String enc) throws IOException {
        super.writeTo(os, enc);
        // The path follows the superclass fields as an SSH string, the same order readFrom uses.
        SshString.writeValue(path, enc, os);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.checkNotNull(dispatcher);

        // Double dispatch to the dispatcher's stat handler, whose reply packet is returned.
        return dispatcher.onSshFxpStat(this);
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(LABEL).append(path);

        return buff.toString();
    }
}
