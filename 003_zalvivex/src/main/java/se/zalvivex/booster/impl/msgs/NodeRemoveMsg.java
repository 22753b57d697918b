package se.zalvivex.booster.impl.msgs;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.RegisteredEndpoint;
import se.zalvivex.booster.impl.Connection;

public final class NodeRemoveMsg extends NodeMsg
{

	/*------------------------------------------------------------------------------------------------------------------
	 * Creation
	 *----------------------------------------------------------------------------------------------------------------*/

	public NodeRemoveMsg(RegisteredEndpoint node)
	{
		// Same single-node-info layout as NodeAddMsg, under code 2015.
		super((short) 2015, computeSize(node));
		writeNodeInfo(node, getPayloadBuffer());
	}

	public NodeRemoveMsg(byte[] payload, Connection connection)
	{
		super(payload, connection);
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Helpers
	 *----------------------------------------------------------------------------------------------------------------*/

	private static int computeSize(RegisteredEndpoint node)
	{
		return sizeOfNodeInfo(node);
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Accessing
	 *----------------------------------------------------------------------------------------------------------------*/

	public final RegisteredEndpoint getNode()
	{
		// Builds a new RegisteredEndpoint on every call; nothing is cached.
		return readNodeInfo(getPayloadBuffer());
	}

}
