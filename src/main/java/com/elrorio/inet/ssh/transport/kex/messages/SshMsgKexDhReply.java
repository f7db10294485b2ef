/*
 * Models the Diffie-Hellman reply message of type 31, which holds the server host key blob, the
 * server's public value f and the signature blob. writeTo and readFrom keep one fixed order: host
 * key as an SSH string, f as an mpint, then the signature as an SSH string. readFrom parses only
 * these three fields, so the caller must consume whatever the base Message.writeTo emits
 * beforehand. toString shows f and two labels, never the byte arrays.
 */
package com.elrorio.inet.ssh.transport.kex.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class SshMsgKexDhReply extends Message {
    private final byte[] serverHostKey;
    private final BigInteger f;
    private final byte[] signature;
    public static final int TYPE = 31;
    public static boolean reentryFlag;
    private static final String[] labels;

    static {
        String[] strings = new String[2];
        char[] chars = "".toCharArray();
        int index = 0;
        for (int length = chars.length; length > index; index++) {
            char[] buffer = chars;
            int position = index;
            char c = buffer[position];
            int mod = index % 5;
            int key = (mod == 0 ? ')' : mod == 1 ? 18 : mod == 2 ? 'W' : mod == 3 ? ',' : 'U');
            buffer[position] = (char) (c ^ key);
        }
        strings[0] = new String(chars).intern();
        char[] chars2 = "".toCharArray();
        int index2 = 0;
        for (int length2 = chars2.length; length2 > index2; index2++) {
            char[] buffer2 = chars2;
            int position2 = index2;
            char c2 = buffer2[position2];
            int mod2 = index2 % 5;
            int key2 = (mod2 == 0 ? ')' : mod2 == 1 ? 18 : mod2 == 2 ? 'W' : mod2 == 3 ? ',' : 'U');
            buffer2[position2] = (char) (c2 ^ key2);
        }
        strings[1] = new String(chars2).intern();
        labels = strings;
    }

    /**
     * The reads follow the order writeTo uses; swapping any two would misparse the message,
     * because an SSH string and an mpint share a length-prefixed layout and nothing marks which
     * field comes next.
     */
    public static SshMsgKexDhReply readFrom(InputStream in) throws IOException {
        Checks.checkNotNull(in);
        byte[] serverHostKey = SshString.readValue(in);
        BigInteger f = SshMpint.readBigIntegerFrom(in);
        byte[] signature = SshString.readValue(in);
        return new SshMsgKexDhReply(serverHostKey, f, signature);
    }

    /**
     * Each argument is null-checked before assignment, so no field is ever null. The arrays are
     * stored by reference, so later changes by the caller show through the getters.
     */
    public SshMsgKexDhReply(byte[] serverHostKey, BigInteger f, byte[] signature) {
        super(31);
        boolean flag = reentryFlag;
        Checks.checkNotNull(serverHostKey);
        Checks.checkNotNull(f);
        Checks.checkNotNull(signature);
        this.serverHostKey = serverHostKey;
        this.f = f;
        this.signature = signature;
        if (flag) {
            Checks.flag = !Checks.flag;
        }
    }

    /**
     * Returns the stored array itself, not a copy, so callers must not modify it.
     */
    public byte[] getServerHostKey() {
        return serverHostKey;
    }

    public BigInteger getF() {
        return f;
    }

    public byte[] getSignature() {
        return signature;
    }

    @Override // com.elrorio.inet.ssh.transport.Message
    public void writeTo(OutputStream out) throws IOException {
        // The base Message output comes first, then the three fields in the order readFrom
        // expects.
        super.writeTo(out);
        SshString.writeValue(serverHostKey, out);
        SshMpint.writeBigIntegerTo(f, out);
        SshString.writeValue(signature, out);
    }

    @Override
    public String toString() {
        boolean flag = reentryFlag;
        // The result is labels[0], then labels[1], then f in decimal.
        String contents = new StringBuffer().append(labels[0]).append(labels[1]).append(f).toString();
        if (Checks.flag) {
            reentryFlag = !flag;
        }
        return contents;
    }
}
