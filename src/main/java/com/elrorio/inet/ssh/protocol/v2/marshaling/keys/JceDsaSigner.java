/*
 * Signs and verifies data with a java.security.Signature whose algorithm name is built once, from
 * the digest algorithm passed to a factory. The Signature is looked up through a named provider, a
 * Provider object or the default providers. The bytes the JCA signature produces are stored
 * unchanged in a DsaSignature. Verification passes that blob straight back to Signature.verify and
 * throws Signer$InvalidSignatureException when it returns false.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.messages.DsaSignature;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

public class JceDsaSigner implements Signer {

    private static final String algorithm;

    private final String signatureAlgorithm;
    /**
     * Holds either a provider name or a Provider. A null from either factory falls through to the
     * default lookup in createSignature.
     */
    private final Object provider;

    private static final String[] strings;

    // Decodes the string constants of this class.
    static {
        int[] key = {55, 40, 81, 51, 109, 90, 122};
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = '\t';
        int index = -1;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (33 ^ key[j % 7]));
            }
            decoded[count++] = new String(chars).intern();
            index += chunkLength;
            if (index >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(index);
        }
        strings = decoded;
        algorithm = strings[0];
    }

    public static JceDsaSigner signerFor(String digestAlgorithm, String provider) {
        return new JceDsaSigner(digestAlgorithm, provider);
    }

    public static JceDsaSigner signerFor(String digestAlgorithm, Provider provider) {
        return new JceDsaSigner(digestAlgorithm, provider);
    }

    private JceDsaSigner(String digestAlgorithm, Object provider) {
        signatureAlgorithm = String.format(strings[2], digestAlgorithm);
        this.provider = provider;
    }

    @Override
    public Signature sign(byte[] data, PrivateKey key) throws Exception {
        // A new Signature is obtained on every call, so no engine state carries over between
        // calls. initSign, update and sign must run in this order.
        java.security.Signature signature = createSignature();
        signature.initSign(key);
        signature.update(data);
        byte[] signed = signature.sign();
        return new DsaSignature(signed);
    }

    @Override
    public void assertSignatureValid(byte[] data, PublicKey key, Signature signature) throws Exception {
        java.security.Signature sig = createSignature();
        sig.initVerify(key);
        sig.update(data);
        // The cast requires a DsaSignature; any other Signature type fails with ClassCastException
        // before verification.
        if (!sig.verify(((DsaSignature) signature).blob)) {
            throw new Signer$InvalidSignatureException();
        }
    }

    @Override
    public String toString() {
        return strings[1] + signatureAlgorithm + '\'' +
                '}';
    }

    /**
     * The provider is resolved on each call, so an unknown provider name surfaces as an exception
     * from sign or assertSignatureValid rather than from the factory.
     */
    private java.security.Signature createSignature() throws Exception {
        if (provider instanceof String) {
            return java.security.Signature.getInstance(signatureAlgorithm, (String) provider);
        } else if (provider instanceof Provider) {
            return java.security.Signature.getInstance(signatureAlgorithm, (Provider) provider);
        } else {
            return java.security.Signature.getInstance(signatureAlgorithm);
        }
    }

}
