/*
 * Carries an RSA signature blob as an SSH string: read wraps the bytes in an RsaSignature. write
 * accepts only RsaSignature values, because any other Signature fails the cast with a
 * ClassCastException.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.RsaSignature;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.util.codec.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RsaSignatureCodec implements Codec<Signature> {

    @Override
    public Signature read(InputStream is) throws IOException {
        byte[] bytes = StringCodec.readValue(is);
        return new RsaSignature(bytes);
    }

    @Override
    public void write(Signature signature, OutputStream os) throws IOException {
        StringCodec.writeValue(((RsaSignature) signature).blob, os);
    }

}
