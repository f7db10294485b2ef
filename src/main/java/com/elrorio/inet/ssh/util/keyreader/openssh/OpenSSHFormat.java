/*
 * Reads a text-armoured OpenSSH private key. It checks the begin and end lines against the
 * subclass's algorithm name and takes the cipher and IV header values. It then base64-decodes the
 * body and, if the key is encrypted, decrypts it with a passphrase-derived KeyFactory before the
 * subclass builds key specs from the bytes. restoreKeyPair(byte[], String) is the entry point.
 * Parse failures become a FormatException with one fixed message, while later IO or security
 * failures keep the cause's message.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.inet.util.Base64Codec;
import com.elrorio.util.Checks;
import com.elrorio.util.StringTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

public abstract class OpenSSHFormat implements KeyPairFormat {

    private static final String charsetName;

    private static final String beginMarkerPrefix;
    private static final String endMarkerPrefix;
    private static final String markerSuffix;
    private static final String cipherPrefix;
    private static final String ivPrefix;
    private static final String headerMarker = "";

    /**
     * Fixed strings used by index. The first two are registered with cipherFactory together with
     * 24, index 2 is the parse failure message, and index 3 is the default IV detail.
     */
    private static final String[] strings;

    private final Base64Codec base64Decoder = new Base64Codec();
    /**
     * Each format instance owns its factory, filled by the constructor and passed to
     * Record.decrypt.
     */
    private final CipherFactory cipherFactory = new CipherFactory();

    static {
        // Each constant is built by XOR-ing its characters with the same repeating five-character
        // key and interning the result.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "-A`u\u0011".charAt(i % 5);
        }
        endMarkerPrefix = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "-A`u\u0011".charAt(i % 5);
        }
        charsetName = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "-A`u\u0011".charAt(i % 5);
        }
        ivPrefix = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "-A`u\u0011".charAt(i % 5);
        }
        markerSuffix = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "-A`u\u0011".charAt(i % 5);
        }
        cipherPrefix = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "-A`u\u0011".charAt(i % 5);
        }
        beginMarkerPrefix = new String(chars).intern();

        String[] values = new String[4];

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "-A`u\u0011".charAt(i % 5);
        }
        values[0] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "-A`u\u0011".charAt(i % 5);
        }
        values[1] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "-A`u\u0011".charAt(i % 5);
        }
        values[2] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "-A`u\u0011".charAt(i % 5);
        }
        values[3] = new String(chars).intern();

        strings = values;
    }

    protected OpenSSHFormat() {
        // Registers the single cipher entry that encrypted records are decrypted with.
        cipherFactory.add(OpenSSHFormat.strings[1], OpenSSHFormat.strings[0], 24);
    }

    public KeyPair restoreKeyPair(byte[] data, String passphrase) throws FormatException {
        Checks.checkNotNull(data);
        Checks.checkNotNull(passphrase);

        // parseRecord runs outside the try, so its FormatException passes through unchanged.
        Record record = parseRecord(data);
        try {
            if (record.isEncrypted()) {
                // The header IV serves two purposes: KeyFactory digests it with the passphrase to
                // derive the key, and it also becomes the cipher IV.
                KeyFactory keyFactory = new KeyFactory(passphrase, record.getIv());
                record = record.decrypt(cipherFactory, keyFactory);
            }

            // Both plain and decrypted records reach the subclass through the same call.
            return restoreKeyPair(record).toKeyPair();
        } catch (IOException ioe) {
            throw new FormatException(ioe.getMessage());
        } catch (GeneralSecurityException gse) {
            throw new FormatException(gse.getMessage());
        }
    }

    protected abstract String getAlgorithm();

    protected abstract KeyPairSpec restoreKeyPair(Record record) throws IOException;

    private Record parseRecord(byte[] data) throws FormatException {
        try {
            // Any failure, including a missing marker, bad hex or a null first line on empty
            // input, collapses into one FormatException with strings[2], and the cause is dropped.
            String[] lines = readEncodedLines(new String(data, charsetName));

            String cipherDetails = findValue(cipherPrefix, lines);
            String[] segments = StringTools.split(cipherDetails, "", false);
            // The cipher name is the first segment, but only when the header splits into at least
            // two segments; otherwise it is left blank.
            String cipherAlgorithm = segments.length < 2 ? "" : segments[0];

            String ivDetails = findValue(ivPrefix, lines);
            segments = StringTools.split(ivDetails, "", false);
            // With fewer than two segments, the IV detail falls back to strings[3] and the IV is
            // empty. Otherwise segment 0 is the detail and segment 1 is the hex IV.
            ivDetails = segments.length < 2 ? OpenSSHFormat.strings[3] : segments[0];
            byte[] iv = segments.length >= 2 ? hexToBytes(segments[1].trim()) : new byte[0];

            byte[] keyPairData = decodeBody(lines);

            return new Record(getAlgorithm(), cipherAlgorithm, ivDetails, iv, keyPairData);
        } catch (Exception e) {
            throw new FormatException(OpenSSHFormat.strings[2]);
        }
    }

    private String[] readEncodedLines(String text) throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader(text));

        // The first line must carry the begin marker for this algorithm and is not kept.
        Checks.checkArgument(reader.readLine().startsWith(beginMarkerPrefix + getAlgorithm() + markerSuffix), OpenSSHFormat.strings[2]);

        List allLines = new ArrayList();
        String line = reader.readLine();
        while (line != null) {
            allLines.add(line);
            line = reader.readLine();
        }

        // The last collected line must carry the end marker and is removed, so the result holds
        // only headers and body. If the begin line is the only line, remove(-1) throws, and
        // parseRecord catches it.
        Checks.checkArgument(((String) allLines.remove(allLines.size() - 1)).startsWith(endMarkerPrefix + getAlgorithm() + markerSuffix), OpenSSHFormat.strings[2]);

        return (String[]) allLines.toArray(new String[allLines.size()]);
    }

    private String findValue(String prefix, String[] allLines) {
        for (int i = 0; i < allLines.length; i++) {
            if (allLines[i].startsWith(prefix)) {
                // The first matching line wins, and the text after the prefix is trimmed.
                return allLines[i].substring(prefix.length()).trim();
            }
        }

        return "";
    }

    private byte[] hexToBytes(String hex) {
        // Each pair of hex digits becomes one byte, so "0aff" gives {0x0a, (byte) 0xff}. An odd
        // length makes the last substring overrun and throw.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            bytes[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return bytes;
    }

    private byte[] decodeBody(String[] allLines) {
        StringBuffer buffer = new StringBuffer();

        // skip the leading header lines, the rest is the encoded body
        int i = 0;
        // Only the leading run of lines containing headerMarker is skipped. The first line without
        // it starts the body.
        while (i < allLines.length && allLines[i].indexOf(headerMarker) >= 0) {
            i++;
        }

        for (; i < allLines.length; i++) {
            // Body lines are joined without separators before decoding.
            buffer.append(allLines[i]);
        }

        return base64Decoder.decode(buffer.toString().toCharArray());
    }

    public boolean equals(Object sshKeyFormat) {
        // Equality depends only on the runtime class, so any two instances of one subclass are
        // equal, matching hashCode.
        return this == sshKeyFormat ? true : (sshKeyFormat == null ? false : getClass().equals(sshKeyFormat.getClass()));
    }

    public int hashCode() {
        return getClass().hashCode();
    }
}
