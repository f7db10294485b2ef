package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.MpintCodec;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;

public class DsaPublicKeyCodec implements Codec<PublicKey> {

    private static final String algorithm;

    private final Object source;

    private static final String[] strings;

    // Decodes the string constants of this class.
    static {
        int[] key = {31, 21, 17, 123, 127, 57, 102};
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = '\u0003';
        int index = -1;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (48 ^ key[j % 7]));
            }
            decoded[count++] = new String(chars).intern();
            index += chunkLength;
            if (index >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(index);
        }
        strings = decoded;
        algorithm = strings[1];
    }

    public static DsaPublicKeyCodec codecFor(String source) {
        return new DsaPublicKeyCodec(source);
    }

    public static DsaPublicKeyCodec codecFor(Provider source) {
        return new DsaPublicKeyCodec(source);
    }

    private DsaPublicKeyCodec(Object source) {
        this.source = source;
    }

    @Override
    public PublicKey read(InputStream in) throws IOException {
        BigInteger p = MpintCodec.readValue(in);
        BigInteger q = MpintCodec.readValue(in);
        BigInteger g = MpintCodec.readValue(in);
        BigInteger y = MpintCodec.readValue(in);
        try {
            DSAPublicKeySpec spec = new DSAPublicKeySpec(y, p, q, g);
            KeyFactory keyFactory = source instanceof String ? KeyFactory.getInstance(strings[0], (String) source) :
                    source instanceof Provider ? KeyFactory.getInstance(algorithm, (Provider) source) : KeyFactory.getInstance(algorithm);
            return keyFactory.generatePublic(spec);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void write(PublicKey publicKey, OutputStream out) throws IOException {
        DSAPublicKey key = (DSAPublicKey) publicKey;
        DSAParams params = key.getParams();
        MpintCodec.writeValue(params.getP(), out);
        MpintCodec.writeValue(params.getQ(), out);
        MpintCodec.writeValue(params.getG(), out);
        MpintCodec.writeValue(key.getY(), out);
    }

}
