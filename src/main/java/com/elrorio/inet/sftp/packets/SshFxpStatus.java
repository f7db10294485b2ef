/*
 * Models an SFTP status reply that carries a request id and an integer status code. readFrom reads
 * the id and then the code, and the private constructor builds the packet through the public one
 * before setting the id. writeTo writes the superclass's part and then the code as a uint32. The
 * class does not implement Dispatchable, so it has no accept method.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpStatus extends SftpPacket {

    /**
     * 101 is the SFTP status type code.
     */
    public static final int TYPE = 101;

    /**
     * Protected, so subclasses can read the code directly.
     */
    protected final int code;

    private static final String[] LABELS = { decode(""), decode("") };

    // Labels are stored XOR-encoded and decoded once at class load.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is chosen by the index modulo 5 and repeats every five characters.
            switch (i % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static SftpPacket readFrom(InputStream is, String charset) throws IOException {
        long id = SshUint32.readLongFrom(is);
        // The id is read as a long but the code as an int, so the code keeps Java int range in
        // this class.
        int code = SshUint32.readIntFrom(is);
        return new SshFxpStatus(id, code);
    }

    private SshFxpStatus(long id, int code) {
        // The public constructor runs first, and the id is applied afterwards.
        this(code);
        setId(id);
    }

    public SshFxpStatus(int code) {
        super(TYPE);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void writeTo(OutputStream os, String enc) throws IOException {
        super.writeTo(os, enc);
        // The code follows the superclass fields, matching the id-then-code order in readFrom.
        SshUint32.writeIntTo(code, os);
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();

        // Output is label 0, then label 1 followed by the decimal code; for example, code 2 prints
        // as the two labels and then 2.
        buff.append(LABELS[0]);

        buff.append(LABELS[1]).append(code);

        return buff.toString();
    }
}
