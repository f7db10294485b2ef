/*
 * Reads and writes SSH public keys by dispatching on key type: the wire form is a US-ASCII format
 * identifier followed by a body handled by a per-type Codec. Entries sit in two maps, one keyed by
 * identifier for reading and one keyed by algorithm name for writing, and set fills both. An empty
 * codec can be built first and filled later, for example through PublicKeys.init. Failed lookups
 * raise exceptions only while the check flag on PublicKeyCodec$Entry is on.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.util.codec.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PublicKeyCodec implements Codec<PublicKey> {

    private static final String[] strings;

    // Decodes the class's string table, which is stored in two packed parts.
    static {
        String[] decoded = new String[4];
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u001f';
        int key = 112;
        int offset = -1;
        // Once the first packed string is used up, the loop restarts on a second packed string
        // with its own first chunk length and key. It stops after that second pass.
        boolean secondPart = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 67;
                        break;
                    case 1:
                        mask = 88;
                        break;
                    case 2:
                        mask = 51;
                        break;
                    case 3:
                        mask = 23;
                        break;
                    case 4:
                        mask = 126;
                        break;
                    case 5:
                        mask = 12;
                        break;
                    default:
                        mask = 92;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            packed = "";
            packedLength = "".length();
            chunkLength = '\u001c';
            key = 63;
            offset = -1;
        }
        strings = decoded;
    }

    private final Map<String, PublicKeyCodec$Entry> byFormat;
    private final Map<String, PublicKeyCodec$Entry> byAlgorithm;


    public PublicKeyCodec(PublicKeyCodec$Entry... entries) {
        byFormat = new HashMap<String, PublicKeyCodec$Entry>();
        byAlgorithm = new HashMap<String, PublicKeyCodec$Entry>();
        set(entries);
    }


    /**
     * Each entry goes into both maps, and a later entry replaces an earlier one that shares a key,
     * so the maps can diverge. Example: adding (A, X) then (B, X) leaves byFormat holding A and B,
     * but leaves X in byAlgorithm pointing only at the second entry. Returns this so calls can be
     * chained.
     */
    public PublicKeyCodec set(PublicKeyCodec$Entry... entries) {
        for (PublicKeyCodec$Entry entry : entries) {
            byFormat.put(entry.formatIdentifier, entry);
            byAlgorithm.put(entry.keyAlgorithm, entry);
        }
        return this;
    }

    @Override
    public PublicKey read(InputStream is) throws IOException {
        // The identifier must be read first because it decides which codec consumes the rest of
        // the stream.
        String format = StringCodec.readUsAsciiValue(is);
        PublicKeyCodec$Entry entry = entryForFormat(format);
        return entry.codec.read(is);
    }

    @Override
    public void write(PublicKey publicKey, OutputStream os) throws IOException {
        PublicKeyCodec$Entry entry = entryForKey(publicKey);
        // The identifier is written before the body so that read can pick the same entry back out.
        StringCodec.writeUsAsciiValue(entry.formatIdentifier, os);
        entry.codec.write(publicKey, os);
    }

    @Override
    public String toString() {
        return
            new StringBuilder()
                    .append(strings[0])
                    .append(byFormat)
                    .append(strings[1])
                    .append(byAlgorithm)
                    .append('}')
                    .toString();
    }

    private PublicKeyCodec$Entry entryForFormat(String identifier) throws IOException {
        boolean checkEnabled = PublicKeyCodec$Entry.isCheckEnabled();
        PublicKeyCodec$Entry entry = byFormat.get(identifier);
        // With checks on, an unknown identifier becomes an IOException whose message ends with
        // that identifier.
        if (checkEnabled && entry == null) {
            throw new IOException(strings[3] + identifier);
        }
        return entry;
    }

    private PublicKeyCodec$Entry entryForKey(PublicKey key) {
        boolean checkEnabled = PublicKeyCodec$Entry.isCheckEnabled();
        // Upper-casing with Locale.ENGLISH keeps the match independent of the default locale, so
        // "rsa" and "RSA" both find an entry stored as RSA.
        PublicKeyCodec$Entry entry = byAlgorithm.get(key.getAlgorithm().toUpperCase(Locale.ENGLISH));
        if (checkEnabled && entry == null) {
            throw new IllegalArgumentException(strings[2] + key.getClass());
        }
        return entry;
    }


}
