/*
 * Models a write request of type 6 that carries a request id, a file handle, an unsigned offset
 * held as SftpBigUInt, and the data bytes. The byte-array constructor parses these four fields one
 * after another past the type header, advancing a running position by each field's length.
 * getPayload encodes them in the same order, and getPayloadLength sums the same four lengths, so
 * all three places must stay in step when a field is added or reordered.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.protocol.types.SftpBigUInt;
import com.elrorio.inet.protocol.types.SftpPacketBase;
import com.elrorio.inet.protocol.types.SftpString;
import com.elrorio.inet.protocol.types.SftpUInt;

import java.math.BigInteger;
import java.util.Vector;

public class SftpPacketWrite extends SftpPacket
{

	public static final int TYPE = 6;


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
					key = 114;
					break;
				case 1:
					key = 81;
					break;
				case 2:
					key = 94;
					break;
				case 3:
					key = 122;
					break;
				default:
					key = 5;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}

		DESCRIPTION = new String(chars).intern();
	}

	private final SftpUInt id;

	private final SftpString handle;

	private final SftpBigUInt offset;

	private final SftpString data;

	public SftpPacketWrite(long id, byte[] handle, BigInteger offset, byte[] data)
	{
		super(TYPE);
		this.id = new SftpUInt(id);
		this.handle = new SftpString(handle);
		this.offset = new SftpBigUInt(offset);
		this.data = new SftpString(data);
	}

	/**
	 * Here the parameter named data is the whole packet and shadows the data field, so the payload
	 * field can only be assigned as this.data.
	 */
	public SftpPacketWrite(byte[] data)
	{
		super(data);
		// This local offset is a byte position in the packet and shadows the offset field, which
		// is why the field is written as this.offset below.
		int offset = type.length();
		this.id = new SftpUInt(data, offset);

		offset += id.length();
		handle = new SftpString(data, offset);

		offset += handle.length();
		this.offset = new SftpBigUInt(data, offset);

		offset += this.offset.length();
		this.data = new SftpString(data, offset);
	}

	public String getDescription()
	{
		return DESCRIPTION;
	}

	public long getId()
	{
		return id.getValue();
	}

	public byte[] getHandle()
	{
		return handle.getBytes();
	}

	/**
	 * BigInteger can hold unsigned values above Long.MAX_VALUE, which a long could not represent.
	 */
	public BigInteger getOffset()
	{
		return offset.getValue();
	}

	public byte[] getData()
	{
		return data.getBytes();
	}

	protected byte[] getPayload()
	{
		Vector items = new Vector(4);
		items.add(id);
		items.add(handle);
		items.add(offset);
		items.add(data);
		return SftpPacketBase.encode(items);
	}

	protected int getPayloadLength()
	{
		return id.length() + handle.length() + offset.length() + data.length();
	}
}
