/*
 * Turns Properties into a byte array and back: a big-endian entry count, then each key and value
 * as a length-prefixed string written by ByteCodec.
 */
package se.zalvivex.booster.util;

import java.nio.ByteBuffer;
import java.util.Properties;

public final class PropertiesSerializer
{
	public static byte[] serialize(Properties properties)
	{
		// The buffer is sized up front by serializedLength, which counts the same strings the loop
		// writes; e.g. one entry a=bc takes 4 + 5 + 6 = 15 bytes.
		final ByteBuffer buffer = ByteBuffer.allocate(serializedLength(properties));
		buffer.putInt(properties.size());
		for (Object o : properties.keySet())
		{
			String key = (String) o;
			String value = properties.getProperty(key);
			ByteCodec.writeString(key, buffer);
			ByteCodec.writeString(value, buffer);
		}
		return buffer.array();
	}
	
	
	private static int serializedLength(Properties properties)
	{
		int len = 4;
		for (Object o : properties.keySet())
		{
			String key = (String) o;
			String value = properties.getProperty(key);
			len += ByteCodec.encodedLength(key);
			len += ByteCodec.encodedLength(value);
		}
		return len;
	}
	
	
	public static Properties deserialize(byte[] data)
	{
		final ByteBuffer buffer = ByteBuffer.wrap(data);
		final int properties = buffer.getInt();
		final Properties p = new Properties();
		for (int i = 0;  i < properties;  i ++)
		{
			p.setProperty(ByteCodec.readString(buffer), ByteCodec.readString(buffer));
		}
		return p;
	}
}
