/*
 * Represents a status reply of packet type 101 that carries a request id and an error code, both
 * held as SftpUInt values. One constructor builds it from values for sending. The other parses a
 * received byte array, reading the id right after the type field and the code right after the id.
 * getPayload and getPayloadLength serialize the same two fields in that order, so parsing and
 * encoding must be changed together.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpUInt;

import java.util.Vector;

public class SftpPacketStatus2 extends SftpPacket
{
	public static final int TYPE = 101;


	public static final String DESCRIPTION;


	static
	{
		// Decodes the description with a repeating five-value XOR key.
		char[] chars = "".toCharArray();
		int count = chars.length;
		for (int i = 0; count > i; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 44;
					break;
				case 1:
					key = 71;
					break;
				case 2:
					key = 99;
					break;
				case 3:
					key = 52;
					break;
				default:
					key = 116;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}

		DESCRIPTION = new String(chars).intern();
	}

	protected final SftpUInt id;

	protected final SftpUInt code;

	public SftpPacketStatus2(long id, SftpErrorCode code)
	{
		super(TYPE);
		this.id = new SftpUInt(id);
		// Only the enum's numeric code is stored; getCode maps it back through
		// SftpErrorCode.getErrorCode on every call.
		this.code = new SftpUInt(code.getCode());
	}

	public SftpPacketStatus2(byte[] data)
	{
		super(data);
		// Fields follow the type header, so parsing starts at the type's encoded length, and each
		// later offset adds the length of the field just read.
		int offset = type.length();
		id = new SftpUInt(data, offset);
		offset += id.length();
		code = new SftpUInt(data, offset);
	}

	public String getDescription()
	{
		return DESCRIPTION;
	}

	public long getId()
	{
		return id.getValue();
	}

	public SftpErrorCode getCode()
	{
		return SftpErrorCode.getErrorCode(code.getValue());
	}

	protected byte[] getPayload()
	{
		Vector items = new Vector(4);
		items.add(id);
		items.add(code);
		return SftpPacketBase.encode(items);
	}

	protected int getPayloadLength()
	{
		return id.length() + code.length();
	}
}
