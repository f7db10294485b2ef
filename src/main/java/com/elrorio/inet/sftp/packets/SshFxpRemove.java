/*
 * Models an SFTP request to delete a single file by name. readFrom reads the request id and a file
 * name decoded with the given charset, then uses a private constructor that calls the public one
 * and sets the id. writeTo emits the superclass's part followed by the name as a charset-encoded
 * SSH string, the same order readFrom expects. accept hands the packet to a PacketDispatcher,
 * which returns the reply.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRemove extends SftpPacket implements Dispatchable {

    /**
     * 13 is the SFTP remove type code.
     */
    public static final int TYPE = 13;

    private final String fileName;

    private static final String LABEL = decode("");

    // Labels are stored XOR-encoded and decoded once at class load.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is chosen by the index modulo 5, so characters 0, 5, 10 and so on share one
            // key.
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static SftpPacket readFrom(InputStream is, String charset) throws IOException {
        long id = SshUint32.readLongFrom(is);
        // The file name is decoded as text with the supplied charset, unlike raw handle bytes.
        String fileName = SshString.readValue(is, charset);
        return new SshFxpRemove(id, fileName);
    }

    private SshFxpRemove(long id, String fileName) {
        // Delegating first keeps the file-name null check in one place for both construction
        // paths.
        this(fileName);
        setId(id);
    }

    public SshFxpRemove(String fileName) {
        super(TYPE);
        Checks.checkNotNull(fileName);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void writeTo(OutputStream os, String enc) throws IOException {
        super.writeTo(os, enc);
        // Written after the superclass fields; a reader must take the id first and then this
        // string.
        SshString.writeValue(fileName, enc, os);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.checkNotNull(dispatcher);

        // Visitor call: the dispatcher picks its remove handler and returns its reply packet.
        return dispatcher.onSshFxpRemove(this);
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(LABEL).append(fileName);

        return buff.toString();
    }
}
