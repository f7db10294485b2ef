/*
 * Holds a version packet of type 2 whose payload is a single unsigned integer. It can be built
 * from a version number or parsed from bytes, where the value is read right after the type field.
 * With only one field, getPayload returns that integer's own byte form directly instead of going
 * through SftpPacketBase.encode.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpUInt;

public class SftpPacketVersion extends SftpPacket
{
	public static final int TYPE = 2;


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
					key = 117;
					break;
				case 1:
					key = 92;
					break;
				case 2:
					key = 12;
					break;
				case 3:
					key = 61;
					break;
				default:
					key = 75;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}

		DESCRIPTION = new String(chars).intern();
	}

	private final SftpUInt version;

	public SftpPacketVersion(long version)
	{
		super(TYPE);
		this.version = new SftpUInt(version);
	}

	public SftpPacketVersion(byte[] data)
	{
		super(data);
		// The version directly follows the encoded type, so its offset equals the type's length.
		int offset = type.length();
		version = new SftpUInt(data, offset);
	}

	public String getDescription()
	{
		return DESCRIPTION;
	}

	public long getVersion()
	{
		return version.getValue();
	}

	protected byte[] getPayload()
	{
		return version.toByteArray();
	}

	protected int getPayloadLength()
	{
		return version.length();
	}

}
