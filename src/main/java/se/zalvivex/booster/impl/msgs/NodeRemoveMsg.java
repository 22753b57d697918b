/*
 * Carries one endpoint node's info as a node message. The first constructor measures the node with
 * computeSize and writes it into the payload, the second keeps bytes received on a connection, and
 * getNode decodes them back into an EndpointInfoImpl.
 */
package se.zalvivex.booster.impl.msgs;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.EndpointInfoImpl;
import se.zalvivex.booster.impl.Connection;

public final class NodeRemoveMsg extends NodeMsg
{

	/*------------------------------------------------------------------------------------------------------------------
	 * Creation
	 *----------------------------------------------------------------------------------------------------------------*/

	public NodeRemoveMsg(EndpointInfoImpl node)
	{
		// Same single-node-info layout as NodeAddMsg, under code 2015.
		super((short) 2015, computeSize(node));
		// The write has to fill exactly the byte count that computeSize returned for the same
		// node.
		writeNodeInfo(node, getPayloadBuffer());
	}

	/**
	 * Stores the received payload; no decoding happens until getNode runs.
	 */
	public NodeRemoveMsg(byte[] payload, Connection connection)
	{
		super(payload, connection);
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Helpers
	 *----------------------------------------------------------------------------------------------------------------*/

	private static int computeSize(EndpointInfoImpl node)
	{
		// Static because it runs as an argument to super, before the object is built.
		return sizeOfNodeInfo(node);
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Accessing
	 *----------------------------------------------------------------------------------------------------------------*/

	public final EndpointInfoImpl getNode()
	{
		// Builds a new EndpointInfoImpl on every call; nothing is cached.
		return readNodeInfo(getPayloadBuffer());
	}

}
