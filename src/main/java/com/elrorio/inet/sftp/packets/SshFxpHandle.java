package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements the handle (SSH_FXP_HANDLE) message.
 *
 */

public class SshFxpHandle extends SftpPacket {

	public static final int TYPE = 102;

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

		return new SshFxpHandle(id, handle);
	}

	/**
	 * Creates a handle packet with additional data.
	 *
	 * @param id
	 *  The packet identifier.
	 *
	 * @param handle
	 *  The handle.
	 *
	 */

	private SshFxpHandle(long id, byte[] handle) {
		this(handle);
		setId(id);
	}

	/**
	 * Creates a handle packet.
	 *
	 * @param handle
	 *  The handle.
	 *
	 */

	public SshFxpHandle(byte[] handle) {
		super(TYPE);
		Checks.notNull(handle);

		this.handle = handle;
	}

	/**
	 * Returns the handle.
	 *
	 * @return
	 *  The handle.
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
                    key = 126;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 9;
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
