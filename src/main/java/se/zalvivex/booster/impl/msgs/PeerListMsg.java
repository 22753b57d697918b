/*
 * Builds and reads message code 2008, laid out as a name, an int version, a counted set of node
 * infos, a counted set of peers (each a name and an address string), and a counted string property
 * table. The constructor writes these in that order into a buffer sized by computeSize. decode
 * parses all the fields together on the first getter call and caches them. The node and peer sets
 * are handed out unmodifiable, while the Properties object is handed out as it is.
 */
package se.zalvivex.booster.impl.msgs;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.EndpointInfoImpl;
import se.zalvivex.booster.impl.Connection;
import se.zalvivex.booster.types.PeerInfo;

public final class PeerListMsg extends NodeMsg
{
	/**
	 * Guards decode so the payload is parsed only once; every getter calls decode first.
	 */
	private boolean loaded = false;
	private String name;
	private int version;
	private Set<EndpointInfoImpl> nodes;
	private Set<PeerInfo> peers;
	private Properties properties;


	/*------------------------------------------------------------------------------------------------------------------
	 * Creation
	 *----------------------------------------------------------------------------------------------------------------*/

	public PeerListMsg(String name, int version, Set<EndpointInfoImpl> nodes, Set<PeerInfo> peers, Properties properties)
	{
		super((short) 2008, computeSize(name, version, nodes, peers, properties));

		final ByteBuffer b = getPayloadBuffer();
		writeString(name,b);
		writeInt(version,b);
		writeInt(nodes.size(), b);
		for (EndpointInfoImpl node : nodes) writeNodeInfo(node, b);
		// The peer count and entries follow the nodes, and decode relies on this exact order.
		writeInt(peers.size(), b);
		for (PeerInfo peer : peers)
		{
			writeString(peer._name, b);
			writeString(peer._address, b);
		}
		writeInt(properties.size(), b);
		// Keys are cast to String, so a non-String key throws ClassCastException. computeSize
		// walks the same keys and must stay in step with these writes.
		for (Object keyObject : properties.keySet())
		{
			final String key = (String) keyObject;
			final String value = properties.getProperty(key);
			writeString(key, b);
			writeString(value, b);
		}
	}

	public PeerListMsg(byte[] payload, Connection connection)
	{
		super(payload, connection);
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Helpers
	 *----------------------------------------------------------------------------------------------------------------*/

	private static int computeSize(String name, int version, Set<EndpointInfoImpl> nodes, Set<PeerInfo> peers, Properties properties)
	{
		int size = 0;
		size += sizeOf(name);
		size += sizeOf(version);
		size += sizeOf(nodes.size());
		for (EndpointInfoImpl node : nodes) size += sizeOfNodeInfo(node);
		size += sizeOf(peers.size());
		for (PeerInfo peer : peers)
		{
			size += sizeOf(peer._name);
			size += sizeOf(peer._address);
		}

		size += 4;
		for (Object keyObject : properties.keySet())
		{
			final String key = (String) keyObject;
			final String value = properties.getProperty(key);
			size += sizeOf(key);
			size += sizeOf(value);
		}

		return size;
	}

	private void decode()
	{
		if (loaded == false)
		{
			final ByteBuffer b = getPayloadBuffer();

			name = readString(b);
			version = readInt(b);
			// Decoding into HashSets merges entries that are equal by their equals method, so the
			// sets may hold fewer items than the counts read.
			final Set<EndpointInfoImpl> nodes = new HashSet<>();
			final int nodeCount = readInt(b);
			for (int i = 0; i< nodeCount; i++) nodes.add(readNodeInfo(b));
			// Wrapped as unmodifiable so that callers cannot change the cached set.
			this.nodes = Collections.unmodifiableSet(nodes);
			final Set<PeerInfo> peers = new HashSet<>();
			final int peerCount = readInt(b);
			for (int i=0;i<peerCount;i++)
			{
				final String peerName = readString(b);
				final String peerAddress = readString(b);
				peers.add(new PeerInfo(peerName, peerAddress));
			}
			this.peers = Collections.unmodifiableSet(peers);
			properties = new Properties();
			// The property table is optional: if no bytes are left after the peers, the result is
			// an empty Properties.
			if (b.hasRemaining())
			{
				final int size = readInt(b);
				for (int i=0; i<size; i++)
				{
					final String key = readString(b);
					final String value = readString(b);
					properties.setProperty(key, value);
				}
			}

			loaded = true;
		}
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Accessing
	 *----------------------------------------------------------------------------------------------------------------*/

	public final String getName()
	{
		decode();
		return name;
	}

	public final int getVersion()
	{
		decode();
		return version;
	}

	public final Set<EndpointInfoImpl> getNodes()
	{
		decode();
		return nodes;
	}

	public final Set<PeerInfo> getPeers()
	{
		decode();
		return peers;
	}

	public final Properties getProperties()
	{
		decode();
		// The cached Properties is mutable and shared, so changes a caller makes to it show up in
		// later calls.
		return properties;
	}

}
