/*
 * Carries one endpoint node's info as a node message. The sending constructor passes the size from
 * computeSize to the superclass and then encodes the node into the payload, the receiving
 * constructor keeps the raw bytes, and getNode decodes them on demand.
 */
package se.zalvivex.booster.impl.msgs;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.EndpointInfoImpl;
import se.zalvivex.booster.impl.Connection;

public final class NodeUpdateMsg extends NodeMsg
{

	/*------------------------------------------------------------------------------------------------------------------
	 * Creation
	 *----------------------------------------------------------------------------------------------------------------*/

	public NodeUpdateMsg(EndpointInfoImpl node)
	{
		// The payload is exactly one node info, so its size is sizeOfNodeInfo and nothing more.
		super((short) 2004, computeSize(node));
		// Writes the node into the payload, which must use exactly the sizeOfNodeInfo bytes
		// counted for it.
		writeNodeInfo(node, getPayloadBuffer());
	}

	/**
	 * Wraps bytes received on a connection, leaving them undecoded until getNode is called.
	 */
	public NodeUpdateMsg(byte[] payload, Connection connection)
	{
		super(payload, connection);
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Helpers
	 *----------------------------------------------------------------------------------------------------------------*/

	private static int computeSize(EndpointInfoImpl node)
	{
		// Static because it is evaluated before the superclass constructor runs; the total is just
		// the one node info's size.
		int size = 0;
		size += sizeOfNodeInfo(node);

		return size;
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Accessing
	 *----------------------------------------------------------------------------------------------------------------*/

	public final EndpointInfoImpl getNode()
	{
		// Builds a new EndpointInfoImpl from the payload on each call.
		return readNodeInfo(getPayloadBuffer());
	}

}
