/*
 * Converts DSA keys and signatures between Java's security API and the SSH wire encoding. A public
 * key goes on the wire as a name string followed by the mpints p, q, g and y. A signature goes on
 * the wire as a name string plus a 40-byte blob holding r and s in 20 bytes each, while Java's
 * Signature class uses a DER SEQUENCE of two INTEGERs. getSignatureFrom turns the wire form into
 * DER, so its output can go to verifySignature, and sign goes the other way through toFixedLength.
 * Each public method wraps any failure inside its try block in KeyFormatException.
 */
package com.elrorio.inet.ssh.transport.keyformat;

import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;

public class DSSKeyFormat extends KeyFormat {
    public static final String ALGORITHM;
    public static final String JAVA_ALGORITHM;
    private static final String signatureAlgorithm;
    /**
     * r and s each take exactly 20 bytes in the wire blob; sign pads or trims to these lengths,
     * while getSignatureFrom splits the blob at the literal 20.
     */
    private static final int rLength = 20;
    private static final int sLength = 20;
    private static final String[] labels;

    static {
        String[] strings = new String[4];
        char[] chars = "".toCharArray();
        int index = 0;
        for (int length = chars.length; length > index; index++) {
            char[] buffer = chars;
            int position = index;
            char c = buffer[position];
            int mod = index % 5;
            int key = (mod == 0 ? '.' : mod == 1 ? 127 : mod == 2 ? '#' : mod == 3 ? '8' : 'Q');
            buffer[position] = (char) (c ^ key);
        }
        JAVA_ALGORITHM = new String(chars).intern();
        char[] chars2 = "".toCharArray();
        int index2 = 0;
        for (int length2 = chars2.length; length2 > index2; index2++) {
            char[] buffer2 = chars2;
            int position2 = index2;
            char c2 = buffer2[position2];
            int mod2 = index2 % 5;
            int key2 = (mod2 == 0 ? '.' : mod2 == 1 ? 127 : mod2 == 2 ? '#' : mod2 == 3 ? '8' : 'Q');
            buffer2[position2] = (char) (c2 ^ key2);
        }
        signatureAlgorithm = new String(chars2).intern();
        char[] chars3 = "".toCharArray();
        int index3 = 0;
        for (int length3 = chars3.length; length3 > index3; index3++) {
            char[] buffer3 = chars3;
            int position3 = index3;
            char c3 = buffer3[position3];
            int mod3 = index3 % 5;
            int key3 = (mod3 == 0 ? '.' : mod3 == 1 ? 127 : mod3 == 2 ? '#' : mod3 == 3 ? '8' : 'Q');
            buffer3[position3] = (char) (c3 ^ key3);
        }
        ALGORITHM = new String(chars3).intern();
        char[] chars4 = "".toCharArray();
        int index4 = 0;
        for (int length4 = chars4.length; length4 > index4; index4++) {
            char[] buffer4 = chars4;
            int position4 = index4;
            char c4 = buffer4[position4];
            int mod4 = index4 % 5;
            int key4 = (mod4 == 0 ? '.' : mod4 == 1 ? 127 : mod4 == 2 ? '#' : mod4 == 3 ? '8' : 'Q');
            buffer4[position4] = (char) (c4 ^ key4);
        }
        strings[0] = new String(chars4).intern();
        char[] chars5 = "".toCharArray();
        int index5 = 0;
        for (int length5 = chars5.length; length5 > index5; index5++) {
            char[] buffer5 = chars5;
            int position5 = index5;
            char c5 = buffer5[position5];
            int mod5 = index5 % 5;
            int key5 = (mod5 == 0 ? '.' : mod5 == 1 ? 127 : mod5 == 2 ? '#' : mod5 == 3 ? '8' : 'Q');
            buffer5[position5] = (char) (c5 ^ key5);
        }
        strings[1] = new String(chars5).intern();
        char[] chars6 = "".toCharArray();
        int index6 = 0;
        for (int length6 = chars6.length; length6 > index6; index6++) {
            char[] buffer6 = chars6;
            int position6 = index6;
            char c6 = buffer6[position6];
            int mod6 = index6 % 5;
            int key6 = (mod6 == 0 ? '.' : mod6 == 1 ? 127 : mod6 == 2 ? '#' : mod6 == 3 ? '8' : 'Q');
            buffer6[position6] = (char) (c6 ^ key6);
        }
        strings[2] = new String(chars6).intern();
        char[] chars7 = "".toCharArray();
        int index7 = 0;
        for (int length7 = chars7.length; length7 > index7; index7++) {
            char[] buffer7 = chars7;
            int position7 = index7;
            char c7 = buffer7[position7];
            int mod7 = index7 % 5;
            int key7 = (mod7 == 0 ? '.' : mod7 == 1 ? 127 : mod7 == 2 ? '#' : mod7 == 3 ? '8' : 'Q');
            buffer7[position7] = (char) (c7 ^ key7);
        }
        strings[3] = new String(chars7).intern();
        labels = strings;
    }

