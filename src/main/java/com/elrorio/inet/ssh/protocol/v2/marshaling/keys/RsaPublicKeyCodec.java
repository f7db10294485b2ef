package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.MpintCodec;
import com.elrorio.util.codec.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public class RsaPublicKeyCodec implements Codec<PublicKey> {

    private static final String algorithm;
    private static final String[] strings;

    // Decodes the class's string table.
    static {
        String[] decoded = new String[2];
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0003';
        int key = 30;
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 27;
                        break;
                    case 1:
                        mask = 86;
                        break;
                    case 2:
                        mask = 77;
                        break;
                    case 3:
                        mask = 53;
                        break;
                    case 4:
                        mask = 74;
                        break;
                    case 5:
                        mask = 12;
                        break;
                    default:
                        mask = 122;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            if ((offset += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(offset);
        }
        strings = decoded;
        algorithm = strings[0];
    }

    public static RsaPublicKeyCodec codecFor(String providerName) {
        return new RsaPublicKeyCodec(providerName);
    }

    public static RsaPublicKeyCodec codecFor(Provider provider) {
        return new RsaPublicKeyCodec(provider);
    }


    private final Object provider;


    private RsaPublicKeyCodec(Object provider) {
        this.provider = provider;
    }


    @Override
    public PublicKey read(InputStream is) throws IOException {
        BigInteger e = MpintCodec.readValue(is);
        boolean checkDisabled = PublicKeyCodec$Entry.getCheckDisabled();
        BigInteger n = MpintCodec.readValue(is);
        try {
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(n, e);
            KeyFactory instance;
            boolean matches = provider instanceof String;
            if (!checkDisabled && matches) {
                instance = KeyFactory.getInstance(strings[1], (String) provider);
            } else {
                if (!checkDisabled) {
                    matches = provider instanceof Provider;
                }
                if (matches) {
                    instance = KeyFactory.getInstance(strings[0], (Provider) provider);
                } else {
                    instance = KeyFactory.getInstance(strings[0]);
                }
            }
            return instance.generatePublic(keySpec);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public void write(PublicKey publicKey, OutputStream os) throws IOException {
        RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
        MpintCodec.writeValue(rsaPublicKey.getPublicExponent(), os);
        MpintCodec.writeValue(rsaPublicKey.getModulus(), os);
    }

}
