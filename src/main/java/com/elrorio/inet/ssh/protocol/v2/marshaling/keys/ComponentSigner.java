/*
 * Routes signing and signature checks to one of several registered Signers, chosen by the
 * algorithm name that the key itself reports. Entries live in a map keyed by the upper-cased
 * algorithm, so lookup ignores case. A key whose algorithm has no entry makes sign or
 * assertSignatureValid throw IllegalArgumentException before any delegate runs. set can be called
 * after construction to add or replace entries.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.messages.Signature;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ComponentSigner implements Signer {
    private final Map<String, ComponentSigner$Entry> entries = new HashMap<>();
    private static final String[] strings;

    // Decodes the string constants of this class.
    static {
        int[] key = {26, 86, 88, 103, 84, 60, 28};
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = '\u0017';
        int index = -1;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (48 ^ key[j % 7]));
            }
            decoded[count++] = new String(chars).intern();
            index += chunkLength;
            if (index >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(index);
        }
        strings = decoded;
    }

    public ComponentSigner(ComponentSigner$Entry... entries) {
        set(entries);
    }

    public ComponentSigner set(ComponentSigner$Entry... entries) {
        for (ComponentSigner$Entry entry : entries) {
            // Locale.ENGLISH keeps the upper-casing independent of the default locale. An entry
            // whose name upper-cases to an existing key replaces that entry, so registering "dsa"
            // and then "DSA" leaves only the second.
            this.entries.put(entry.algorithm.toUpperCase(Locale.ENGLISH), entry);
        }
        return this;
    }

    @Override
    public Signature sign(byte[] data, PrivateKey key) throws Exception {
        String algorithm = key.getAlgorithm();
        ComponentSigner$Entry entry = findEntry(algorithm);
        return entry.signer.sign(data, key);
    }

    @Override
    public void assertSignatureValid(byte[] data, PublicKey key, Signature signature) throws Exception {
        String algorithm = key.getAlgorithm();
        ComponentSigner$Entry entry = findEntry(algorithm);
        entry.signer.assertSignatureValid(data, key, signature);
    }

    @Override
    public String toString() {
        return strings[1] + entries + '}';
    }

    private ComponentSigner$Entry findEntry(String algorithm) {
        // The stored name and the looked-up name pass through the same upper-casing, so a key
        // reporting "dsa" finds an entry registered as "DSA".
        ComponentSigner$Entry entry = entries.get(algorithm.toUpperCase(Locale.ENGLISH));
        if (entry == null) {
            throw new IllegalArgumentException(strings[0] + algorithm);
        }
        return entry;
    }

}
