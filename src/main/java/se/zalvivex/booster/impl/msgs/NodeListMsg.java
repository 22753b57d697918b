/*
 * Carries a collection of endpoint infos as message code 2017: a 4-byte count followed by each
 * node, encoded by writeNodeInfo and sized by sizeOfNodeInfo. getNodes decodes afresh on every
 * call and returns a new list each time.
 */
package se.zalvivex.booster.impl.msgs;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.EndpointInfoImpl;
import se.zalvivex.booster.impl.Connection;

public final class NodeListMsg extends NodeMsg
{
	/*------------------------------------------------------------------------------------------------------------------
	 * Creation
	 *----------------------------------------------------------------------------------------------------------------*/

	public NodeListMsg(Collection<EndpointInfoImpl> nodes)
	{
		super((short) 2017, computeSize(nodes));

		final ByteBuffer b = getPayloadBuffer();

		// The count comes from nodes.size() and the loop writes one entry per element, so both
		// must see the same collection contents.
		writeInt(nodes.size(), b);
		for (EndpointInfoImpl node : nodes) writeNodeInfo(node, b);
	}

	public NodeListMsg(byte[] payload, Connection connection)
	{
		super(payload, connection);
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Helpers
	 *----------------------------------------------------------------------------------------------------------------*/

	private static int computeSize(Collection<EndpointInfoImpl> nodes)
	{
		int size = 0;
		size += 4;
		for (EndpointInfoImpl node : nodes) size += sizeOfNodeInfo(node);

		return size;
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Accessing
	 *----------------------------------------------------------------------------------------------------------------*/

	public final Collection<EndpointInfoImpl> getNodes()
	{
		final ByteBuffer b = getPayloadBuffer();

		final int count = readInt(b);
		// The capacity is clamped to the bytes left, so a corrupt count cannot pre-allocate a huge
		// list. A negative count such as -1 gives capacity 0 and an empty result.
		final List<EndpointInfoImpl> list = new ArrayList<>(Math.max(0, Math.min(count, b.remaining())));
		for(int i = 0; i < count; i++) list.add(readNodeInfo(b));

		return list;
	}


}
