/*
 * Reads SSH-style binary fields from a stream: 32-bit big-endian ints, length-prefixed byte
 * strings, and mpints whose prefix counts bits rather than bytes. The format classes nest two
 * readers over a record's key bytes, so readStringAsByteArray unpacks the outer layer and
 * readMpint pulls numbers from the inner one. A negative length, or one too large to allocate,
 * becomes an IOException with the shared message. A stream that ends early throws EOFException
 * from DataInputStream. What readMpint and padSignByte do depends on SSHComFormat.flowGuard being
 * zero.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.util.Checks;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class DataReader {

    // Class data ----------------------------------------------------------------------------------

    private static final String charset;
    private final static String errorMessage;

    // Instance data -------------------------------------------------------------------------------

    private final DataInputStream input;

    // Setup ---------------------------------------------------------------------------------------

    public DataReader(InputStream input) {
        // A null stream is rejected here rather than failing later on the first read.
        Checks.checkNotNull(input);
        this.input = new DataInputStream(input);
    }

    // Public --------------------------------------------------------------------------------------

    public int readInt() throws IOException {
        return input.readInt();
    }

    public byte[] readStringAsByteArray() throws IOException {
        try {
            // The length prefix is read as a signed int, so a prefix of 0xFFFFFFFF gives -1 and a
            // NegativeArraySizeException, which the catch below maps to IOException.
            byte[] bytes = new byte[input.readInt()];
            input.readFully(bytes);
            return bytes;
        } catch (NegativeArraySizeException e) {
            throw new IOException(errorMessage);
        } catch (OutOfMemoryError e) {
            throw new IOException(errorMessage);
        }
    }

    public String readString() throws IOException {
        // charset is the name set in the static block; an unknown name makes the String
        // constructor throw UnsupportedEncodingException, which is an IOException.
        return new String(readStringAsByteArray(), charset);
    }

    public BigInteger readMpint() throws IOException {
        // The prefix is a bit count rounded up to whole bytes: 1024 gives 128, 1025 gives 129 and
        // 0 gives 0; a count near Integer.MAX_VALUE wraps negative and ends in the IOException
        // below.
        int numBytes = (readInt() + 7) / 8;

        if (SSHComFormat.flowGuard == 0 && numBytes == 0) {
            // With zero bits nothing further is read, and a single zero byte yields BigInteger
            // zero.
            return new BigInteger(new byte[1]);
        }
        try {
            byte[] bytes = new byte[numBytes];
            input.readFully(bytes);
            // The bytes are an unsigned magnitude, so padding stops a set top bit from producing a
            // negative number.
            return new BigInteger(padSignByte(bytes));
        } catch (NegativeArraySizeException e) {
            throw new IOException(errorMessage);
        } catch (OutOfMemoryError e) {
            throw new IOException(errorMessage);
        }
    }
    
    private byte[] padSignByte(byte[] input)
    {
        // When the first byte is negative as a Java byte, a zero byte is prepended: {0x80} becomes
        // {0x00, 0x80} and reads as 128 instead of -128.
        if ( (0 == SSHComFormat.flowGuard) && (1 <= input.length) && (0>input[0])) {
        	byte[] output = new byte [input.length+1];
        	System.arraycopy(input, 0, output, 1, input.length);
        	return output;
        }
        return input;
    }

    // Private -------------------------------------------------------------------------------------

    // Reverses the XOR masking applied to string constants.
    private static String decode(String text) {
        // Each char is XORed with one of five masks chosen by its index mod 5, and the result is
        // interned.
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 92;
                    break;
                case 1:
                    mask = 91;
                    break;
                case 2:
                    mask = 49;
                    break;
                case 3:
                    mask = 113;
                    break;
                default:
                    mask = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        // Both constants are produced by decode once, when the class loads.
        errorMessage = decode("");
        charset = decode("");
    }
}
