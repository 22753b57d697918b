/*
 * Encodes a name, a version and a set of peer name/address pairs. The constructor writes the
 * layout that the static computeSize measured. A message keeps its bytes until getPeers calls
 * decode, which parses them once and caches only the peer set.
 */
package se.zalvivex.booster.impl.msgs;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;
import se.zalvivex.booster.types.PeerInfo;

public final class PeerSetMsg extends NodeMsg
{
	/**
	 * Set only after decode finishes parsing. If reading throws, it stays false and the next
	 * getPeers parses again.
	 */
	private boolean loaded = false;
	/**
	 * Null until decode succeeds; getPeers always calls decode first.
	 */
	private Set<PeerInfo> peers;


	/*------------------------------------------------------------------------------------------------------------------
	 * Creation
	 *----------------------------------------------------------------------------------------------------------------*/

	public PeerSetMsg(String name, int version, Set<PeerInfo> peers)
	{
		// Layout: name, version, peer count, then name/address string pairs.
		super((short) 2018, computeSize(name, version, peers));

		final ByteBuffer b = getPayloadBuffer();
		writeString(name,b);
		writeInt(version,b);
		writeInt(peers.size(), b);
		for (PeerInfo peer : peers)
		{
			writeString(peer._name, b);
			writeString(peer._address, b);
		}

	}

	public PeerSetMsg(byte[] payload, Connection connection)
	{
		super(payload, connection);
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Helpers
	 *----------------------------------------------------------------------------------------------------------------*/

	private static int computeSize(String name, int version, Set<PeerInfo> peers)
	{
		int size = 0;
		size += sizeOf(name);
		size += sizeOf(version);
		// With an empty peer set, only this count follows name and version, and decode yields an
		// empty set.
		size += sizeOf(peers.size());
		for (PeerInfo peer : peers)
		{
			size += sizeOf(peer._name);
			size += sizeOf(peer._address);
		}

		return size;
	}

	/**
	 * Runs only once. Name and version are skipped because only the peers are exposed, and
	 * duplicate peers collapse in the read-only set.
	 */
	private void decode()
	{
		if (loaded == false)
		{
			final ByteBuffer b = getPayloadBuffer();

			// skip name and version
			readString(b);
			readInt(b);
			final Set<PeerInfo> peers = new HashSet<>();
			final int peerCount = readInt(b);
			for (int i =0;i<peerCount;i++)
			{
				final String peerName = readString(b);
				final String peerAddress = readString(b);
				peers.add(new PeerInfo(peerName, peerAddress));
			}
			this.peers = Collections.unmodifiableSet(peers);

			loaded = true;
		}
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Accessing
	 *----------------------------------------------------------------------------------------------------------------*/

	public final Set<PeerInfo> getPeers()
	{
		// Decoding here rather than in the constructor means a locally built message also reads
		// its peers back from the buffer.
		decode();
		return peers;
	}

}
