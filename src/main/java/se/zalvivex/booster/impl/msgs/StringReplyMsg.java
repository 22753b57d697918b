/*
 * Uses the same layout as StringMsg, one string sized by sizeOf and written with writeString, but
 * under code 2002 instead of 2001.
 */
package se.zalvivex.booster.impl.msgs;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;

/**
 * <code>StringReplyMsg</code> sends a <code>String</code>.
 */
public final class StringReplyMsg extends NodeMsg
{
	/*------------------------------------------------------------------------------------------------------------------
	 * Creation
	 *----------------------------------------------------------------------------------------------------------------*/

	public StringReplyMsg(String text)
	{
		// The whole payload is the string, so sizeOf(text) is its exact size.
		super((short) 2002, sizeOf(text));

		writeString(text, getPayloadBuffer());
	}

	public StringReplyMsg(byte[] payload, Connection connection)
	{
		super(payload, connection);
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Accessing
	 *----------------------------------------------------------------------------------------------------------------*/

	public final String getText()
	{
		// Each call decodes the string from the payload again.
		return readString(getPayloadBuffer());
	}

}
