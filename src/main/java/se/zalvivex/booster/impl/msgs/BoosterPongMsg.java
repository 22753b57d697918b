/*
 * Builds and reads message code 2014, whose payload is a 4-byte hop count, an 8-byte time and a
 * peer datacenter string. The getters skip the leading fields on each call instead of caching
 * them.
 */
package se.zalvivex.booster.impl.msgs;

import java.nio.ByteBuffer;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;

public final class BoosterPongMsg extends NodeMsg
{

	/*------------------------------------------------------------------------------------------------------------------
	 * Creation
	 *----------------------------------------------------------------------------------------------------------------*/

	public BoosterPongMsg(int hops, String peerDatacenter, long time)
	{
		// The hop count is written with putInt directly, matching the fixed 4 bytes that
		// computeSize reserves for it ahead of the 8 for the time.
		super((short) 2014, computeSize(peerDatacenter));

		final ByteBuffer b = getPayloadBuffer();
		b.putInt(hops);
		writeLong(time, b);
		writeString(peerDatacenter, b);
	}

	public BoosterPongMsg(byte[] payload, Connection connection)
	{
		super(payload, connection);
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Helpers
	 *----------------------------------------------------------------------------------------------------------------*/

	private static int computeSize(String peerDatacenter)
	{
		int size = 0;
		size += 4;
		size += 8;
		size += sizeOf(peerDatacenter);

		return size;
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Accessing
	 *----------------------------------------------------------------------------------------------------------------*/

	public final long getTimestamp()
	{
		final ByteBuffer b = getPayloadBuffer();

		// The hop count has no getter of its own and is only skipped here.
		readInt(b);
		return readLong(b);
	}

	/**
	 * Returns the peer datacenter string, read after skipping the hop count and the time.
	 */
	public final String getMessage()
	{
		final ByteBuffer b = getPayloadBuffer();

		readInt(b);
		readLong(b);
		return readString(b);
	}

	@Override public final String toString() { return "BoosterPongMsg{}"; }
}
