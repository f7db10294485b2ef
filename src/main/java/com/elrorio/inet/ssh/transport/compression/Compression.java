/*
 * Base for SSH transport compressors: it holds a non-null algorithm name and a mode chosen by
 * init, and subclasses implement update to turn one block of bytes into another. A new instance
 * has mode 0, which isInitialized treats as not ready; init stores COMPRESS_MODE or
 * DECOMPRESS_MODE, and subclasses call assertInitialized to refuse update before that.
 */
package com.elrorio.inet.ssh.transport.compression;

import com.elrorio.util.Checks;

public abstract class Compression {
    public static final int COMPRESS_MODE = 1;
    public static final int DECOMPRESS_MODE = 2;

    private final String algorithm;
    /**
     * Stays 0 until init runs.
     */
    private int mode;
    public static boolean enabled;

    protected Compression(String algorithm) {
        Checks.checkNotNull(algorithm);
        this.algorithm = algorithm;
    }

    protected void assertInitialized() {
        if (!isInitialized()) {
            throw new IllegalStateException(strings[0]);
        }
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public int getMode() {
        return mode;
    }

    public void init(int mode) {
        // Rejects an unknown mode, appending the bad value to the message.
        Checks.checkArgument(mode == COMPRESS_MODE || (!enabled && mode == DECOMPRESS_MODE), new StringBuffer(strings[1]).append(mode).toString());

        this.mode = mode;
        if (enabled) {
            Checks.enabled = !Checks.enabled;
        }
    }

    public boolean isInitialized() {
        if (enabled) {
            return (mode & 1) != 0;
        }
        // Any nonzero mode means init has already run.
        return mode != 0;
    }

    /**
     * Whole-array form; it may throw CompressionException, while the slice form below declares no
     * checked exception.
     */
    public abstract byte[] update(byte[] bytes) throws CompressionException;

    public abstract byte[] update(byte[] bytes, int off, int length);

    private static String[] strings;

    static {
        String[] values = new String[2];
        values[0] = decode("");
        values[1] = decode("");
        strings = values;
    }

    // messages are stored XOR-masked with a five byte key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
