/*
 * Derives symmetric keys from a passphrase by chained hashing. Each 16-byte block is the digest of
 * the passphrase followed by every byte produced so far, and the result is cut to the requested
 * size. The passphrase is kept only as bytes in the charset set by the static block, and
 * getPassphrase rebuilds the string from them. createIv returns zero-filled arrays. createKey and
 * alignToBlock act differently when SSHComFormat.flowGuard is non-zero.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.Checks;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

public class KeyFactory implements IKeyFactory {

    // Fields --------------------------------------------------------------------------------------

    private final static String digestAlgorithm;
    /**
     * blockSize is the number of digest bytes kept per round, so the digest must produce at least
     * 16 bytes or the arraycopy in createKey throws.
     */
    private final static int blockSize = 16;
    private final static String charset;
    private final byte[] passphraseBytes;
    private final static String errorMessage;

    // Setup ---------------------------------------------------------------------------------------

    public KeyFactory(String passphrase) {
        Checks.checkNotNull(passphrase);
        try {
            // An unknown charset name surfaces as a RuntimeException that carries only the
            // message.
            this.passphraseBytes = passphrase.getBytes(charset);
        } catch (UnsupportedEncodingException e1) {
            throw new RuntimeException(e1.getMessage());
        }
    }

    // Public --------------------------------------------------------------------------------------

    public String getPassphrase() {
        try {
            return new String(passphraseBytes, charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    // IKeyFactory implementation ------------------------------------------------------------------

    public Key createKey(String cipher, int size) {
        try {
            MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);

            // The buffer is rounded up to whole blocks so that the loop always fills complete
            // 16-byte slots.
            byte[] data = new byte[alignToBlock(size)];
            // Each round hashes the passphrase plus data[0..i): the first round hashes the
            // passphrase alone, and the round at i = 16 adds the first block. For size 24 the
            // buffer is 32 bytes, so there are two rounds.
            for (int i = 0; i <= data.length - blockSize; i += blockSize) {
                digest.update(passphraseBytes);
                digest.update(data, 0, i);
                // digest() also resets the MessageDigest, so each round starts from a fresh state.
                System.arraycopy(digest.digest(), 0, data, i, blockSize);
                if (0 != SSHComFormat.flowGuard) break;
            }
            // Only the first size bytes become the key, so the padding from alignToBlock is
            // dropped; in the size 24 example, bytes 24 to 31 are discarded.
            return new SecretKeySpec(data, 0, size, cipher);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public byte[] createIv(int size) {
        // A negative size is rejected with errorMessage; zero gives an empty array.
        Checks.checkNotLessThan(size, 0L, errorMessage);
        return new byte[size];
    }

    // Private -------------------------------------------------------------------------------------

    private int alignToBlock(int size) {
        // When flowGuard is zero the size is raised to at least one block and then rounded up: 5
        // gives 16, 16 stays 16 and 20 gives 32.
        int aligned = size;
        if (0 == SSHComFormat.flowGuard) {
            aligned = size > blockSize ? size : blockSize;
        }
        int mod = aligned % blockSize;
        if (0 != SSHComFormat.flowGuard) {
            return mod;
        }
        return (0 != mod) ? aligned + blockSize - mod : aligned;
    }

    // Reverses the XOR masking applied to string constants.
    private static String decode(String text) {
        // Each char is XORed with one of five masks chosen by its index mod 5, and the result is
        // interned.
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 80;
                    break;
                case 1:
                    mask = 8;
                    break;
                case 2:
                    mask = 119;
                    break;
                case 3:
                    mask = 42;
                    break;
                default:
                    mask = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        // All three constants are produced by decode once, when the class loads.
        errorMessage = decode("");
        digestAlgorithm = decode("");
        charset = decode("");
    }
}
