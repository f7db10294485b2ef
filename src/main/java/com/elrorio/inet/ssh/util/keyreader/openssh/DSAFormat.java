/*
 * Turns the decrypted or plain key body of an OpenSSH-style DSA private key into public and
 * private DSA key specs. OpenSSHFormat handles the text markers, headers and decryption, then
 * calls restoreKeyPair with the resulting Record. This class supplies the algorithm name that the
 * marker lines must contain.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

public class DSAFormat extends OpenSSHFormat {

    private static final String algorithm;

    static {
        // The name is built once by XOR-ing each character with a repeating five-character key and
        // interning the result.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "inzDZ".charAt(i % 5);
        }
        algorithm = new String(chars).intern();
    }

    protected String getAlgorithm() {
        return algorithm;
    }

    protected KeyPairSpec restoreKeyPair(Record record) throws IOException {
        DataReader reader = new DataReader(new ByteArrayInputStream(record.getKeyPairData()));

        // The outer tag and length are consumed, then the first integer is read and dropped. Every
        // later field is a skipped tag byte followed by an integer.
        reader.readByte();
        reader.readLength();
        reader.readByte();
        reader.readBigInteger();

        reader.readByte();
        BigInteger p = reader.readBigInteger();

        reader.readByte();
        BigInteger q = reader.readBigInteger();

        reader.readByte();
        BigInteger g = reader.readBigInteger();

        reader.readByte();
        BigInteger y = reader.readBigInteger();

        reader.readByte();
        BigInteger x = reader.readBigInteger();

        // Both specs share p, q and g. The public spec takes y and the private spec takes x.
        return new KeyPairSpec(algorithm, new DSAPublicKeySpec(y, p, q, g), new DSAPrivateKeySpec(x, p, q, g));
    }
}
