/*
 * Translates DSA signatures between two forms: the wire form, a string holding r and s as two
 * 20-byte unsigned values back to back, and the DER SEQUENCE of two INTEGERs that DsaSignature
 * carries. read trims and sign-pads each half into a DER INTEGER and wraps them. write parses the
 * DER lengths back out and left-pads each value to 20 bytes.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.DsaSignature;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.util.io.BufferOutputStream;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DsaSignatureCodec implements Codec<Signature> {

    private static final int rLength = 20;
    private static final int sLength = 20;

    @Override
    public Signature read(InputStream in) throws IOException {
        byte[] raw = StringCodec.readValue(in);

        byte[] r = toDerInteger(raw, 0, rLength);
        byte[] s = toDerInteger(raw, rLength, sLength);

        BufferOutputStream out = new BufferOutputStream();

        // DER SEQUENCE of the two INTEGERs r and s
        out.write(0x30);

        // The contents are the two INTEGERs plus one tag byte and one length byte for each, hence
        // the 4. The largest total is 21 + 21 + 4 = 46, so a single short-form length byte is
        // enough.
        out.write(r.length + s.length + 4);

        out.write(0x02);
        out.write(r.length);
        out.write(r);

        out.write(0x02);
        out.write(s.length);
        out.write(s);

        byte[] blob = out.bytes();
        return new DsaSignature(blob);
    }

    @Override
    public void write(Signature signature, OutputStream out) throws IOException {
        DsaSignature dsaSignature = (DsaSignature) signature;
        int rOffset = 4;
        int rLength = dsaSignature.blob[3];

        byte[] r = toFixedWidth(dsaSignature.blob, rOffset, rLength, DsaSignatureCodec.rLength);

        // Skips r's bytes and then s's 0x02 tag and length byte. With a 21-byte r, s's length sits
        // at index 26 and its bytes start at 27.
        int sOffset = rOffset + rLength + 2;
        int sLength = dsaSignature.blob[sOffset - 1];

        byte[] s = toFixedWidth(dsaSignature.blob, sOffset, sLength, DsaSignatureCodec.sLength);

        byte[] blob = new byte[r.length + s.length];
        System.arraycopy(r, 0, blob, 0, r.length);
        System.arraycopy(s, 0, blob, r.length, s.length);
        StringCodec.writeValue(blob, out);
    }

    // Strips leading zero bytes and prepends one zero byte if the value would read as negative.
    private byte[] toDerInteger(byte[] b, int offset, int length) {
        while (length > 0 && b[offset] == 0) {
            offset++;
            length--;
        }
        // A first byte with the high bit set would read as negative, so one zero byte is
        // prepended. For example, a 20-byte value starting 0x85 becomes 21 bytes starting 0x00
        // 0x85.
        int arrayLength = b[offset] > 0 ? length : length + 1;
        int arrayOffset = b[offset] > 0 ? 0 : 1;
        byte[] der = new byte[arrayLength];
        System.arraycopy(b, offset, der, arrayOffset, length);
        return der;
    }

    // Drops leading bytes beyond the width and right-aligns the rest in a zero-filled array.
    private byte[] toFixedWidth(byte[] b, int offset, int length, int width) {
        while (length > width) {
            offset++;
            length--;
        }
        byte[] fixed = new byte[width];
        // A shorter value is right-aligned and zero-filled on the left, so a 19-byte r lands at
        // index 1 of the 20-byte array.
        System.arraycopy(b, offset, fixed, width - length, length);
        return fixed;
    }

}
