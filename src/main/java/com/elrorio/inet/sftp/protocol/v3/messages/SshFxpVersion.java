/*
 * Holds an SFTP v3 version reply: the protocol version number and a map of extension names to
 * data. Handlers get it through accept, which calls the Handler overload for this type. toString
 * joins the version and the map's own text, using two labels built once in the static initializer.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.NullCheck;
import com.elrorio.util.message.context.MessageContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class implements the SshFxpVersion message.
 */
public class SshFxpVersion extends Message<SshFxpVersion.Handler> {

	public final int version;
	public final Map<String, String> extensionData;
	/**
	 * toString uses slot 1 before the version and slot 0 before the map.
	 */
	private static final String[] STRINGS;

	// Decodes the labels used by toString.
	static {
		String[] decoded = new String[2];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0010';
		int index = -1;
		// This uses the same chunk walk as the other messages, with its own key table and a mask
		// of 74 XOR key; e.g. position 2 uses key 21, giving 74^21 = 95.
		while (true) {
			index++;
			char[] chars = packed.substring(index, index + chunkLength).toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 7) {
					case 0:
						key = 81;
						break;
					case 1:
						key = 26;
						break;
					case 2:
						key = 21;
						break;
					case 3:
						key = 15;
						break;
					case 4:
						key = 26;
						break;
					case 5:
						key = 84;
						break;
					default:
						key = 22;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ (74 ^ key));
			}
			decoded[count++] = new String(chars).intern();
			if ((index += chunkLength) < packedLength) {
				chunkLength = packed.charAt(index);
				continue;
			}
			break;
		}
		STRINGS = decoded;
	}

	public SshFxpVersion(int version, Map<String, String> extensionData) {
		this.version = version;
		NullCheck.checkNotNull(extensionData);
		// The map is kept as passed, not copied, so later changes by the caller show up in this
		// message and in toString.
		this.extensionData = extensionData;
	}

	public SshFxpVersion(int version) {
		// A LinkedHashMap keeps insertion order, so extensions added later print in the order they
		// were put.
		this(version, new LinkedHashMap<String, String>());
	}

	@Override
	public void accept(SshFxpVersion.Handler handler, MessageContext<Message> context) {
		handler.handle(this, context);
	}

	@Override
	public String toString() {
		return STRINGS[1] + version + STRINGS[0] + extensionData + '}';
	}

	public interface Handler extends HandlerBase {

		void handle(SshFxpVersion message, MessageContext<Message> context);
	}
}
