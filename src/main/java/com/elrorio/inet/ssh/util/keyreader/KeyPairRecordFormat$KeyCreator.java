/*
 * Base for deriving a symmetric key from a pass phrase. The constructor fixes the digest, the
 * target algorithm and the key size in bytes, turns the pass phrase into bytes, and computes
 * hashSize from the key size and the digest length. The abstract createKey() is left to
 * subclasses. The protected createKey(byte[]) wraps the first keySize bytes of a buffer as a
 * SecretKeySpec for the algorithm. Failures in either place surface as a RuntimeException that
 * carries only the original message.
 */
package com.elrorio.inet.ssh.util.keyreader;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

public abstract class KeyPairRecordFormat$KeyCreator
{
    protected final String        algorithm;
    protected final MessageDigest digest;
    protected final byte[]        passPhrase;
    protected final int           hashSize;
    protected final int           keySize;

    private static String charsetName;

    /**
     * Builds charsetName, the charset used to encode the pass phrase, by XORing each character
     * with one of five values chosen by its position modulo 5.
     */
    static
    {
        String theString = "";
        char[] theChars  = theString.toCharArray();
        int    size      = theChars.length;
        for (int foo = 0; size > foo; foo++)
        {
            switch (foo % 5)
            {
                case 0:
                    theChars[foo] = (char)(theChars[foo] ^ 98);
                    break;
                case 1:
                    theChars[foo] = (char)(theChars[foo] ^ 25);
                    break;
                case 2:
                    theChars[foo] = (char)(theChars[foo] ^ 92);
                    break;
                case 3:
                    theChars[foo] = (char)(theChars[foo] ^ 26);
                    break;
                default:
                    theChars[foo] = (char)(theChars[foo] ^ 74);
                    break;
            }
        }

        theString = new String(theChars);
        charsetName = theString.intern();
    }

    protected KeyPairRecordFormat$KeyCreator(String digestAlgorithm, String algorithm, int keySize, String passPhrase)
    {
        try
        {
            // The digest must be assigned before computeHashSize runs, because that method reads
            // its length. An unknown digest or an unsupported charset lands in the catch block
            // below.
            this.digest     = MessageDigest.getInstance(digestAlgorithm);
            this.algorithm  = algorithm;
            this.keySize    = keySize;
            this.passPhrase = passPhrase.getBytes(charsetName);
            this.hashSize   = computeHashSize(keySize);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Example with a 16-byte digest: keySize 32 gives 32; keySize 24 gives 24 + 16 = 40; keySize 8
     * gives max(8, 16) = 16, plus 16 because 8 % 16 != 0, which is 32.
     */
    private int computeHashSize(int keySize)
    {
        int digestLength = digest.getDigestLength();
        int baseSize     = keySize > digestLength ? keySize : digestLength;
        int result       = baseSize;
        int mod          = keySize % digestLength;
        if (mod != 0)
        {
            result += digestLength;
        }

        return result;
    }

    public abstract Key createKey();

    protected Key createKey(byte[] keyElem)
    {
        try
        {
            // SecretKeySpec throws IllegalArgumentException when keyElem holds fewer than keySize
            // bytes, and that is rethrown here as a RuntimeException.
            return new SecretKeySpec(keyElem, 0, keySize, algorithm);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }
}
