/*
 * Models an SFTP read-directory request that carries an opaque directory handle as raw bytes.
 * readFrom reads the request id and then the handle from the stream, builds the packet through the
 * private constructor and sets the id on it. writeTo emits the superclass's fields followed by the
 * handle. accept passes the packet to a PacketDispatcher, so the handler for this request type
 * runs and the reply packet it returns is handed back.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpReaddir extends SftpPacket implements Dispatchable {

    /**
     * Type number given to the superclass; 12 is the SFTP read-directory code.
     */
    public static final int TYPE = 12;

    private final byte[] handle;

    private static final String LABEL = decode("");

    // Labels are stored XOR-encoded and decoded once at class load.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters by position; for example, index 7 takes the
            // case 2 key. XOR undoes itself, so running the same keys again restores the input.
            switch (i % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance, so equal decoded labels share one String object.
        return new String(chars).intern();
    }

    public static SftpPacket readFrom(InputStream is, String charset) throws IOException {
        long id = SshUint32.readLongFrom(is);
        // The handle is read as raw bytes with no charset, so its bytes pass through unchanged.
        byte[] handle = SshString.readValue(is);
        return new SshFxpReaddir(id, handle);
    }

    private SshFxpReaddir(long id, byte[] handle) {
        // Java requires this(...) to come first, so the null check on the handle runs before any
        // id is set.
        this(handle);
        setId(id);
    }

    public SshFxpReaddir(byte[] handle) {
        super(TYPE);
        Checks.checkNotNull(handle);
        this.handle = handle;
    }

    public byte[] getHandle() {
        // Returns the stored array itself rather than a copy, so any change a caller makes shows
        // up in this packet.
        return handle;
    }

    public void writeTo(OutputStream os, String enc) throws IOException {
        super.writeTo(os, enc);
        // The handle goes out as an SSH string (length plus bytes) after the superclass part, the
        // same order readFrom reads it back: id, then handle.
        SshString.writeValue(handle, os);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.checkNotNull(dispatcher);

        // Double dispatch: the dispatcher's method for this packet type is chosen here, and its
        // reply packet is returned as is.
        return dispatcher.onSshFxpReaddir(this);
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(LABEL).append(handle);

        return buff.toString();
    }
}
