/*
 * Carries one endpoint node's info as a node message. The first constructor sizes the payload with
 * computeSize and encodes the node into it, the second wraps bytes received on a connection, and
 * getNode turns the payload back into an EndpointInfoImpl.
 */
package se.zalvivex.booster.impl.msgs;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.EndpointInfoImpl;
import se.zalvivex.booster.impl.Connection;

public final class NodeAddMsg extends NodeMsg
{

	/*------------------------------------------------------------------------------------------------------------------
	 * Creation
	 *----------------------------------------------------------------------------------------------------------------*/

	public NodeAddMsg(EndpointInfoImpl node)
	{
		// The payload is exactly one node info. Code 2005 separates it from update (2004) and
		// remove (2015).
		super((short) 2005, computeSize(node));
		// Fills the payload whose size came from computeSize, so the bytes written must match what
		// sizeOfNodeInfo counted for this node.
		writeNodeInfo(node, getPayloadBuffer());
	}

	/**
	 * Keeps the received bytes as they are; they are parsed only when getNode is called.
	 */
	public NodeAddMsg(byte[] payload, Connection connection)
	{
		super(payload, connection);
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Helpers
	 *----------------------------------------------------------------------------------------------------------------*/

	private static int computeSize(EndpointInfoImpl node)
	{
		// Must be static because it is evaluated as an argument to super, before the instance
		// exists.
		return sizeOfNodeInfo(node);
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Accessing
	 *----------------------------------------------------------------------------------------------------------------*/

	public final EndpointInfoImpl getNode()
	{
		// Builds a new EndpointInfoImpl on every call.
		return readNodeInfo(getPayloadBuffer());
	}

}