    public DSSKeyFormat() {
        super(ALGORITHM);
    }

    @Override // com.elrorio.inet.ssh.transport.keyformat.KeyFormat
    public PublicKey getKeyFrom(byte[] content) throws KeyFormatException {
        Checks.checkNotNull(content);
        ByteArrayInputStream in = new ByteArrayInputStream(content);
        try {
            // The leading SSH string names the key type. It is decoded with labels[1] as the
            // charset and must equal ALGORITHM; a mismatch fails the check before any mpint is
            // read.
            Checks.checkArgument(new String(SshString.readValue(in), labels[1]).equals(ALGORITHM), labels[3]);
            // p, q, g and y are read in the same order format writes them.
            BigInteger p = SshMpint.readBigIntegerFrom(in);
            BigInteger q = SshMpint.readBigIntegerFrom(in);
            BigInteger g = SshMpint.readBigIntegerFrom(in);
            BigInteger y = SshMpint.readBigIntegerFrom(in);
            // DSAPublicKeySpec takes y first and then p, q and g, unlike the wire order.
            DSAPublicKeySpec spec = new DSAPublicKeySpec(y, p, q, g);
            KeyFactory factory = KeyFactory.getInstance(JAVA_ALGORITHM);
            return factory.generatePublic(spec);
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
    }

    @Override // com.elrorio.inet.ssh.transport.keyformat.KeyFormat
    public byte[] format(PublicKey key) throws KeyFormatException {
        // Any key that is not a DSAPublicKey fails this check, and so does null, since instanceof
        // is false for null.
        Checks.checkArgument(key instanceof DSAPublicKey, labels[2]);
        DSAPublicKey dsaKey = (DSAPublicKey) key;
        DSAParams params = dsaKey.getParams();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Writes the name string and then four mpints, the exact layout getKeyFrom parses.
            SshString.writeValue(ALGORITHM.getBytes(labels[1]), out);
            SshMpint.writeBigIntegerTo(params.getP(), out);
            SshMpint.writeBigIntegerTo(params.getQ(), out);
            SshMpint.writeBigIntegerTo(params.getG(), out);
            SshMpint.writeBigIntegerTo(dsaKey.getY(), out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
    }

    @Override // com.elrorio.inet.ssh.transport.keyformat.KeyFormat
    public byte[] getSignatureFrom(byte[] content) throws KeyFormatException {
        boolean flag = KeyFormat.flag;
        Checks.checkNotNull(content);
        ByteArrayInputStream in = new ByteArrayInputStream(content);
        byte[] result;
        try {
            // Applies the same name check as getKeyFrom before the blob is read.
            Checks.checkArgument(new String(SshString.readValue(in), labels[1]).equals(ALGORITHM), labels[3]);
            byte[] signature = SshString.readValue(in);
            // Bytes 0 to 19 of the blob are r and bytes 20 to 39 are s, and each is turned into a
            // minimal DER INTEGER body. A blob shorter than 40 bytes causes an index error, which
            // the catch wraps.
            byte[] r = toDerInteger(signature, 0, 20);
            byte[] s = toDerInteger(signature, 20, 20);
            // DER SEQUENCE of two INTEGERs (r, s)
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(48);
            // The sequence length counts both INTEGER bodies plus two tag bytes and two length
            // bytes. Single-byte lengths are enough because each body is at most 21 bytes, so the
            // total is at most 46, below 128.
            out.write(r.length + s.length + 4);
            out.write(2);
            out.write(r.length);
            out.write(r);
            out.write(2);
            out.write(s.length);
            out.write(s);
            // This DER form is what verifySignature hands to Signature.verify, so wire signatures
            // must pass through here first.
            result = out.toByteArray();
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
        if (Checks.flag) {
            KeyFormat.flag = !flag;
        }
        return result;
    }

    @Override // com.elrorio.inet.ssh.transport.keyformat.KeyFormat
    public byte[] sign(byte[] data, PrivateKey key) throws KeyFormatException {
        boolean flag = KeyFormat.flag;
        Checks.checkNotNull(data);
        Checks.checkNotNull(key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] result;
        try {
            Signature sig = Signature.getInstance(signatureAlgorithm);
            sig.initSign(key);
            sig.update(data);
            // Java returns DER: 0x30, the sequence length, 0x02, r's length, r, then 0x02, s's
            // length and s.
            byte[] signature = sig.sign();
            // unpack r and s from the DER-encoded signature into fixed-length fields
            byte rawRLength = signature[3];
            // Each value is forced to 20 bytes. A 21-byte r whose first byte is the DER sign zero
            // loses that byte, and a 19-byte r gains a leading zero.
            byte[] r = toFixedLength(signature, 4, rawRLength, rLength);
            byte[] s = toFixedLength(signature, rawRLength + 6, signature[rawRLength + 5], sLength);
            // r followed by s gives the 40-byte blob that getSignatureFrom later splits at byte
            // 20.
            byte[] rawSignature = new byte[r.length + s.length];
            System.arraycopy(r, 0, rawSignature, 0, r.length);
            System.arraycopy(s, 0, rawSignature, r.length, s.length);
            // Wire form: the name string, then the blob as a second SSH string.
            SshString.writeValue(ALGORITHM.getBytes(labels[1]), out);
            SshString.writeValue(rawSignature, out);
            result = out.toByteArray();
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
        if (flag) {
            Checks.flag = !Checks.flag;
        }
        return result;
    }

    @Override // com.elrorio.inet.ssh.transport.keyformat.KeyFormat
    public void verifySignature(byte[] signature, byte[] data, PublicKey key) throws KeyFormatException {
        try {
            Signature sig = Signature.getInstance(signatureAlgorithm);
            // The key must be a DSA public key and the signature DER, as produced by
            // getSignatureFrom; a false result from verify raises KeyFormatException.
            sig.initVerify(key);
            sig.update(data);
            if (!sig.verify(signature)) {
                throw new KeyFormatException(labels[0]);
            }
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
    }

    @Override // com.elrorio.inet.ssh.transport.keyformat.KeyFormat
    public KeyPair generateKeyPair() throws KeyFormatException {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(JAVA_ALGORITHM);
            // ssh-dss signs with a 160-bit subgroup, which only the 1024-bit size gives
            keyPairGenerator.initialize(1024);
            return keyPairGenerator.generateKeyPair();
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
    }

    // strips leading zero bytes and prepends a zero byte when the value would read as negative
    private byte[] toDerInteger(byte[] signature, int offset, int length) {
        boolean flag = KeyFormat.flag;
        // Leading zero bytes are skipped so that DER gets the minimal form. For example, a 20-byte
        // r starting 00 00 8F is shortened to 18 bytes starting 8F.
        while (!flag && length > 0 && signature[offset] == 0) {
            offset++;
            length--;
        }
        int first = signature[offset];
        int lengthForArray;
        if (!flag) {
            // After stripping, a first byte with the high bit set reads as negative in DER, so one
            // extra byte is reserved. The 18-byte value starting 8F becomes a 19-byte array.
            lengthForArray = first > 0 ? length : length + 1;
        } else {
            lengthForArray = first + 1;
        }
        byte start = signature[offset];
        if (!flag) {
            // start becomes the copy offset: 1 leaves a zero byte in front so the value stays
            // positive, and 0 copies the bytes as they are.
            start = start > 0 ? (byte) 0 : (byte) 1;
        }
        byte array = start;
        byte[] r = new byte[lengthForArray];
        System.arraycopy(signature, offset, r, array, length);
        return r;
    }

    // drops excess leading bytes or left-pads with zeros to reach targetLength
    private byte[] toFixedLength(byte[] signature, int offset, int length, int targetLength) {
        boolean flag = KeyFormat.flag;
        // Drops leading bytes until the value fits. For example, a 21-byte DER INTEGER becomes 20
        // bytes by skipping its first byte, which is the sign zero DER adds to a value with the
        // high bit set.
        while (length > targetLength) {
            offset++;
            length--;
            if (flag) {
                break;
            }
        }
        byte[] r = new byte[targetLength];
        // Copying to index targetLength - length left-pads with zeros: 19 bytes land at index 1,
        // so r[0] stays 0, and 20 bytes are copied unchanged.
        System.arraycopy(signature, offset, r, targetLength - length, length);
        return r;
    }
}
