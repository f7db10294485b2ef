/*
 * Holds one key file entry: an algorithm name, an encryption algorithm name, a map of comment
 * headers and the raw key bytes. The constructor copies the map and the array, and getKeyPairData
 * returns a fresh copy on each call. decrypt and encrypt pass the bytes through a cipher from
 * CipherFactory and return a new Record marked NO_ENCRYPTION or with the given name, leaving this
 * one unchanged. The results of isEncrypted, decrypt and toString depend on SSHComFormat.flowGuard
 * being zero.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.Checks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Record {

    // Constants -----------------------------------------------------------------------------------

    public static final String NO_ENCRYPTION;

    // Fields --------------------------------------------------------------------------------------

    private final String algorithm;
    private final String encryptionAlgorithm;
    /**
     * The map is untyped, so getComment casts its values to String.
     */
    private final Map comments;
    private final byte[] keyPairData;

    // Class data ----------------------------------------------------------------------------------

    private final static String[] labels;

    // Setup ---------------------------------------------------------------------------------------

    public Record(String algorithm, String encryptionAlgorithm, Map comments, byte[] keyPairData) {

        Checks.checkNotNull(algorithm);
        Checks.checkNotNull(encryptionAlgorithm);
        Checks.checkNotNull(comments);
        Checks.checkNotNull(keyPairData);

        this.algorithm = algorithm;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.comments = new HashMap(comments);
        // Cloning means later changes to the caller's array do not reach this record.
        this.keyPairData = (byte[]) keyPairData.clone();
    }

    // Public --------------------------------------------------------------------------------------

    public String getAlgorithm() {
        return algorithm;
    }

    public boolean isEncrypted() {
        // With flowGuard at zero, a record counts as encrypted exactly when its encryption name
        // differs from NO_ENCRYPTION, ignoring case.
        boolean result = encryptionAlgorithm.equalsIgnoreCase(NO_ENCRYPTION);
        if (SSHComFormat.flowGuard == 0) {
            result = !result;
        }
        return result;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public String getComment(String property) {
        // Returns null for a missing property; a value that is not a String throws
        // ClassCastException.
        return (String) comments.get(property);
    }

    public Iterator comments() {
        // The iterator walks the keys of this record's own copy of the map.
        return comments.keySet().iterator();
    }

    public byte[] getKeyPairData() {
        return (byte[]) keyPairData.clone();
    }


    public Record decrypt(CipherFactory cipherFactory, IKeyFactory keyFactory) throws FormatException {
        // With flowGuard at zero, null arguments are rejected and a record that is not encrypted
        // is returned as is, without building a cipher.
        if (SSHComFormat.flowGuard == 0) {
            Checks.checkNotNull(cipherFactory);
            Checks.checkNotNull(keyFactory);
            if (!isEncrypted()) {
                return this;
            }
        }
        try {
            // The whole key blob goes through a single doFinal call; any exception from building
            // the cipher or decrypting becomes a FormatException that keeps only the message.
            byte[] decryptedData = cipherFactory.createDecipher(encryptionAlgorithm, keyFactory).doFinal(keyPairData);
            // The result keeps the same algorithm and comments, and the constructor copies both
            // again.
            return new Record(algorithm, NO_ENCRYPTION, comments, decryptedData);
        } catch (Exception e) {
            throw new FormatException(e.getMessage());
        }
    }

    public Record encrypt(String encryptionAlgorithm, CipherFactory cipherFactory,
                          IKeyFactory keyFactory) throws FormatException {
        Checks.checkNotNull(encryptionAlgorithm);
        Checks.checkNotNull(cipherFactory);
        Checks.checkNotNull(keyFactory);
        try {
            // No check is made for existing encryption, so the current bytes are encrypted as they
            // stand.
            byte[] encryptedData = cipherFactory.createEncipher(encryptionAlgorithm, keyFactory).doFinal(keyPairData);
            return new Record(algorithm, encryptionAlgorithm, comments, encryptedData);
        } catch (Exception e) {
            throw new FormatException(e.getMessage());
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer().append(algorithm);
        // The text is the algorithm name plus labels[0], followed by labels[2] when the record is
        // encrypted or labels[1] when it is not.
        String label = labels[0];
        if (SSHComFormat.flowGuard == 0) {
            buffer = buffer.append(label);
            label = isEncrypted() ? labels[2] : labels[1];
        }
        return buffer.append(label).toString();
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
                    mask = 25;
                    break;
                case 1:
                    mask = 41;
                    break;
                case 2:
                    mask = 27;
                    break;
                case 3:
                    mask = 121;
                    break;
                default:
                    mask = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    // Setup ---------------------------------------------------------------------------------------

    static {
        // NO_ENCRYPTION and the three labels used by toString are produced by decode once, when
        // the class loads.
        NO_ENCRYPTION = decode("");
        labels = new String[] {
                decode(""),
                decode(""),
                decode("")
        };
    }
}
