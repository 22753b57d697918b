/*
 * Sends an int array as message code 2007, laid out as a 4-byte count followed by the values. On
 * the receiving side, decode parses the payload on the first getValues call and keeps the
 * resulting array.
 */
package se.zalvivex.booster.impl.msgs;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;

/**
 * <code>IntArrayMsg</code> carries an array of <code>int</code> values.
 */
public final class IntArrayMsg extends NodeMsg
{
	/**
	 * Set once decode has filled values, so the payload is parsed only on the first call.
	 */
	private boolean loaded = false;
	private int[] values;

	/*------------------------------------------------------------------------------------------------------------------
	 * Creation
	 *----------------------------------------------------------------------------------------------------------------*/

	public IntArrayMsg(final int[] values)
	{
		super((short) 2007, computeSize(values));

		final ByteBuffer b = getPayloadBuffer();

		b.putInt(values.length);

		for(int i : values) writeInt(i,b);
	}

	public IntArrayMsg(byte[] payload, Connection connection)
	{
		super(payload, connection);
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Helpers
	 *----------------------------------------------------------------------------------------------------------------*/

	private static int computeSize(int[] values)
	{
		int size = 0;
		size += 4;
		size += values.length * 4;
		return size;
	}

	private void decode()
	{
		if (loaded == false)
		{
			final ByteBuffer b = getPayloadBuffer();

			final int count = b.getInt();
			// A negative count, or one larger than the remaining bytes allow, throws
			// BufferUnderflowException before anything is allocated. For example, 12 bytes left
			// permit at most 3 values.
			if (count < 0 || count > b.remaining() / 4) throw new BufferUnderflowException();
			values = new int[count];

			for (int i = 0; i < count; i++) values[i] = readInt(b);

			loaded = true;
		}
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Accessing
	 *----------------------------------------------------------------------------------------------------------------*/

	public final int[] getValues()
	{
		// Returns the cached array itself, so changes a caller makes to it show up in later calls.
		decode();
		return values;
	}

}
