/*
 * Carries a collection of node infos together with a string-keyed Properties block. The
 * constructor first sizes the payload with the static computeSize, then writes counts and entries
 * in the same order. getNodes and getProperties decode from the payload buffer on each call, and
 * getProperties must walk past every node info to reach the properties.
 */
package se.zalvivex.booster.impl.msgs;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.EndpointInfoImpl;
import se.zalvivex.booster.impl.Connection;

public final class NodesWithPropsMsg extends NodeMsg
{

	/*------------------------------------------------------------------------------------------------------------------
	 * Creation
	 *----------------------------------------------------------------------------------------------------------------*/

	public NodesWithPropsMsg(Collection<EndpointInfoImpl> nodes, Properties properties)
	{
		// Layout: node count, node infos, property count, then key/value string pairs.
		super((short) 2010, computeSize(nodes, properties));

		final ByteBuffer b = getPayloadBuffer();
		writeInt(nodes.size(), b);
		for (EndpointInfoImpl node : nodes) writeNodeInfo(node, b);
		// ByteBuffer.putInt writes 4 bytes, which is the literal 4 that computeSize adds for this
		// count.
		b.putInt(properties.size());
		for (Object keyObject : properties.keySet())
		{
			// A key that is not a String throws ClassCastException. computeSize performs the same
			// cast first, so construction fails before any byte is written.
			final String key = (String) keyObject;
			final String value = properties.getProperty(key);
			writeString(key, b);
			writeString(value, b);
		}

	}

	public NodesWithPropsMsg(byte[] payload, Connection connection)
	{
		super(payload, connection);
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Helpers
	 *----------------------------------------------------------------------------------------------------------------*/

	private static int computeSize(Collection<EndpointInfoImpl> nodes, Properties properties)
	{
		int size = 0;
		// A null collection throws NullPointerException here, before the superclass constructor
		// runs.
		size += sizeOf(nodes.size());
		for (EndpointInfoImpl node : nodes) size += sizeOfNodeInfo(node);
		size += 4;
		// Walks the same Properties as the constructor, which are not changed in between, so this
		// loop counts the same keys that are later written.
		for (Object keyObject : properties.keySet())
		{
			final String key = (String) keyObject;
			final String value = properties.getProperty(key);
			size += sizeOf(key);
			size += sizeOf(value);
		}
		return size;
	}


	/*------------------------------------------------------------------------------------------------------------------
	 * Accessing
	 *----------------------------------------------------------------------------------------------------------------*/

	public final Set<EndpointInfoImpl> getNodes()
	{
		// Decodes again on each call and returns a read-only set; duplicate node infos collapse
		// into one entry.
		final ByteBuffer b = getPayloadBuffer();

		final Set<EndpointInfoImpl> nodes = new HashSet<>();
		final int nodeCount = readInt(b);
		for (int i= 0; i< nodeCount; i++) nodes.add(readNodeInfo(b));
		return Collections.unmodifiableSet(nodes);
	}

	public final Properties getProperties()
	{
		final ByteBuffer b = getPayloadBuffer();
		// Node infos vary in size, so every one must be parsed to reach the property block that
		// follows them.
		final Set<EndpointInfoImpl> nodes = new HashSet<>();
		final int nodeCount = readInt(b);
		for (int i= 0; i< nodeCount; i++) nodes.add(readNodeInfo(b));
		// Property count; a stored 0 yields an empty Properties.
		final int size = readInt(b);
		final Properties properties = new Properties();
		for (int i=0; i<size; i++)
		{
			final String key = readString(b);
			final String value = readString(b);
			// If a key is repeated in the payload, only its last value is kept.
			properties.setProperty(key, value);
		}
		// A new Properties is built on each call, so changes made to it do not reach the message.
		return properties;
	}

}
