/*
 * Produces and checks RSA signatures through the JCA java.security.Signature API, returning and
 * accepting them as RsaSignature blobs. The factory methods capture an algorithm name and either a
 * provider name or a Provider object. Each sign or verify call builds a fresh Signature from
 * those, so a signer keeps no per-call state. Before verification, adjust left-pads the received
 * blob to the size of the key's modulus. The shared check flag on PublicKeyCodec$Entry steers both
 * provider selection and padding.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.messages.RsaSignature;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.util.ByteArrays;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;

public class JceRsaSigner implements Signer {

    private static final String defaultAlgorithm;
    private static final String[] strings;

    // Decodes the class's string table.
    static {
        String[] decoded = new String[3];
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        // Each pass unmasks the next chunkLength characters and interns them into the next table
        // slot. It then reads the following chunk's length from the character just after them, and
        // stops once the offset reaches the packed length.
        char chunkLength = '\u0019';
        int key = 54;
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 93;
                        break;
                    case 1:
                        mask = 54;
                        break;
                    case 2:
                        mask = 43;
                        break;
                    case 3:
                        mask = 4;
                        break;
                    case 4:
                        mask = 114;
                        break;
                    case 5:
                        mask = 28;
                        break;
                    default:
                        mask = 54;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            if ((offset += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(offset);
        }
        strings = decoded;
        defaultAlgorithm = strings[1];
    }

    public static JceRsaSigner signerFor(String algorithm, String providerName) {
        return new JceRsaSigner(algorithm, providerName);
    }

    public static JceRsaSigner signerFor(String algorithm, Provider provider) {
        return new JceRsaSigner(algorithm, provider);
    }


    /**
     * Holds the caller's algorithm argument after it is substituted into a format pattern from the
     * string table, so JCA lookups and toString see this formatted name.
     */
    private final String algorithm;
    /**
     * Either a provider name String or a Provider object, depending on which factory created the
     * signer; createSignature tests its runtime type.
     */
    private final Object provider;


    private JceRsaSigner(String algorithm, Object provider) {
        this.algorithm = String.format(strings[2], algorithm);
        this.provider = provider;
    }


    @Override
    public Signature sign(byte[] content, PrivateKey privateKey) throws Exception {
        java.security.Signature instance = createSignature();
        instance.initSign(privateKey);
        instance.update(content);
        byte[] bytes = instance.sign();
        return new RsaSignature(bytes);
    }

    @Override
    public void assertSignatureValid(byte[] content, PublicKey publicKey, Signature signature) throws Exception {
        java.security.Signature instance = createSignature();
        instance.initVerify(publicKey);
        instance.update(content);
        // Only RsaSignature values are accepted here; the blob goes through adjust so that a
        // signature shorter than the modulus reaches the verifier at full length.
        byte[] rsaSignature = adjust(((RsaSignature) signature).blob, publicKey);
        // A false result becomes Signer$InvalidSignatureException, while exceptions thrown by JCA
        // itself propagate unchanged.
        if (!instance.verify(rsaSignature)) {
            throw new Signer$InvalidSignatureException();
        }
    }

    // Left-pads the signature with zero bytes up to the bit length of the key's modulus.
    public byte[] adjust(byte[] blob, PublicKey publicKey) {
        boolean checkEnabled = PublicKeyCodec$Entry.isCheckEnabled();
        if (checkEnabled && !(publicKey instanceof RSAKey)) {
            return blob;
        }
        int modulusLength = ((RSAKey) publicKey).getModulus().bitLength();
        if (!checkEnabled) {
            return blob;
        }
        int signatureBits = blob.length * 8;
        if (signatureBits < modulusLength) {
            // Example: a 2048-bit modulus and a 255-byte blob (2040 bits) give padding 1, so the
            // blob is copied to offset 1 of a new 256-byte array whose first byte stays zero.
            // Integer division drops partial bytes: a 2047-bit modulus with the same blob gives
            // padding 0.
            int padding = (modulusLength - signatureBits) / 8;
            return ByteArrays.copy(blob, 0, new byte[blob.length + padding], padding, blob.length);
        }
        return blob;
    }

    @Override
    public String toString() {
        return new StringBuilder().append(strings[0]).append(algorithm).append('\'').append('}').toString();
    }


    private java.security.Signature createSignature() throws Exception {
        try {
            boolean checkEnabled = PublicKeyCodec$Entry.isCheckEnabled();
            boolean matches = provider instanceof String;
            // With the check flag on, a String provider selects by name, a Provider object is used
            // directly, and any other value, including null, falls back to the default JCA lookup.
            if (checkEnabled) {
                if (matches) {
                    return java.security.Signature.getInstance(algorithm, (String) provider);
                }
                matches = provider instanceof Provider;
            }
            if (matches) {
                return java.security.Signature.getInstance(algorithm, (Provider) provider);
            }
            return java.security.Signature.getInstance(algorithm);
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    /**
     * Returns its argument unchanged, so callers of createSignature receive the original JCA
     * exception.
     */
    private static Exception wrapException(Exception e) {
        return e;
    }
}
