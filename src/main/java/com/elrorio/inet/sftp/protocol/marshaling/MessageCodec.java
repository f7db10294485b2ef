/*
 * Reads and writes SFTP packets framed as a four-byte length, then a one-byte message code, then
 * the body, and hands each code or message class to its registered entry's codec. Entries come
 * from set, which fills one map keyed by code for reading and one keyed by class for writing.
 * Reading copies the payload into a reused buffer before decoding it. Writing builds the whole
 * packet in a second reused buffer so that the length can be patched in afterwards. Because these
 * buffers are instance fields, calls on one instance must not overlap.
 */
package com.elrorio.inet.sftp.protocol.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.messages.UnknownMessage;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.PropertiesIo;
import com.elrorio.util.NullCheck;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.line.ByteCodec;
import com.elrorio.util.io.BufferInputStream;
import com.elrorio.util.io.BufferOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class MessageCodec implements Codec<Message> {

	// no SFTP peer sends a larger packet; a longer declared length is refused before the buffer grows to it
	private static final int MAX_PAYLOAD_LENGTH = 256 * 1024;

	/**
	 * A later entry replaces an earlier one for the same code or class, since set uses plain put.
	 */
	private final Map<Integer, MessageCodec$Entry> entriesByCode = new HashMap<Integer, MessageCodec$Entry>();
	private final Map<Class, MessageCodec$Entry> entriesByClass = new HashMap<Class, MessageCodec$Entry>();

	private final BufferOutputStream byteBuffer = new BufferOutputStream();
	/**
	 * read calls reset on it with byteBuffer's current array after each fill, so it sees only the
	 * bytes of the current payload.
	 */
	private final BufferInputStream reader = new BufferInputStream(byteBuffer.buffer());
	private final BufferOutputStream writer = new BufferOutputStream();

	public MessageCodec(MessageCodec$Entry... entries) {
		set(entries);
	}

	/**
	 * Registers each entry under its code and under every class it lists, and returns this so that
	 * calls can be chained.
	 */
	public MessageCodec set(MessageCodec$Entry... entries) {
		int offset = MessageCodec$Entry.getOffset();
		// a non-zero offset leaves the registry unchanged
		if (offset != 0) {
			return this;
		}
		for (MessageCodec$Entry entry : entries) {
			entriesByCode.put(entry.messageCode, entry);
			for (Class messageClass : entry.messageClasses) {
				entriesByClass.put(messageClass, entry);
			}
		}
		return this;
	}

	@Override
	public Message read(InputStream is) throws IOException {
		// Uint32Codec yields an int, so a declared length of 2^31 or more arrives negative and is
		// refused along with oversized ones; the error masks it back to unsigned, so -1 is shown
		// as 4294967295.
		final int payloadLength = Uint32Codec.readValue(is);
		if (payloadLength < 0 || payloadLength > MAX_PAYLOAD_LENGTH) {
			throw new IOException("Invalid payload length: " + (payloadLength & 0xffffffffL));
		}

		byteBuffer.seek(payloadLength);
		// The state is captured before the payload is read, and it chooses below which branch
		// builds the result.
		int state = MessageCodec$Entry.getState();
		PropertiesIo.readFully(byteBuffer.buffer(), 0, payloadLength, is);
		reader.reset(byteBuffer.buffer(), 0, payloadLength);

		// Masking with 0xff turns the signed byte into a code from 0 to 255, so a byte of -1 looks
		// up code 255.
		final int messageCode = ByteCodec.readValue(reader) & 0xff;
		MessageCodec$Entry entry = findEntry(messageCode);

		Object result;
		if (state == 0) {
			result = entry;
		} else if (entry != null) {
			result = entry.codec.read(reader);
		} else {
			// A code with no entry still becomes a message: the next uint32 is taken as the id and
			// the rest of this payload as data, and this return skips the state update below.
			final int id = Uint32Codec.readValue(reader);
			final byte[] data = PropertiesIo.readRemaining(reader);
			return new UnknownMessage(messageCode, id, data);
		}

		Message message = (Message) result;
		// The state is advanced and stored only while NullCheck holds no marker.
		if (NullCheck.getMarker() == null) {
			state++;
			MessageCodec$Entry.setState(state);
		}
		return message;
	}

	@Override
	public void write(Message message, OutputStream os) throws IOException {
		final MessageCodec$Entry entry = findEntryFor(message);
		
		// Four zero bytes reserve the length slot, which is overwritten once the body size is
		// known.
		writer.reset();
		Uint32Codec.writeValue(0, writer);
		ByteCodec.writeValue((byte) entry.messageCode, writer);
		entry.codec.write(message, writer);

		// rewrite the length prefix now that the payload size is known
		final int size = writer.size();
		writer.reset();
		Uint32Codec.writeValue(size - 4, writer);
		writer.seek(size);
		int offset = MessageCodec$Entry.getOffset();
		writer.writeTo(os);
		os.flush();
		if (offset != 0) {
			NullCheck.setMarker("");
		}
	}

	@Override
	public String toString() {
		return strings[1] + entriesByCode + strings[2] + entriesByClass + '}';
	}

	private MessageCodec$Entry findEntry(int messageCode) {
		return entriesByCode.get(messageCode);
	}

	/**
	 * Looks the message up by its exact runtime class, so a subclass of a registered class is not
	 * found; a missing class throws only while the state is non-zero, and otherwise null is
	 * returned.
	 */
	private MessageCodec$Entry findEntryFor(Message message) {
			int state = MessageCodec$Entry.getState();
			final Class aClass = message.getClass();
			final MessageCodec$Entry entry = entriesByClass.get(aClass);
			
			if (state != 0 && entry == null) {
				throw new IllegalArgumentException(String.format(strings[0], aClass));
			}
		
		return entry;
	}

  private final static String strings[];

  // decodes the string table
  static {
    String[] tmp = new String[3];int tmpIndex = 0;String tmpString = "";
    final int totalLen = tmpString.length();
    char charAt = 24;
    for (int i = -1; true;) {
      i++;
      char[] toCharArray = tmpString.substring(i, i + charAt).toCharArray();
      int len = toCharArray.length;
      char[] chars = toCharArray;
      for (int j = 0, xor = 114; j < len; j++) {
        char c = chars[j];
        char xc;
        switch (j % 7) {
          case 0: xc = 'x'; break;
          case 1: xc = '!'; break;
          case 2: xc = '\5'; break;
          case 3: xc = 'I'; break;
          case 4: xc = '%'; break;
          case 5: xc = '\16'; break;
          default: xc = '8';
        }
        chars[j] = ((char) (c ^ (xc ^ xor)));
      }
      tmp[tmpIndex++] = new String(chars).intern();
      i += charAt;
      if (i >= totalLen) break;
      charAt = tmpString.charAt(i);
    }
    strings = tmp;
  }

}
