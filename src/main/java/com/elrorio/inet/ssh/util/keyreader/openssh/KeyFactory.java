package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.Checks;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.SecretKeySpec;

public class KeyFactory implements IKeyFactory {

    private static final String checkMessage;
    private static final String digestAlgorithm;
    private static final String charsetName;
    private static final int blockSize = 16;

    private final byte[] passphraseBytes;
    private final byte[] iv;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "$\u001e\u0004M\u0019".charAt(i % 5);
        }
        checkMessage = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "$\u001e\u0004M\u0019".charAt(i % 5);
        }
        digestAlgorithm = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "$\u001e\u0004M\u0019".charAt(i % 5);
        }
        charsetName = new String(chars).intern();
    }

    public KeyFactory(String passphrase, byte[] iv) {
        Checks.checkNotNull(passphrase);
        Checks.checkNotNull(iv);

        try {
            this.passphraseBytes = passphrase.getBytes(charsetName);
            this.iv = iv.clone();
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee.getMessage());
        }
    }

    public String getPassphrase() {
        try {
            return new String(passphraseBytes, charsetName);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee.getMessage());
        }
    }

    public byte[] getIv() {
        return iv.clone();
    }

    public Key createKey(String algorithm, int length) throws NoSuchAlgorithmException {
        Checks.checkNotEmpty(algorithm);
        Checks.checkAtLeast(length, 0L, checkMessage);

        byte[] digested = new byte[roundToBlockSize(length)];

        MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
        int offset = 0;
        while (offset <= digested.length - blockSize) {
            digest.update(passphraseBytes);
            digest.update(iv);
            byte[] digestBytes = digest.digest();
            System.arraycopy(digestBytes, 0, digested, offset, digestBytes.length);
            digest.update(digestBytes, 0, digestBytes.length);
            offset += blockSize;
        }

        return new SecretKeySpec(digested, 0, length, algorithm);
    }

    public byte[] createIv(int length) {
        Checks.checkAtLeast(length, 0L, checkMessage);

        byte[] newIv = new byte[length];
        int copySize = Math.min(newIv.length, iv.length);
        System.arraycopy(iv, 0, newIv, 0, copySize);
        return newIv;
    }

    // at least one block, rounded up to a whole number of blocks
    private int roundToBlockSize(int length) {
        return length = (length = length > blockSize ? length : blockSize) + (length % blockSize != 0 ? blockSize - length % blockSize : 0);
    }
}
