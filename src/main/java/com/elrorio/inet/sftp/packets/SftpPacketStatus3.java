/*
 * Extends the two-field status packet with a message string and a language tag, appended after the
 * id and code. When parsing, the parent reads type, id and code, and this class resumes at the sum
 * of their lengths. Encoding lists all four fields in wire order.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpString;

import java.util.Vector;

public class SftpPacketStatus3 extends SftpPacketStatus2
{
	private final SftpString message;
	private final SftpString languageTag;

	public SftpPacketStatus3(long id, SftpErrorCode code, String message, String languageTag)
	{
		super(id, code);
		this.message = new SftpString(message);
		this.languageTag = new SftpString(languageTag);
	}

	public SftpPacketStatus3(byte[] data)
	{
		super(data);
		// The protected parent fields let this offset skip exactly the bytes the parent
		// constructor already consumed.
		int offset = type.length() + id.length() + code.length();
		message = new SftpString(data, offset);
		offset += message.length();
		languageTag = new SftpString(data, offset);
	}

	public String getMessage()
	{
		return message.toString();
	}

	public String getLanguageTag()
	{
		return languageTag.toString();
	}

	protected byte[] getPayload()
	{
		Vector items = new Vector(4);
		items.add(id);
		items.add(code);
		items.add(message);
		items.add(languageTag);
		return SftpPacketBase.encode(items);
	}

	protected int getPayloadLength()
	{
		// Reuses the parent's id and code lengths, so this sum matches the four items encoded
		// above.
		return super.getPayloadLength() + message.length() + languageTag.length();
	}
}
