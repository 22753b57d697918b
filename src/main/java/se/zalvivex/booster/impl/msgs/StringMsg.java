/*
 * Carries one string as message code 2001, sized exactly by sizeOf and written with writeString.
 * getText decodes it again on each call.
 */
package se.zalvivex.booster.impl.msgs;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;

/**
 * <code>StringMsg</code> sends a <code>String</code>.
 */
public final class StringMsg extends NodeMsg
{
	/*------------------------------------------------------------------------------------------------------------------
	 * Creation
	 *----------------------------------------------------------------------------------------------------------------*/

	public StringMsg(String text)
	{
		// The payload holds only the string, so its whole size is sizeOf(text).
		super((short) 2001, sizeOf(text));

		writeString(text, getPayloadBuffer());
	}

	public StringMsg(byte[] payload, Connection connection)
	{
		super(payload, connection);
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Accessing
	 *----------------------------------------------------------------------------------------------------------------*/

	public final String getText()
	{
		// Reads from the start of the payload every time; no value is cached.
		return readString(getPayloadBuffer());
	}

}
