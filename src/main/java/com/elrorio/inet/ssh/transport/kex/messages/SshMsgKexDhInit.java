/*
 * Models the Diffie-Hellman init message of type 30, which carries the client's public value e as
 * an SSH mpint. writeTo emits the base Message output and then e. readFrom parses only the mpint,
 * so a caller reading back a written message must consume the base part first. toString prefixes
 * the value with a fixed string built when the class loads.
 */
package com.elrorio.inet.ssh.transport.kex.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class SshMsgKexDhInit extends Message {
    private final BigInteger publicValue;
    public static final int TYPE = 30;
    private static final String prefix;

    static {
        char[] chars = "".toCharArray();
        int index = 0;
        for (int length = chars.length; length > index; index++) {
            char[] buffer = chars;
            int position = index;
            char c = buffer[position];
            int mod = index % 5;
            int key = (mod == 0 ? 58 : mod == 1 ? 116 : mod == 2 ? 30 : mod == 3 ? 111 : 115);
            buffer[position] = (char) (c ^ key);
        }
        prefix = new String(chars).intern();
    }

    /**
     * Reads exactly one mpint and wraps it; a null stream is rejected before any byte is read.
     */
    public static SshMsgKexDhInit readFrom(InputStream in) throws IOException {
        Checks.checkNotNull(in);
        BigInteger e = SshMpint.readBigIntegerFrom(in);
        return new SshMsgKexDhInit(e);
    }

    public SshMsgKexDhInit(BigInteger publicValue) {
        // The literal 30 matches TYPE, so both must change together.
        super(30);
        Checks.checkNotNull(publicValue);
        this.publicValue = publicValue;
    }

    public BigInteger getE() {
        return publicValue;
    }

    @Override // com.elrorio.inet.ssh.transport.Message
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshMpint.writeBigIntegerTo(publicValue, out);
    }

    @Override
    public String toString() {
        // String concatenation renders e in decimal through BigInteger.toString.
        return prefix + publicValue;
    }
}
