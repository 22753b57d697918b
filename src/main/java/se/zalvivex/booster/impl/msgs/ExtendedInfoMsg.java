/*
 * Encodes and decodes message code 2003: a count, a timestamp, a name, an id array with one weight
 * per id, and a string property table. The constructor writes these in that order into a buffer
 * sized by computeSize. Each getter re-reads from the start, skipping earlier fields. getIds and
 * getWeights bound their element counts with checkedCount before allocating.
 */
package se.zalvivex.booster.impl.msgs;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Properties;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;

public final class ExtendedInfoMsg extends NodeMsg
{

	/*------------------------------------------------------------------------------------------------------------------
	 * Creation
	 *----------------------------------------------------------------------------------------------------------------*/

	public ExtendedInfoMsg(String name, int count, int[] ids, long[] inWeights, Properties properties, long timestamp)
	{
		// Precondition: inWeights must hold as many entries as ids, because only ids.length is
		// written and readers assume one weight per id.
		super((short) 2003, computeSize(name, ids, inWeights, properties));

		final ByteBuffer b = getPayloadBuffer();
		b.putInt(count);
		writeLong(timestamp, b);
		writeString(name, b);
		writeInt(ids.length, b);
		for (int id : ids) writeInt(id, b);
		for (long id : inWeights) writeLong(id, b);
		b.putInt(properties.size());
		// Each key is cast to String, so a Properties holding a non-String key fails here with
		// ClassCastException.
		for (Object keyObject : properties.keySet())
		{
			final String key = (String) keyObject;
			final String value = properties.getProperty(key);
			writeString(key, b);
			writeString(value, b);
		}

	}

	public ExtendedInfoMsg(byte[] payload, Connection connection)
	{
		super(payload, connection);
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Helpers
	 *----------------------------------------------------------------------------------------------------------------*/

	private static int computeSize(String name, int[] ids, long[] inWeights, Properties properties)
	{
		int size = 0;
		// 4 bytes go to the count and 8 to the timestamp. After the name come 4 for the id length,
		// 4 per id, 8 per weight and 4 for the property count. For example, 2 ids, 2 weights and
		// no properties give 44 + sizeOf(name).
		size += 4 + 8;
		size += sizeOf(name);
		size += 4;
		size += ids.length * 4;
		size += inWeights.length * 8;
		size += 4;
		for (Object keyObject : properties.keySet())
		{
			final String key = (String) keyObject;
			final String value = properties.getProperty(key);
			size += sizeOf(key);
			size += sizeOf(value);
		}

		return size;
	}

	private static int checkedCount(int count, ByteBuffer b, int elementSize)
	{
		// Rejects a negative count or one that needs more bytes than remain. With 40 bytes left
		// and elementSize 12, at most 3 elements are allowed, so a corrupt count cannot force a
		// huge allocation.
		if (count < 0 || count > b.remaining() / elementSize) throw new BufferUnderflowException();
		return count;
	}


	/*------------------------------------------------------------------------------------------------------------------
	 * Accessing
	 *----------------------------------------------------------------------------------------------------------------*/

	public final int getCount()
	{
		return readInt(getPayloadBuffer());
	}

	public final long getTimestamp()
	{
		final ByteBuffer b = getPayloadBuffer();
		readInt(b);
		return readLong(b);
	}

	public final void setTimestamp(long currentTimeMillis)
	{
		// Skips the 4-byte count and overwrites the 8-byte timestamp in the payload itself; no
		// other field moves, because the width stays fixed.
		final ByteBuffer b = getPayloadBuffer();
		readInt(b);
		writeLong(currentTimeMillis, b);
	}

	public final String getLabel()
	{
		final ByteBuffer b = getPayloadBuffer();
		readInt(b);
		readLong(b);
		return readString(b);
	}

	public final int[] getIds()
	{
		final ByteBuffer b = getPayloadBuffer();
		readInt(b);
		readLong(b);
		readString(b);
		final int count = checkedCount(readInt(b), b, 4);
		final int[] ids = new int[count];
		for (int i=0; i<ids.length; i++) ids[i] = readInt(b);
		return ids;
	}

	public final long[] getWeights()
	{
		final ByteBuffer b = getPayloadBuffer();
		readInt(b);
		readLong(b);
		readString(b);
		// The element size is 12 because each entry costs 4 bytes of id, which is skipped, plus 8
		// bytes of weight.
		final int count = checkedCount(readInt(b), b, 12);
		for (int i=0; i<count; i++) readInt(b);
		final long[] weights = new long[count];
		for (int i=0; i<count; i++) weights[i] = readLong(b);
		return weights;
	}

	public final Properties getProperties()
	{
		final ByteBuffer b = getPayloadBuffer();
		readInt(b);
		readLong(b);
		readString(b);
		final int count = readInt(b);
		for (int i=0; i<count; i++) readInt(b);
		for (int i=0; i<count; i++) readLong(b);
		final int size = readInt(b);
		final Properties properties = new Properties();
		for (int i=0; i<size; i++)
		{
			final String key = readString(b);
			final String value = readString(b);
			properties.setProperty(key, value);
		}

		return properties;
	}

}
