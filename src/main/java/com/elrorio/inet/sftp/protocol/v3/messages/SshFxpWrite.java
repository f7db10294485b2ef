/*
 * Holds an SFTP v3 write request: request id, file handle bytes, the file offset to write at, and
 * a slice of a byte array given by dataOffset and dataLength. Like the other messages it reaches a
 * Handler through accept. toString reports the id, handle bytes, offset and slice length but not
 * the data itself, using four labels decoded in two passes of the static initializer.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.NullCheck;
import com.elrorio.util.message.context.MessageContext;

import java.util.Arrays;

/**
 * This class implements the SshFxpWrite message.
 */
public class SshFxpWrite extends Message<SshFxpWrite.Handler> {

	public final int id;
	public final byte[] handle;
	public final long offset;
	public final byte[] data;
	/**
	 * dataOffset and dataLength select the bytes of data to write; the constructor does not check
	 * them against data.length, so callers must keep dataOffset + dataLength within the array.
	 */
	public final int dataOffset;
	public final int dataLength;
	private static final String[] STRINGS;

	// Decodes the labels used by toString; they are packed in two parts with different seeds.
	static {
		String[] decoded = new String[4];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\r';
		int index = -1;
		int seed = 48;
		boolean secondPart = false;
		// The first pass runs over one packed part with seed 48, then the block below swaps in a
		// second part with seed 38 and runs again. secondPart makes the second exhaustion break
		// the loop, so decoded slots fill across both parts.
		while (true) {
			index++;
			char[] chars = packed.substring(index, index + chunkLength).toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 7) {
					case 0:
						key = 124;
						break;
					case 1:
						key = 34;
						break;
					case 2:
						key = 120;
						break;
					case 3:
						key = 18;
						break;
					case 4:
						key = 100;
						break;
					case 5:
						key = 35;
						break;
					default:
						key = 123;
						break;
				}
				// The mask is seed XOR position key; in the first part, position 0 gives 48^124 =
				// 76.
				chars[pos] = (char) (chars[pos] ^ (seed ^ key));
			}
			decoded[count++] = new String(chars).intern();
			if ((index += chunkLength) < packedLength) {
				chunkLength = packed.charAt(index);
				continue;
			}
			if (secondPart) {
				break;
			}
			packed = "";
			packedLength = "".length();
			chunkLength = '\t';
			index = -1;
			seed = 38;
			secondPart = true;
		}
		STRINGS = decoded;
	}

	public SshFxpWrite(int id, byte[] handle, long offset, byte[] data, int dataOffset, int dataLength) {
		this.id = id;
		NullCheck.checkNotNull(handle);
		// Both arrays are stored as given, without copying, so changing them after construction
		// changes this message.
		this.handle = handle;
		this.offset = offset;
		NullCheck.checkNotNull(data);
		this.data = data;
		this.dataOffset = dataOffset;
		this.dataLength = dataLength;
	}

	public SshFxpWrite(int id, byte[] handle, long offset, byte[] data) {
		// In this whole-array form the slice starts at 0 and covers data.length bytes.
		this(id, handle, offset, data, 0, data.length);
	}

	@Override
	public void accept(SshFxpWrite.Handler handler, MessageContext<Message> context) {
		handler.handle(this, context);
	}

	@Override
	public String toString() {
		// Labels are read in slot order 3, 2, 1, 0.
		return STRINGS[3] + id + STRINGS[2] + Arrays.toString(handle) + STRINGS[1] + offset + STRINGS[0] + dataLength + '}';
	}

	public interface Handler extends HandlerBase {

		void handle(SshFxpWrite message, MessageContext<Message> context);
	}
}
