/*
 * Computes checksums of stream data with one of three hash implementations chosen by name. The
 * entry points taking a name or a ChecksumService$Algorithm resolve a Hash through hashFor and
 * fall into the block-wise overload. That overload either hashes the whole length at once or
 * splits it into blockSize pieces and concatenates one digest per piece. firstSupportedFrom
 * matches a list of names against SUPPORTED_ALGORITHMS, which the static initializer builds from
 * STRINGS.
 */
package com.elrorio.inet.sftp;

import com.elrorio.hash.PrimaryHash;
import com.elrorio.hash.Hash;
import com.elrorio.hash.SecondaryHash;
import com.elrorio.hash.TertiaryHash;
import com.elrorio.util.io.ByteArrayStream;
import com.elrorio.util.ArrayUtil;

import java.io.InputStream;
import java.util.List;

public class ChecksumService
{
    /**
     * Keeps the caller's order: the first name in the list that appears in SUPPORTED_ALGORITHMS
     * wins, so preference comes from the list, not from the supported table. An empty list, or one
     * with no match, throws IllegalArgumentException.
     */
    public static String firstSupportedFrom(List<String> names)
    {
        for (String name : names)
        {
            if (ArrayUtil.contains(SUPPORTED_ALGORITHMS, name))
            {
                return name;
            }
        }
        throw new IllegalArgumentException(STRINGS[0]);
    }

    private ChecksumService()
    {
    }

    public static byte[] checksumOf(InputStream in, long length, int blockSize, ChecksumService$Algorithm algorithm) throws Exception
    {
        return checksumOf(in, length, blockSize, hashFor(algorithm.code));
    }

    public static byte[] checksumOf(InputStream in, long length, int blockSize, String algorithm) throws Exception
    {
        return checksumOf(in, length, blockSize, hashFor(algorithm));
    }

    /**
     * Names are compared exactly with equals, so case must match. Each call invokes create on the
     * matching hash class. An unknown name throws, with the name formatted into the message.
     */
    public static Hash hashFor(String algorithm)
    {
        if (algorithm.equals(STRINGS[2]))
        {
            return PrimaryHash.create();
        }
        if (algorithm.equals(STRINGS[4]))
        {
            return SecondaryHash.create();
        }
        if (algorithm.equals(STRINGS[3]))
        {
            return TertiaryHash.create();
        }
        throw new IllegalArgumentException(String.format(STRINGS[1], algorithm));
    }

    public static byte[] checksumOf(InputStream in, long length, int blockSize, Hash algorithm) throws Exception
    {
        // A blockSize of zero means no splitting, and the whole length is hashed into one digest.
        if (blockSize == 0)
        {
            return checksumOf(in, length, algorithm);
        }

        ByteArrayStream buffer = new ByteArrayStream();

        // one checksum per block, concatenated
        while (length > 0)
        {
            // The last block may be short. Length 10000 with blockSize 4096 gives blocks of 4096,
            // 4096 and 1808 bytes, and three digests concatenated in that order.
            int intendedByteCount = (int)Math.min(length, blockSize);
            // The same Hash object is used for every block, and each block's digest is taken
            // before the next block is read.
            byte[] hash = checksumOf(in, intendedByteCount, algorithm);
            length -= intendedByteCount;
            buffer.write(hash);
        }

        return buffer.toByteArray();
    }

    /**
     * Reads at most BUFFER_SIZE bytes per call and never asks for more than the bytes still owed.
     * The stream is therefore left right after length bytes unless it ends first.
     */
    public static byte[] checksumOf(InputStream in, long length, Hash algorithm) throws Exception
    {
        byte[] block = new byte[BUFFER_SIZE];
        int byteCount = (int)Math.min(block.length, length);

        int actualByteCount;
        // The loop stops at end of stream or, once length reaches zero, on the next pass: that
        // read requests zero bytes and the else branch leaves the loop. With length 10000 it reads
        // 8192, then 1808, then a zero-byte request ends it.
        while ((actualByteCount = in.read(block, 0, byteCount)) != -1)
        {
            if (length > 0)
            {
                length -= actualByteCount;
                algorithm.update(block, 0, actualByteCount);
                byteCount = (int)Math.min(block.length, length);
            } else
            {
                break;
            }
        }

        return algorithm.digest();
    }

    /**
     * Holds the three supported names, taken from STRINGS slots 2, 4 and 3 in the same order that
     * hashFor tests them.
     */
    public static final String[] SUPPORTED_ALGORITHMS;
    private static final int BUFFER_SIZE = 8192;
    private static final String[] STRINGS;

    // decodes the string table
    static
    {
        // Fills five slots in a fixed chain. State -1 writes slot 0, then states 0, 1 and 2 write
        // slots 1, 2 and 3, and state 3 writes slot 4 and leaves the loop. Each value is XORed
        // position by position with keyAt and interned.
        String[] decoded = new String[5];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int state = -1;
        
        decoding:
        for (;;) {
            int current = state;
            final char[] chars = encoded.toCharArray();
            final int length = chars.length;
            for (int position = 0, limit = length; limit > position; ++position) {
		chars[position] = (char)(chars[position] ^ (keyAt(position)));
	}
            final String value = new String(chars).intern();
            
            switch (current) {
                case 0:
                    target[index] = value;
                    target = decoded;
                    index = 2;
                    encoded = "";
                    state = 1;
                    continue;
                case 1:
                    target[index] = value;
                    target = decoded;
                    index = 3;
                    encoded = "";
                    state = 2;
                    continue;
                case 2:
                    target[index] = value;
                    target = decoded;
                    index = 4;
                    encoded = "";
                    state = 3;
                    continue;
                case 3:
                    target[index] = value;
                    break decoding;
                default:
                    target[index] = value;
                    target = decoded;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
        }
        STRINGS = decoded;
        SUPPORTED_ALGORITHMS = new String[]{STRINGS[2], STRINGS[4], STRINGS[3]};
    }

    /**
     * The same five-value cycle by position modulo 5 as in CommandFormat, with its own keys.
     */
    private static int keyAt(int i) {
    	switch (i % 5) {
	    	case 0: return 96;
	    	case 1: return 118;
	    	case 2: return 22;
	    	case 3: return 94;
	    	default: return 4;
    	}
	}
}
