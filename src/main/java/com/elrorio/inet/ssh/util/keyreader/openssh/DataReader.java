/*
 * Reads tag bytes, tag-length-value lengths and signed big integers from one wrapped
 * DataInputStream, in the order that DSAFormat walks the key body. Calls must follow the field
 * order of the data. Running out of bytes surfaces as the stream's EOFException.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.util.Checks;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class DataReader {

    private final DataInputStream stream;

    private static final String errorMessage;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "v]rZ>".charAt(i % 5);
        }
        errorMessage = new String(chars).intern();
    }

    public DataReader(InputStream stream) {
        Checks.checkNotNull(stream);
        this.stream = new DataInputStream(stream);
    }

    public int readByte() throws IOException {
        // Masking with 0xFF maps the signed byte to 0..255, so 0x81 gives 129 rather than -127.
        // readLength needs this to test the high bit.
        return stream.readByte() & 0xFF;
    }

    public BigInteger readBigInteger() throws IOException {
        int length = readLength();
        try {
            byte[] data = new byte[length];
            stream.readFully(data);
            // The byte-array constructor reads big-endian two's complement, so a leading 0x00
            // keeps a value with a high first byte positive.
            return new BigInteger(data);
        } catch (NegativeArraySizeException nase) {
            throw new IOException(errorMessage);
        } catch (OutOfMemoryError oome) {
            throw new IOException(errorMessage);
        }
    }

    /**
     * A short form returns the byte itself, so 0x05 gives 5. For the long form, 0x82 0x01 0x00
     * means two length bytes, giving 0x0100 = 256.
     */
    public int readLength() throws IOException {
        int length = readByte();
        // long form: the low bits give the number of following length bytes
        if ((length & 0x80) != 0) {
            length %= 0x80;
            int newLength = 0;
            while (length > 0) {
                newLength <<= 8;
                newLength |= readByte();
                length--;
            }
            length = newLength;
        }
        return length;
    }
}
