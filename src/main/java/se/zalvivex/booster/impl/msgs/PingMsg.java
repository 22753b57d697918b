/*
 * A ping message with code 2011 and an empty payload. The no-argument constructor builds one to
 * send, and the other wraps received bytes.
 */
package se.zalvivex.booster.impl.msgs;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;

/**
 * <code>PingMsg</code> is a ping message without payload.
 */
public final class PingMsg extends NodeMsg
{
	/*------------------------------------------------------------------------------------------------------------------
	 * Creation
	 *----------------------------------------------------------------------------------------------------------------*/

	public PingMsg() { super((short) 2011, 0); }
	/**
	 * Nothing is read from the payload, so any bytes it holds are ignored.
	 */
	public PingMsg(byte[] payload, Connection connection) { super(payload, connection); }

	/*------------------------------------------------------------------------------------------------------------------
	 * Object Methods
	 *----------------------------------------------------------------------------------------------------------------*/

	@Override
	public final String toString() { return "PingMsg{}"; }

}
