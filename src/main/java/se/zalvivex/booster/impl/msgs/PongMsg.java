/*
 * An outgoing pong with message code 2012 and an empty payload.
 */
package se.zalvivex.booster.impl.msgs;

import se.zalvivex.booster.NodeMsg;

public final class PongMsg extends NodeMsg
{

	public PongMsg() { super((short) 2012, 0); }

	@Override
	public final String toString() { return "PongMsg{}"; }

}
