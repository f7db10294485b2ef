package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements the data (SSH_FXP_DATA) message.
 *
 */

public class SshFxpData extends SftpPacket {

	public static final int TYPE = 103;

	private final byte[] data;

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
		byte[] data = SshString.readValue(in);

		return new SshFxpData(id, data);
	}

	/**
	 * Creates a data packet with additional data.
	 *
	 * @param id
	 *  The packet identifier.
	 *
	 * @param data
	 *  The read data.
	 *
	 * @throws NullPointerException
	 *	If any provided argument is null.
	 *
	 */

	private SshFxpData(long id, byte[] data) {
		this(data);
		setId(id);
	}

	/**
	 * Creates a data packet.
	 *
	 * @param data
	 *  The read data.
	 *
	 * @throws NullPointerException
	 *	If any provided argument is null.
	 *
	 */

	public SshFxpData(byte[] data) {
		this(data, 0, data.length);
	}

	/**
	 * Creates a data packet.
	 *
	 * @param data
	 *  The read data.
	 *
	 * @param offset
	 *  The offset for reading data buffer.
	 *
	 * @param length
	 *  Data length.
	 *
	 * @throws NullPointerException
	 *	If data argument is null.
	 *
	 */

	public SshFxpData(byte[] data, int offset, int length) {
		super(TYPE);

		this.data = new byte[length];

		System.arraycopy(data, offset, this.data, 0, this.data.length);
	}

	/**
	 * Returns the data.
	 *
	 * @return
	 *  The data.
	 *
	 */

	public byte[] getData() {
		return data;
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
		SshString.writeValue(data, out);
	}
    private static final String label;

    /**
	 * Textual representation of the packet.
	 *
	 * @return
	 *  A string representing the packet.
	 *
	 */

	public String toString() {
		return label;
	}

    // Decodes an obfuscated label string.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 113;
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
