package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements the attributes (SSH_FXP_ATTRS) message.
 *
 */

public class SshFxpAttrs extends SftpPacket {

	public static final int TYPE = 105;

	private final SftpFileAttributes attrs;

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
		SftpFileAttributes attrs = SftpFileAttributes.readFrom(in, charset);
		SshFxpAttrs p = new SshFxpAttrs(attrs);
		p.setId(id);

		return p;
	}

	/**
	 * Creates an attributes packet.
	 *
	 * @param attrs
	 *  The file attributes.
	 *
	 */

	public SshFxpAttrs(SftpFileAttributes attrs) {
		super(TYPE);
		Checks.notNull(attrs);

		this.attrs = attrs;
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
		attrs.writeTo(out, charset);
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
		return label + attrs;
	}

    // Decodes an obfuscated label string.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 37;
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
