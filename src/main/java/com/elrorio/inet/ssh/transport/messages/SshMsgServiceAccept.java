/*
 * Models the transport message with type number 6, which carries a service name as one SSH string.
 * The stream path converts between bytes and String with the charset name held in texts[1]; the
 * SshReader/SshWriter path leaves that conversion to those classes. Both readFrom factories catch
 * IOException and return an accept with an empty service name. toString puts texts[0] in front of
 * the name.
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

public class SshMsgServiceAccept extends Message {
	public static final int TYPE = 6;
	private final String serviceName;
	/**
	 * Index 0 holds the toString prefix and index 1 the charset name used by the stream read and
	 * write. Both are set in the static initializer before any method can run.
	 */
	private static final String[] texts;

	public static SshMsgServiceAccept readFrom(InputStream stream) {
		Checks.notNull(stream);

		try {
			// If texts[1] is not a supported charset name, new String throws
			// UnsupportedEncodingException. That is an IOException, so it also ends in the
			// empty-name fallback.
			String serviceName = new String(SshString.readValue(stream), texts[1]);
			return new SshMsgServiceAccept(serviceName);
		} catch (IOException ex) {
			return new SshMsgServiceAccept("");
		}
	}

	public static Message readFrom(SshReader reader) {
		Checks.notNull(reader);

		try {
			String serviceName = reader.readString();
			return new SshMsgServiceAccept(serviceName);
		} catch (IOException ex) {
			return new SshMsgServiceAccept("");
		}
	}

	/**
	 * Empty names pass here, which the read fallbacks depend on.
	 */
	public SshMsgServiceAccept(String serviceName) {
		super(6);
		Checks.notNull(serviceName);
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return this.serviceName;
	}

	/**
	 * Encodes with the same texts[1] charset that the stream reader decodes with, so a round trip
	 * through a stream keeps the name intact.
	 */
	public void writeTo(OutputStream stream) throws IOException {
		super.writeTo(stream);
		SshString.writeValue(this.serviceName.getBytes(texts[1]), stream);
	}

	public void writeTo(SshWriter writer) throws IOException {
		super.writeTo(writer);
		writer.writeString(this.serviceName);
	}

	public String toString() {
		return (new StringBuffer()).append(texts[0]).append(this.serviceName).toString();
	}

	static {
		// Fills texts. Each of the two source literals is XORed character by character with keys
		// that cycle through five values by position modulo 5, then interned. Both loops use the
		// same key table; for example, position 6 takes the case 1 key, 18.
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
					key = 18;
					break;
				case 1:
					key = 18;
					break;
				case 2:
					key = 82;
					break;
				case 3:
					key = 19;
					break;
				default:
					key = 29;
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
					key = 18;
					break;
				case 1:
					key = 18;
					break;
				case 2:
					key = 82;
					break;
				case 3:
					key = 19;
					break;
				default:
					key = 29;
			}

			secondBuffer[index] = (char) (c ^ key);
		}

		strings[1] = (new String(secondBuffer)).intern();
		texts = strings;
	}
}
