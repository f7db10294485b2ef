/*
 * Rebuilds an RSA key pair from a record's key bytes. The outer blob holds one length-prefixed
 * string whose mpints are read as e, d and n, with no further values read. The public spec pairs n
 * with e and the private spec pairs n with d. After building the spec, if the shared
 * Checks.flowFlag is set, the method stores its entry value of SSHComFormat.flowGuard plus one
 * back into flowGuard, which DataReader, KeyFactory and Record consult.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.util.Checks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class RSAFormat extends SSHComFormat {

    // Fields --------------------------------------------------------------------------------------

    private static final String algorithm = decode("");

    // SSHComFormat implementation -----------------------------------------------------------------

    protected String getAlgorithm() {
        // The name is computed once by decode when the class loads.
        return algorithm;
    }

    protected KeyPairSpec restoreKeyPair(Record record) throws IOException {
        int guard = SSHComFormat.flowGuard;
        DataReader reader = new DataReader(new ByteArrayInputStream(record.getKeyPairData()));
        // The mpints live inside one length-prefixed string, so a second reader is layered over
        // it.
        DataReader dataReader = new DataReader(new ByteArrayInputStream(reader.readStringAsByteArray()));
        BigInteger e = dataReader.readMpint();
        BigInteger d = dataReader.readMpint();
        BigInteger n = dataReader.readMpint();
        // Both specs use the same modulus n and differ only in the exponent.
        KeyPairSpec spec = new KeyPairSpec(algorithm, new RSAPublicKeySpec(n, e), new RSAPrivateKeySpec(n, d));
        if (Checks.flowFlag) {
            // The increment starts from the value captured on entry, so a flowGuard of 0 becomes
            // 1.
            guard++;
            SSHComFormat.flowGuard = guard;
        }
        return spec;
    }

    // Private -------------------------------------------------------------------------------------

    // Reverses the XOR masking applied to string constants.
    private static String decode(String text) {
        // Each char is XORed with one of five masks chosen by its index mod 5, and the result is
        // interned.
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 30;
                    break;
                case 1:
                    mask = 71;
                    break;
                case 2:
                    mask = 117;
                    break;
                case 3:
                    mask = 35;
                    break;
                default:
                    mask = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
