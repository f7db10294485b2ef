package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements the file status (SSH_FXP_FSTAT) message.
 *
 */

public class SshFxpFstat extends SftpPacket implements Dispatchable {

	public static final int TYPE = 8;

	private final byte[] handle;
    private static final String[] labels;

    /**
	 * Packet reader.
	 *
	 * @param in
	 *  The data stream to read from.
	 *
	 * @param charset
	 * 	The character set used for encode/decode strings.
	 *
	 *
	 * @return
	 *  An object containing the packet data.
	 *
	 * @throws IOException
	 *  If an I/O error occurs.
	 *
	 */

	public static SftpPacket readFrom(InputStream in, String charset) throws IOException {
		long id = SshUint32.readLongFrom(in);
		byte[] handle = SshString.readValue(in);
		SshFxpFstat p = new SshFxpFstat(handle);
		p.setId(id);

		return p;
	}

	/**
	 * Creates a file status packet.
	 *
	 * @param handle
	 *  The file handle.
	 *
	 */

	public SshFxpFstat(byte[] handle) {
		super(TYPE);
		Checks.notNull(handle);

		this.handle = handle;
	}

	/**
	 * Returns the file handle.
	 *
	 * @return
	 *  The file handle.
	 *
	 */

	public byte[] getHandle() {
		return handle;
	}

	/**
	 * Writes this packet to some output.
	 *
	 * @param out
	 *  The output where to write the packet.
	 *
	 * @param charset
	 * 	The character set used for encode/decode strings.
	 *
	 *
	 * @throws IOException
	 *  If an I/O error occurs.
	 *
	 */

	public void writeTo(OutputStream out, String charset) throws IOException {
		super.writeTo(out, charset);
		SshString.writeValue(handle, out);
	}

	/**
	 * Single-dispatch to a callback handler.
	 *
	 * @param dispatcher
	 *  The callback handler dispatcher.
	 *
	 * @return
	 *	The packet generated in reply to this operation.
	 *
	 * @throws IOException
	 *	If an I/O error occurs.
	 *
	 */

	public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
		Checks.notNull(dispatcher);

		return dispatcher.onSshFxpFstat(this);
	}

	/**
	 * Textual representation of the packet.
	 *
	 * @return
	 *  A string representing the packet.
	 *
	 */

	public String toString() {
		int i = SftpFileAttributes.controlFlag;
		StringBuffer buf = new StringBuffer(labels[0]);
        buf.append(labels[1]);

		for (int j = 0; j < handle.length; j++) {
			buf.append(handle[j]);
			if (i != 0) {
				break;
			}
			if (j < handle.length - 1) {
                buf.append(' ');
            }
		}

		return buf.toString();
	}

    // Decodes an obfuscated label string.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        labels = new String[]{decode(""), decode("")};
    }
}
