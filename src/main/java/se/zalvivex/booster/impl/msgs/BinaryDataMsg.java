/*
 * Carries an int kind, a string key, a metadata string and a raw byte block under message code
 * 2013, written in that order. Getters keep no cache: each one walks the payload from the start
 * and skips the fields ahead of the one it returns.
 */
package se.zalvivex.booster.impl.msgs;

import java.nio.ByteBuffer;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;

public final class BinaryDataMsg extends NodeMsg
{

	/*------------------------------------------------------------------------------------------------------------------
	 * Creation
	 *----------------------------------------------------------------------------------------------------------------*/

	public BinaryDataMsg(int kind, String key, String metadata, byte[] payload)
	{
		// computeSize sums the same four fields with sizeOf, so the buffer fits the writes below
		// exactly.
		super((short) 2013, computeSize(kind, key, metadata, payload));

		final ByteBuffer b = getPayloadBuffer();

		writeInt(kind, b);
		writeString(key, b);
		writeString(metadata, b);
		writeBuf(payload, b);
	}

	public BinaryDataMsg(byte[] payload, Connection connection)
	{
		super(payload, connection);
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Helpers
	 *----------------------------------------------------------------------------------------------------------------*/

	private static int computeSize(int kind, String key, String metadata, byte[] payload)
	{
		int size = 0;
		size += sizeOf(kind);
		size += sizeOf(key);
		size += sizeOf(metadata);
		size += sizeOf(payload);

		return size;
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Accessing
	 *----------------------------------------------------------------------------------------------------------------*/

	public final int getKind()
	{
		final ByteBuffer b = getPayloadBuffer();

		return readInt(b);
	}

	public final String getKey()
	{
		final ByteBuffer b = getPayloadBuffer();

		readInt(b);
		return readString(b);
	}

	/**
	 * Returns the second string, the one the constructor takes as metadata.
	 */
	public final String getValue()
	{
		final ByteBuffer b = getPayloadBuffer();

		readInt(b);
		readString(b);
		return readString(b);
	}

	/**
	 * Reaching the byte block means reading past kind, key and metadata on every call, so repeated
	 * calls repeat that work.
	 */
	public final byte[] getPayload()
	{
		final ByteBuffer b = getPayloadBuffer();

		readInt(b);
		readString(b);
		readString(b);
		return readBuf(b);
	}

}
