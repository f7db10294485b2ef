/*
 * Models the transport message with type number 21, which has no body. Both readFrom factories
 * only check their argument and read nothing from it, and the constructor just fixes the type
 * number.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.util.Checks;

import java.io.InputStream;

public class SshMsgNewKeys extends Message {
	public static final int TYPE = 21;
	private static final String newKeysText;

	public static SshMsgNewKeys readFrom(InputStream stream) {
		Checks.notNull(stream);
		return new SshMsgNewKeys();
	}

	public static Message readFrom(SshReader reader) {
		Checks.notNull(reader);
		return new SshMsgNewKeys();
	}

	public SshMsgNewKeys() {
		super(21);
	}

	public String toString() {
		return newKeysText;
	}

	static {
		// Decodes newKeysText once at class load by XORing each character with one of five keys
		// chosen by position modulo 5. The result is interned, so toString returns the same
		// instance every time.
		char[] chars;
		int length = (chars = "".toCharArray()).length;
		char[] buffer = chars;

		for (int index = 0; length > index; ++index) {
			char c = buffer[index];
			int key;
			switch (index % 5) {
				case 0:
					key = 123;
					break;
				case 1:
					key = 10;
					break;
				case 2:
					key = 6;
					break;
				case 3:
					key = 105;
					break;
				default:
					key = 114;
			}

			buffer[index] = (char) (c ^ key);
		}

		newKeysText = (new String(buffer)).intern();
	}
}
