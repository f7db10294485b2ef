package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements the set file status (SSH_FXP_FSETSTAT) message.
 *
 */

public class SshFxpFsetstat extends SftpPacket implements Dispatchable {

	public static final int TYPE = 10;

    private final byte[] handle;

	private final SftpFileAttributes attrs;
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
		SftpFileAttributes attrs = SftpFileAttributes.readFrom(in, charset);
		SshFxpFsetstat p = new SshFxpFsetstat(handle, attrs);
		p.setId(id);

		return p;
	}

	/**
	 * Creates a set file status packet.
	 *
	 * @param handle
	 *  The file handle.
	 *
	 * @param attrs
	 *  The file attributes.
	 *
	 */

	public SshFxpFsetstat(byte[] handle, SftpFileAttributes attrs) {
		super(TYPE);
		Checks.notNull(handle);
		Checks.notNull(attrs);

		this.handle = handle;
		this.attrs = attrs;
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
	 * Returns the file attributes.
	 *
	 * @return
	 *  The file attributes.
	 *
	 */

	public SftpFileAttributes getAttrs() {
		return attrs;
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
		attrs.writeTo(out, charset);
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

		return dispatcher.onSshFxpFsetstat(this);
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
		StringBuffer buf = new StringBuffer();
        buf.append(labels[0]);
        buf.append(labels[1]);

		for (int j = 0; j < handle.length; j++) {
			buf.append(handle[j]);
			if (i != 0) {
				return buf.toString();
			}
			if (j < handle.length - 1) {
                buf.append(' ');
            }
		}
		buf.append(labels[2]).append(attrs);

		return buf.toString();
	}

    // Decodes an obfuscated label string.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        labels = new String[]{decode(""), decode(""), decode("")};
    }
}
