/*
 * Models the transport message with type number 5, which carries one service name as an SSH
 * string. It follows the same layout as the accept message, but the texts entries are swapped:
 * texts[0] is the charset name for the stream path and texts[1] is the toString prefix. Both
 * readFrom factories let IOException reach the caller, so a failed read produces no message.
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

public class SshMsgServiceRequest extends Message {
	public static final int TYPE = 5;
	private final String serviceName;
	/**
	 * Set only by the static initializer. Index 0 is the charset name shared by the stream reader
	 * and writer, and index 1 is the prefix for toString.
	 */
	private static final String[] texts;

	public static SshMsgServiceRequest readFrom(InputStream stream) throws IOException {
		Checks.notNull(stream);
		// An unknown charset name shows up here as UnsupportedEncodingException, an IOException,
		// and is thrown to the caller.
		String serviceName = new String(SshString.readValue(stream), texts[0]);
		return new SshMsgServiceRequest(serviceName);
	}

	public static Message readFrom(SshReader reader) throws IOException {
		Checks.notNull(reader);
		String serviceName = reader.readString();
		return new SshMsgServiceRequest(serviceName);
	}

	public SshMsgServiceRequest(String serviceName) {
		super(5);
		Checks.notNull(serviceName);
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return this.serviceName;
	}

	public void writeTo(OutputStream stream) throws IOException {
		super.writeTo(stream);
		// Uses texts[0] to match the decoding in readFrom(InputStream). The SshWriter overload
		// relies on writeString(String) for its encoding instead.
		SshString.writeValue(this.serviceName.getBytes(texts[0]), stream);
	}

	public void writeTo(SshWriter writer) throws IOException {
		super.writeTo(writer);
		writer.writeString(this.serviceName);
	}

	public String toString() {
		return (new StringBuffer()).append(texts[1]).append(this.serviceName).toString();
	}

	static {
		// Both entries are made by XORing each character with a key chosen by position modulo 5
		// and interning the result. For example, position 3 uses key 37.
		String[] strings = new String[2];
		char[] chars = "".toCharArray();
		int length = chars.length;
		char[] buffer = chars;

		int index;
		for (index = 0; length > index; ++index) {
			char c = buffer[index];
			int key;
			switch (index % 5) {
				case 0:
					key = 103;
					break;
				case 1:
					key = 86;
					break;
				case 2:
					key = 30;
					break;
				case 3:
					key = 37;
					break;
				default:
					key = 36;
			}

			buffer[index] = (char) (c ^ key);
		}

		strings[0] = (new String(buffer)).intern();
		buffer = "".toCharArray();
		length = buffer.length;
		char[] secondBuffer = buffer;

		for (index = 0; length > index; ++index) {
			char c = secondBuffer[index];
			int key;
			switch (index % 5) {
				case 0:
					key = 103;
					break;
				case 1:
					key = 86;
					break;
				case 2:
					key = 30;
					break;
				case 3:
					key = 37;
					break;
				default:
					key = 36;
			}

			secondBuffer[index] = (char) (c ^ key);
		}

		strings[1] = (new String(secondBuffer)).intern();
		texts = strings;
	}
}
