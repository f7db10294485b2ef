/*
 * Rebuilds a DSA key pair from a record's key bytes. The outer blob holds one length-prefixed
 * string, and inside it the mpints are read in this order: an unused leading value, then p, q, g,
 * y and x. The public and private specs share p, q and g, and both are wrapped in a KeyPairSpec
 * tagged with this class's algorithm name. The method reads SSHComFormat.flowGuard on entry and,
 * when it is non-zero, toggles the shared Checks.flowFlag, which RSAFormat.restoreKeyPair reads in
 * turn.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.util.Checks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

public class DSAFormat extends SSHComFormat {

    // Fields --------------------------------------------------------------------------------------

    private static final String algorithm = decode("");

    // SSHComFormat implementation -----------------------------------------------------------------

    protected String getAlgorithm() {
        // The name is computed once by decode when the class loads, so every call returns the same
        // interned instance.
        return algorithm;
    }

    protected KeyPairSpec restoreKeyPair(Record record) throws IOException {
        int guard = SSHComFormat.flowGuard;
        // getKeyPairData hands back a copy, so reading from it leaves the record's own bytes
        // untouched.
        DataReader reader = new DataReader(new ByteArrayInputStream(record.getKeyPairData()));
        // The key material sits one level down, as a length-prefixed string inside the outer blob,
        // so a second reader is built over that inner string.
        DataReader dataReader = new DataReader(new ByteArrayInputStream(reader.readStringAsByteArray()));
        dataReader.readMpint();                              // skip the leading value
        BigInteger p = dataReader.readMpint();
        BigInteger q = dataReader.readMpint();
        BigInteger g = dataReader.readMpint();
        BigInteger y = dataReader.readMpint();
        BigInteger x = dataReader.readMpint();
        KeyPairSpec spec = new KeyPairSpec(algorithm, new DSAPublicKeySpec(y, p, g, q), new DSAPrivateKeySpec(x, p, g, q));
        // guard holds the value read before any parsing, so the toggle depends on flowGuard as it
        // was on entry.
        if (guard != 0) {
            Checks.flowFlag = !Checks.flowFlag;
        }
        return spec;
    }

    // Private -------------------------------------------------------------------------------------

    // Reverses the XOR masking applied to string constants.
    private static String decode(String text) {
        // Each char is XORed with one of five masks chosen by its index mod 5; for example, index
        // 7 gives 7 % 5 = 2 and uses mask 47, and the result is interned.
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 102;
                    break;
                case 1:
                    mask = 50;
                    break;
                case 2:
                    mask = 47;
                    break;
                case 3:
                    mask = 37;
                    break;
                default:
                    mask = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
