package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements the link statistics (SSH_FXP_LSTAT) message.
 *
 */

public class SshFxpLstat extends SftpPacket implements Dispatchable {

	public static final int TYPE = 7;

	private final String path;

    private static final String label;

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
		String path = SshString.readValue(in, charset);
		SshFxpLstat p = new SshFxpLstat(path);
		p.setId(id);

		return p;
	}

	/**
	 * Creates a link statistics packet.
	 *
	 * @param path
	 *  The link path.
	 *
	 */

	public SshFxpLstat(String path) {
		super(TYPE);
		Checks.notNull(path);

		this.path = path;
	}

	/**
	 * Returns the link path.
	 *
	 * @return
	 *  The link path.
	 *
	 */

	public String getPath() {
		return path;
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
		SshString.writeValue(path, charset, out);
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

		return dispatcher.onSshFxpLstat(this);
	}

	/**
	 * Textual representation of the packet.
	 *
	 * @return
	 *  A string representing the packet.
	 *
	 */

	public String toString() {
		return label + path;
	}

    // Decodes an obfuscated label string.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        label = decode("");
    }
}
