/*
 * Holds an SFTP v3 symlink request: a request id plus a link path and the target path, both passed
 * to a null check before being stored. A handler receives it through accept, which calls the
 * handler's overload for this type. toString builds a one-line description from labels prepared
 * once in the static initializer.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.NullCheck;
import com.elrorio.util.message.context.MessageContext;

/**
 * This class implements the SshFxpSymLink message.
 */
public class SshFxpSymLink extends Message<SshFxpSymLink.Handler> {

	public final int id;
	public final String linkPath;
	public final String targetPath;
	/**
	 * Filled once by the static block; toString reads slots 0, 2 and 1 in that order, so slot
	 * order is not output order.
	 */
	private static final String[] STRINGS;

	// Decodes the labels used by toString.
	static {
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0012';
		int index = -1;
		// Each pass takes one chunk, then reads the next chunk's length from the char right after
		// it, ending once the advanced index reaches the packed length. The XOR mask depends on
		// position mod 7, e.g. position 8 gives case 1, key 10, mask 93^10 = 87.
		while (true) {
			index++;
			char[] chars = packed.substring(index, index + chunkLength).toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 7) {
					case 0:
						key = 68;
						break;
					case 1:
						key = 10;
						break;
					case 2:
						key = 32;
						break;
					case 3:
						key = 25;
						break;
					case 4:
						key = 91;
						break;
					case 5:
						key = 90;
						break;
					default:
						key = 58;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ (93 ^ key));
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

	public SshFxpSymLink(int id, String linkPath, String targetPath) {
		this.id = id;
		NullCheck.checkNotNull(linkPath);
		this.linkPath = linkPath;
		NullCheck.checkNotNull(targetPath);
		this.targetPath = targetPath;
	}

	@Override
	public void accept(SshFxpSymLink.Handler handler, MessageContext<Message> context) {
		// This is double dispatch: the call resolves to the Handler overload for SshFxpSymLink, so
		// each message type supplies its own accept and Handler.
		handler.handle(this, context);
	}

	@Override
	public String toString() {
		return STRINGS[0] + id + STRINGS[2] + linkPath + '\'' + STRINGS[1] + targetPath + '\'' + '}';
	}

	public interface Handler extends HandlerBase {

		void handle(SshFxpSymLink message, MessageContext<Message> context);
	}
}
