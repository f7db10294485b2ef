/*
 * Models the transport message with type number 2, whose body is a single SSH string of opaque
 * bytes. The two readFrom factories parse only the body, not the type number. Each writeTo
 * overload emits the superclass part first and then the body. accept passes the message to a
 * TransportMessageDispatcher, and toString returns text fixed once by the static initializer.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgIgnore extends Message implements TransportDispatchable{
	public static final int TYPE = 2;
	private final byte[] data;
	private static final String ignoreText;

	/**
	 * Any exception while reading, not just IOException, produces a message with an empty body
	 * instead of being thrown. A cut-off stream therefore gives the same result as a real empty
	 * payload.
	 */
	public static SshMsgIgnore readFrom(InputStream stream) {
		try {
			byte[] bytes = SshString.readValue(stream);
			return new SshMsgIgnore(bytes);
		} catch (Exception ex) {
			byte[] empty = new byte[0];
			return new SshMsgIgnore(empty);
		}
	}

	/**
	 * Unlike the stream variant, read failures here reach the caller as IOException.
	 */
	public static Message readFrom(SshReader reader) throws IOException {
		Checks.notNull(reader);
		byte[] bytes = reader.readStringAsByteArray();
		return new SshMsgIgnore(bytes);
	}

	/**
	 * The array is stored as given, not copied, so later changes the caller makes to it show
	 * through getData and both writers.
	 */
	public SshMsgIgnore(byte[] data) {
		super(2);
		Checks.notNull(data);
		this.data = data;
	}

	public byte[] getData() {
		return this.data;
	}

	public void writeTo(OutputStream stream) throws IOException {
		super.writeTo(stream);
		SshString.writeValue(this.data, stream);
	}

	public void writeTo(SshWriter writer) throws IOException {
		super.writeTo(writer);
		writer.writeString(this.data);
	}

	public boolean accept(TransportMessageDispatcher dispatcher) {
		return dispatcher.onSshMsgIgnore(this);
	}

	public String toString() {
		return ignoreText;
	}

	static {
		// Builds ignoreText once at class load. Each character of the source literal is XORed with
		// a key chosen by its position modulo 5, and the result is interned. For example, position
		// 7 uses the case 2 key, 19.
		char[] chars;
		int length = (chars = "".toCharArray()).length;
		char[] buffer = chars;

		for (int index = 0; length > index; ++index) {
			char c = buffer[index];
			int key;
			switch (index % 5) {
				case 0:
					key = 7;
					break;
				case 1:
					key = 25;
					break;
				case 2:
					key = 19;
					break;
				case 3:
					key = 64;
					break;
				default:
					key = 36;
			}

			buffer[index] = (char) (c ^ key);
		}

		ignoreText = (new String(buffer)).intern();
	}
}
