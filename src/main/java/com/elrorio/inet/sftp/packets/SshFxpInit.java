package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshByte;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements the initialize (SSH_FXP_INIT) message.
 *
 */

public class SshFxpInit extends SftpPacket implements Dispatchable {

	public static final int TYPE = 1;

    private final int version;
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
		int version = SshUint32.readIntFrom(in);

		return new SshFxpInit(version);
	}

	/**
	 * Creates an initialize packet with additional data.
	 *
	 * @param version
	 *  The protocol version.
	 *
	 */

	public SshFxpInit(int version) {
		super(TYPE);

		this.version = version;
	}

	/**
	 * Returns the protocol version.
	 *
	 * @return
	 *  The protocol version.
	 *
	 */

	public int getVersion() {
		return version;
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
		Checks.notNull(out);
		SshByte.writeIntTo(type, out);
		SshUint32.writeIntTo(version, out);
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

		return dispatcher.onSshFxpInit(this);
	}

	/**
	 * Textual representation of the packet.
	 *
	 * @return
	 *  A string representing the packet.
	 *
	 */

	public String toString() {
		return label + version;
	}

    // Decodes an obfuscated label string.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 58;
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
