/*
 * Builds and reads a message with code 1002 that registers a node address. The first constructor
 * encodes a fixed version string, host, port, guid, registerer name and capability names into a
 * payload sized in advance by computeSize. The second constructor wraps received bytes. The
 * getters decode that payload once into a Decoded holder and answer later calls from it.
 */
package se.zalvivex.booster.impl.msgs;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.Connection;
import se.zalvivex.booster.types.VNodeAddress;

public class AddressRegisterMsg extends NodeMsg
{
	/**
	 * Stays null until the first getter runs decode, and is then reused by every getter.
	 */
	private Decoded decoded;

	private final class Decoded
	{
		String version;
		VNodeAddress address;
		String name;
		String guid;
		Set<String> capabilities;
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Creation
	 *----------------------------------------------------------------------------------------------------------------*/

	public AddressRegisterMsg(VNodeAddress address, String guid, String registerer, Set<String> capabilities)
	{
		// The size must count exactly the fields written below, in the same order, so computeSize
		// mirrors the writes one for one.
		super((short) 1002, computeSize("20", address, guid, registerer, capabilities));

		final ByteBuffer b = getPayloadBuffer();
		writeString("20", b);
		writeString(address.getHost(), b);
		writeInt(address.getPort(), b);
		writeString(guid, b);
		writeString(registerer, b);
		// The count goes before the names so that decode knows how many strings to read.
		writeInt(capabilities.size(), b);
		for (String cap : capabilities)
		{
			writeString(cap, b);
		}
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Helpers
	 *----------------------------------------------------------------------------------------------------------------*/

	private static int computeSize(String version, VNodeAddress address, String guid, String registerer, Set<String> capabilities)
	{
		int size = 0;
		size += sizeOf(version);
		size += sizeOf(address.getHost());
		size += sizeOf(address.getPort());
		size += sizeOf(guid);
		size += sizeOf(registerer);
		size += sizeOf(capabilities.size());
		for (String cap : capabilities)
		{
			size += sizeOf(cap);
		}

		return size;
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Creation
	 *----------------------------------------------------------------------------------------------------------------*/

	public AddressRegisterMsg(byte[] payload, Connection connection)
	{
		super(payload, connection);
		// This is checked only when assertions are enabled; otherwise a wrong code passes
		// unnoticed here.
		assert getMessageCode() == 1002;
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Accessing
	 *----------------------------------------------------------------------------------------------------------------*/

	public final String getVersion()
	{
		decode();
		return decoded.version;
	}

	public final VNodeAddress getAddress()
	{
		decode();
		return decoded.address;
	}

	public final String getName()
	{
		decode();
		return decoded.name;
	}

	public final String getGuid()
	{
		decode();
		return decoded.guid;
	}

	public final Set<String> getCapabilities()
	{
		decode();
		return decoded.capabilities;
	}

	/*------------------------------------------------------------------------------------------------------------------
	 * Helpers
	 *----------------------------------------------------------------------------------------------------------------*/

	private void decode()
	{
		if (decoded == null)
		{
			final ByteBuffer b = getPayloadBuffer();
			Decoded d = new Decoded();
			d.version = readString(b);
			d.address = VNodeAddress.createVNodeAddress(readString(b), readInt(b));
			d.name = readString(b);
			d.guid = readString(b);
			// If no bytes are left after the guid, the capability section is treated as absent and
			// the shared basicCapabilities set is used instead.
			if (b.remaining() != 0)
			{
				final int count = readInt(b);
				// The initial capacity is clamped to the bytes left, so a corrupt count cannot
				// pre-allocate a huge set. A negative count gives capacity 0 and the loop adds
				// nothing, so count -5 yields an empty set.
				d.capabilities = new HashSet<>(Math.max(0, Math.min(count, b.remaining())));
				for (int i = 0; i < count; i++) d.capabilities.add(readString(b));
			}
			else d.capabilities = Capabilities.basicCapabilities;
			decoded = d;
		}
	}


}
