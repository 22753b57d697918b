/*
 * Builds an outgoing message with code 2009 and no payload bytes; it has no constructor for
 * received bytes.
 */
package se.zalvivex.booster.impl.msgs;

import se.zalvivex.booster.NodeMsg;

/**
 * <code>EmptyMsg</code> is a message without payload.
 */
public final class EmptyMsg extends NodeMsg
{

	/*------------------------------------------------------------------------------------------------------------------
	 * Creation
	 *----------------------------------------------------------------------------------------------------------------*/

	public EmptyMsg()
	{
		super((short) 2009, computeSize());
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Helpers
	 *----------------------------------------------------------------------------------------------------------------*/

	private static int computeSize()
	{
		// The size is zero because the constructor writes nothing. Any field added later needs its
		// size added here and a matching write in the constructor.
		final int size = 0;

		return size;
	}
}
