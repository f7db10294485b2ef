package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements the close file (SSH_FXP_CLOSE) message.
 *
 */

public class SshFxpClose extends SftpPacket implements Dispatchable {

	public static final int TYPE = 4;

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

		return new SshFxpClose(id, handle);
	}

	/**
	 * Creates a close packet with additional data.
	 *
	 * @param id
	 *  The packet identifier.
	 *
	 * @param handle
	 *  The handle to close.
	 *
	 */

	private SshFxpClose(long id, byte[] handle) {
		this(handle);
		setId(id);
	}

	/**
	 * Creates a close packet.
	 *
	 * @param handle
	 *  The handle to close.
	 *
	 */

	public SshFxpClose(byte[] handle) {
		super(TYPE);
		Checks.notNull(handle);

		this.handle = handle;
	}

	/**
	 * Returns the handle to close.
	 *
	 * @return
	 *  The handle to close.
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

		return dispatcher.onSshFxpClose(this);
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
		StringBuffer buf = new StringBuffer(labels[1]);
        buf.append(labels[0]);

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
                    key = 66;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 65;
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
