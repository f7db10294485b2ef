/*
 * Models the transport message with type number 3, whose body is one unsigned 32-bit number held
 * in a long. The stream path uses the SshUint32 helpers, while the reader/writer path uses
 * readUint32 and writeUint32. Read failures on both paths reach the caller as IOException.
 * toString appends the number to a fixed prefix built at class load.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgUnimplemented extends Message {
	public static final int TYPE = 3;
	/**
	 * Held as a long so the whole unsigned 32-bit range, up to 4294967295, fits without becoming
	 * negative.
	 */
	private final long messageNo;
	private static final String text;

	public static SshMsgUnimplemented readFrom(InputStream stream) throws IOException {
		Checks.notNull(stream);
		long messageNo = SshUint32.readLongFrom(stream);
		return new SshMsgUnimplemented(messageNo);
	}

	public static Message readFrom(SshReader reader) throws IOException {
		Checks.notNull(reader);
		long messageNo = reader.readUint32();
		return new SshMsgUnimplemented(messageNo);
	}

	/**
	 * The number is stored with no range check, and the writers receive it exactly as given.
	 */
	public SshMsgUnimplemented(long messageNo) {
		super(3);
		this.messageNo = messageNo;
	}

	public long getMessageNo() {
		return this.messageNo;
	}

	public void writeTo(OutputStream stream) throws IOException {
		super.writeTo(stream);
		SshUint32.writeLongTo(this.messageNo, stream);
	}

	public void writeTo(SshWriter writer) throws IOException {
		super.writeTo(writer);
		writer.writeUint32(this.messageNo);
	}

	public String toString() {
		return (new StringBuffer()).append(text).append(this.messageNo).toString();
	}

	static {
		// Builds text by XORing each source character with one of five keys that cycle by
		// position, then interning the result. For example, position 5 wraps back to case 0 and
		// key 107.
		char[] chars;
		int length = (chars = "".toCharArray()).length;
		char[] buffer = chars;

		for (int index = 0; length > index; ++index) {
			char c = buffer[index];
			int key;
			switch (index % 5) {
				case 0:
					key = 107;
					break;
				case 1:
					key = 33;
					break;
				case 2:
					key = 27;
					break;
				case 3:
					key = 55;
					break;
				default:
					key = 45;
			}

			buffer[index] = (char) (c ^ key);
		}

		text = (new String(buffer)).intern();
	}
}
