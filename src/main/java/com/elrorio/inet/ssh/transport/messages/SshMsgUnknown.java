/*
 * Holds a transport message whose type number comes from the caller, with the rest of the payload
 * kept as raw bytes. Writing emits the superclass part and then the bytes exactly as stored, with
 * no length prefix. accept sends the message to the dispatcher's unknown-message handler.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.OutputStream;

public class SshMsgUnknown extends Message implements TransportDispatchable{
	private final byte[] data;
	private static final String text;

	/**
	 * Any int is accepted as the type, and the array is kept by reference rather than copied.
	 */
	public SshMsgUnknown(int type, byte[] data) {
		super(type);
		Checks.notNull(data);
		this.data = data;
	}

	public byte[] getData() {
		return this.data;
	}

	public void writeTo(OutputStream stream) throws IOException {
		super.writeTo(stream);
		stream.write(this.data);
	}

	public void writeTo(SshWriter writer) throws IOException {
		super.writeTo(writer);
		writer.write(this.data);
	}

	public boolean accept(TransportMessageDispatcher dispatcher) {
		return dispatcher.onSshMsgUnknown(this);
	}

	public String toString() {
		return (new StringBuffer()).append(text).append(this.type).toString();
	}

	static {
		// Builds text once at class load by XORing each character with a key chosen by position
		// modulo 5, then interning it. For example, position 4 takes the default key, 5.
		char[] chars;
		int length = (chars = "".toCharArray()).length;
		char[] buffer = chars;

		for (int index = 0; length > index; ++index) {
			char c = buffer[index];
			int key;
			switch (index % 5) {
				case 0:
					key = 29;
					break;
				case 1:
					key = 61;
					break;
				case 2:
					key = 60;
					break;
				case 3:
					key = 12;
					break;
				default:
					key = 5;
			}

			buffer[index] = (char) (c ^ key);
		}

		text = (new String(buffer)).intern();
	}
}
