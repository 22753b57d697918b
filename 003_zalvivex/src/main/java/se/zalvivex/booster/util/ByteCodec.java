package se.zalvivex.booster.util;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * General purpose utilities to work with a wire protocol.
 */
public final class ByteCodec
{
	public static int readInt(byte[] data)
	{
		return readIntAt(data, 0);
	}

	
	// This provides an explicit or canonical byte ordering for integers: Big Endian.
	// Big Endian is the network byte order used by the IETF and the ordering that the popular
	// wire capture tools expect to see.  All tools that do packet reconstruction from
	// raw binary data (e.g. ethereal) assume to see Big Endian for multi-byte fields.
	public static int readIntAt(byte[] data, int offset)
	{
		int result = 0;
		// The mask stops sign extension; without it byte 0xFF would add -1. Example: bytes 00 00
		// 01 02 read as 258.
		result += ((data[offset + 0] & 0xff) << 24);
		result += ((data[offset + 1] & 0xff) << 16);
		result += ((data[offset + 2] & 0xff) << 8);
		result += ((data[offset + 3] & 0xff) << 0);
		return result;
	}

	
	public static short readShortAt(byte[] data, int offset)
	{
		short result = 0;
		// Example: bytes 01 02 read as 258. Values from 0x8000 upward wrap to negative shorts.
		result += (((short)data[offset + 0] & 0xff) << 8);
		result += (((short)data[offset + 1] & 0xff) << 0);
		return result;
	}

	
	public static void writeIntAt(byte[] data, int offset, int value)
	{
		// Big-endian, the inverse of readIntAt.
		data[offset + 0] = (byte) ((value >>> 24) & 0xff);
		data[offset + 1] = (byte) ((value >>> 16) & 0xff);
		data[offset + 2] = (byte) ((value >>> 8) & 0xff);
		data[offset + 3] = (byte) ((value >>> 0) & 0xff);
	}

	
	public static final void writeShortAt(byte[] data, int offset, short value)
	{
		// The byte cast keeps only the low 8 bits, so no mask is needed.
		data[offset + 0] = (byte) (value >> 8);
		data[offset + 1] = (byte) (value);
	}

	
	public static int encodedLength(String s)
	{
		// A 4-byte length prefix plus the default-charset bytes. Null costs just the prefix,
		// matching the -1 marker.
		return 4 + ((s != null) ? s.getBytes().length : 0);
		
	}
	
	public static String readString(final ByteBuffer buffer)
	{
		// Advances the buffer position past the prefix and the data.
		final int length = buffer.getInt();
		if (length != -1)
		{
			// Data block exists
			if (length < 0  ||  length > buffer.remaining())
				throw new BufferUnderflowException();
			final byte[] data = new byte[length];
			buffer.get(data);
			// Decodes with the default charset, which must match the one used by writeString.
			return new String(data);
		}
		else
		{
			// Null value represented as length -1, no data block follows
			return null;
		}	
	}
	
	
	public static void writeString(String s, ByteBuffer buffer)
	{
		if (s != null)
		{
			byte[] d = s.getBytes();
			buffer.putInt(d.length);
			buffer.put(d);
		}
		else
		{
			buffer.putInt(-1);
		}
	}
}
