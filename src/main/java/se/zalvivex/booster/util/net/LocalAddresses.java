package se.zalvivex.booster.util.net;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import se.zalvivex.booster.util.Result;

/**
 * Managing network adapters
 */
public class LocalAddresses {
	/**
	 * System property naming the address this host is known by, in place of the one found on its
	 * adapters.
	 */
	public static final String LOCAL_ADDRESS_PROPERTY = "se.zalvivex.booster.localAddress";

	/**
	 * The instance is created on the first getInstance() call. Class initialization makes that
	 * creation happen only once.
	 */
	private static class Holder {
		private static final LocalAddresses instance = new LocalAddresses();
	}

	private final Object lock = new Object();
	private InetAddress localHost;
	private boolean hasRoutableAddress;
	private InetAddress[] addresses;
	private InetAddress[] loopbackAddresses;
	private Map<String, InetAddress> addressesByName;
	private List<Adapter> adapters;
	/**
	 * Set when a pattern search matches nothing, so the next lookup reloads the interfaces before
	 * matching.
	 */
	private boolean stale = false;

	/** Construct an object that maintains information about network addresses */
	public LocalAddresses() {
		refresh();
	}

	private void refresh() {
		synchronized (lock) {
			// Load network interfaces
			try {
				// If loading fails, loadInterfaces still assigns the arrays in its finally block,
				// so the code below sees empty arrays, never null ones.
				loadInterfaces();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}

			// Get default local host address
			InetAddress host = null;
			try {
				host = InetAddress.getLocalHost();

				// Exclude local autoconfiguration addresses unless accepted by system property
				final boolean linkLocal = host.isLinkLocalAddress() && !Boolean.getBoolean("se.zalvivex.booster.acceptLinkLocal");
				if (host.isLoopbackAddress() || linkLocal) {
					// Default address is not routable
					hasRoutableAddress = false;

					// Favour IPv4 address. Keep the default address if no adapter address found
					host = selectAddress(host);
				} else {
					// Default address is routable
					hasRoutableAddress = true;
				}
			} catch (final UnknownHostException e) {
				// Use first adapter address, else first loop back address
				if (addresses.length > 0) {
					// If both lists are empty, localHost becomes null and getLocalHost() throws.
					host = addresses[0];
				} else if (loopbackAddresses.length > 0) {
					host = loopbackAddresses[0];
				}
			}
			localHost = host;

			stale = false;
		}
	}

	private InetAddress selectAddress(InetAddress def) {
		synchronized (lock) {
			return pickPreferred(Arrays.asList(addresses), def);
		}
	}

	private static InetAddress pickPreferred(Iterable<InetAddress> addresses, InetAddress def) {
		for (final InetAddress address : addresses) {
			if (address instanceof Inet4Address) {
				return address; // Return first IPv4 address, if any
			}
		}

		for (final InetAddress address : addresses) {
			return address; // return first address of any type
		}

		return def;
	}

	/**
	 * A configured local address (a setting, e.g. the loopback address for a run on one machine)
	 * takes the place of the one found on the adapters.
	 *
	 * @return the address named by LOCAL_ADDRESS_PROPERTY, or null when it is not set
	 */
	public static InetAddress getConfiguredAddress() throws UnknownHostException {
		final String configured = System.getProperty(LOCAL_ADDRESS_PROPERTY);
		return configured == null ? null : InetAddress.getByName(configured);
	}

	/**
	 * Return preferred address of the node.
	 *
	 * @return preferred host address of this node
	 * @throws UnknownHostException Exception if local host cannot be described
	 */
	public static InetAddress getLocalHost() throws UnknownHostException {
		final InetAddress configured = getConfiguredAddress();
		if (configured != null) {
			return configured;
		}
		final InetAddress preferred = getInstance().localHost;
		if (preferred == null) {
			throw new UnknownHostException("Cannot get localhost");
		}

		return preferred;
	}

	/**
	 * Get the loop back address associated with the localhost
	 *
	 * @return Loop back address
	 */
	public static InetAddress getLoopbackAddress() {
		final InetAddress[] loopbacks = getInstance().loopbackAddresses;
		if (loopbacks.length != 0) {
			return loopbacks[0];
		} else { // No loop back adapter found, fall back to 127.0.0.1
			try {
				return InetAddress.getByAddress("localhost", new byte[] { 127, 0, 0, 1 });
			} catch (final UnknownHostException e) {
				throw new RuntimeException("Invalid localhost address");
			}
		}
	}

	static LocalAddresses getInstance() {
		return (Holder.instance);
	}

	/**
	 * Get network adapter with a given device name, if any.
	 *
	 * <p>The following matches are tried, in this order
	 *
	 * <ol>
	 * <li> If the name is "localhost" or "::1", the single IPv4 or IPv6 adapter address respectively </li>
	 * <li> If the name is "All", we expect the only adapter (or the only IPv4 adapter) to exist </li>
	 * <li> Full device name (eg 'eth1'), full friendly adapter name or host address </li>
	 * <li> Case-insensitive search for 'name' in host address, device name or friendly name </li>
	 * </ol>
	 *
	 * @param name the adapter to look for (see above)
	 * @return Adapter, if any
	 * @throws SocketException Exception if network adapters cannot be read
	 */
	public static Result<InetAddress> findAdapter(String name) throws SocketException {
		return getInstance().lookupAdapter(name);
	}

	private Result<InetAddress> lookupAdapter(String name) throws SocketException {
		synchronized (lock) {
			if (stale) {
				// refresh() synchronizes on the same monitor. Java monitors are reentrant, so this
				// does not block.
				refresh();
			}

			if (name == null) {
				return Result.failure("Network adapter reference cannot be null");
			} else if (name.equalsIgnoreCase("localhost")) {
				return localhostV4();
			} else if (name.equalsIgnoreCase("::1")) {
				return localhostV6();
			} else if (name.equalsIgnoreCase("All")) {
				// A single address of any family is accepted. Otherwise exactly one IPv4 address
				// must exist.
				if (addresses.length == 1) {
					return Result.success(addresses[0]);
				}

				InetAddress result = null;
				for (final InetAddress address : addresses) {
					if (address instanceof Inet4Address) {
						if (result != null) {
							return Result.failure("'" + name + "' does not uniquely identify a network adapter");
						}

						result = address;
					}
				}

				if (result != null) {
					return Result.success(result);
				} else {
					return Result.failure("'localhost' does not uniquely identify a network adapter");
				}
			} else {
				// Check for exact name match
				final InetAddress byName = lookupByName(name);
				if (byName != null) {
					return Result.success(byName);
				}

				// Search string
				return searchByPattern(name);
			}
		}
	}

	private Result<InetAddress> localhostV4() {
		if (addresses.length == 1 && addresses[0] instanceof Inet4Address) {
			return Result.success(addresses[0]);
		}

		// When several addresses exist, a routable default of the right family wins over the
		// uniqueness scan.
		if (hasRoutableAddress && localHost instanceof Inet4Address) {
			return Result.success(localHost);
		}

		InetAddress result = null;
		for (final InetAddress address : addresses) {
			if (address instanceof Inet4Address) {
				if (result != null) {
					return Result.failure("'localhost' does not uniquely identify a network adapter");
				}

				result = address;
			}
		}

		if (result != null) {
			return Result.success(result);
		} else {
			return Result.failure("'localhost' does not identify any network adapter");
		}
	}

	private Result<InetAddress> localhostV6() {
		if (addresses.length == 1 && addresses[0] instanceof Inet6Address) {
			return Result.success(addresses[0]);
		}

		if (hasRoutableAddress && localHost instanceof Inet6Address) {
			return Result.success(localHost);
		}

		InetAddress result = null;
		for (final InetAddress address : addresses) {
			if (address instanceof Inet6Address) {
				if (result != null) {
					return Result.failure("'::1' does not uniquely identify a network adapter");
				}

				result = address;
			}
		}

		if (result != null) {
			return Result.success(result);
		} else {
			return Result.failure("'::1' does not identify any network adapter");
		}
	}

	private InetAddress lookupByName(String name) throws SocketException {
		synchronized (lock) {
			return addressesByName.get(name);
		}
	}

	private Result<InetAddress> searchByPattern(String name) throws SocketException {
		synchronized (lock) {
			// The name is used as a regular expression, so metacharacters in it take effect.
			// Matching is against every key, for example "eth" matches "eth0".
			final Pattern pattern = Pattern.compile(".*" + name + ".*", Pattern.CASE_INSENSITIVE);
			final List<InetAddress> matches = new ArrayList<>();
			for (final Map.Entry<String, InetAddress> entry : addressesByName.entrySet()) {
				if (pattern.matcher(entry.getKey()).matches()) {
					matches.add(entry.getValue());
				}
			}

			if (matches.size() == 1) {
				return Result.success(matches.get(0));
			} else if (matches.size() > 1) {
				return Result.failure("Network adapter specification '%s' matched more than one adapter", name);
			} else {
				// A search with no match may mean the adapters changed, so the list is reloaded on
				// the next lookup.
				stale = true;
				return Result.failure("Network adapter specification '%s' did not match any adapter", name);
			}
		}
	}

	private void loadInterfaces() throws UnknownHostException {
		synchronized (lock) {
			final List<Adapter> adapters = new ArrayList<>();
			final Map<String, InetAddress> addressesByName = new HashMap<>();
			final List<InetAddress> addresses = new ArrayList<>();
			final List<InetAddress> loopbackAddresses = new ArrayList<>();
			try {
				// Iterate over network interfaces
				final Enumeration<NetworkInterface> enumIfs = NetworkInterface.getNetworkInterfaces();
				while (enumIfs.hasMoreElements()) {
					final NetworkInterface iface = enumIfs.nextElement();
					final Enumeration<InetAddress> iaddresses = iface.getInetAddresses();
					while (iaddresses.hasMoreElements()) {
						final InetAddress address = iaddresses.nextElement();

						// Accept address?
						final boolean accepted = !(address.isLinkLocalAddress() && !Boolean.getBoolean("se.zalvivex.booster.acceptLinkLocal"));
						// Link-local addresses are filtered before the loopback check, so a
						// link-local loopback address is dropped, not listed.
						if (!accepted) {
							continue;
						}

						// Add loop back addresses to separate list
						if (address.isLoopbackAddress()) {
							loopbackAddresses.add(address);
							continue;
						}

						// Add address
						addresses.add(address);
						final Adapter adapter = new Adapter(address, iface.getName(), iface.getDisplayName(), address.getHostAddress());
						adapters.add(adapter);
						// Later entries overwrite earlier ones. An interface with several
						// addresses maps its name to the last address seen.
						addressesByName.put(iface.getName(), address);
						addressesByName.put(iface.getDisplayName(), address);
						addressesByName.put(address.getHostAddress(), address);
						// The unscoped key lets "fe80::1" find an address listed as
						// "fe80::1%eth0".
						addressesByName.put(stripScope(address.getHostAddress()), address);
					}
				}
			} catch (final SocketException e) {
				// The finally block still publishes whatever was gathered before the failure.
				throw new UnknownHostException("Could not find any network interfaces");
			} finally {
				// Copy over adapter information
				this.adapters = adapters;
				this.addresses = addresses.toArray(new InetAddress[addresses.size()]);
				this.loopbackAddresses = loopbackAddresses.toArray(new InetAddress[loopbackAddresses.size()]);
				this.addressesByName = addressesByName;
			}
		}
	}

	/**
	 * Return the host address (IP literal) of the given host, without any network scope descriptor.
	 *
	 * <p>The host specification may be a host name or the IP address.
	 *
	 * @param host location specification of the host
	 * @return normalized host address
	 * @throws IllegalArgumentException if the host cannot be resolved
	 */
	public static String hostAddressOf(String host) {
		String hostAddress = null;
		try {
			hostAddress = InetAddress.getByName(host).getHostAddress();

			// Strip off network scope descriptor
			final int index = hostAddress.indexOf('%');
			if (index == -1) {
				return hostAddress;
			} else {
				return hostAddress.substring(0, index);
			}
		} catch (final UnknownHostException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private String stripScope(String hostAddress) {
		// Strip off any IPv6 network scope descriptor "%..."
		final int index = hostAddress.lastIndexOf('%');
		if (index != -1) {
			return hostAddress.substring(0, index);
		} else {
			return hostAddress;
		}
	}


	/**
	 * Return true if the given IP address describes a network interface on this host.
	 * The address may be a host name, in which case a host lookup is done.
	 *
	 * @param host host location descriptor
	 * @return true if host is this host
	 * @throws UnknownHostException Exception if host cannot be resolved
	 */
	public static boolean isLocal(String host) throws UnknownHostException {
		return isLocalAddress(host);
	}

	public static InetAddress getLocalAddress() throws UnknownHostException {
		return getLocalHost();
	}

	public static boolean isLocalAddress(String host) throws UnknownHostException {
		// Is this address the loopback address?
		final InetAddress address = InetAddress.getByName(host);
		if (address.isLoopbackAddress()) {
			return true;
		}

		// Is this address an IP interface on this host?
		final InetAddress[] others = getInstance().addresses;
		for (final InetAddress other : others) {
			if (other.equals(address)) {
				return true;
			}
		}


		return false;
	}

	private class Adapter {
		private final InetAddress address;
		private final String name;
		private final String displayName;
		private final String hostAddress;

		/**
		 * Create an adapter instance
		 *
		 * @param address host address
		 * @param name adapter name
		 * @param displayName adapter display name
		 * @param hostAddress adapter host address
		 */
		public Adapter(InetAddress address, String name, String displayName, String hostAddress) {
			this.address = address;
			this.name = name;
			this.displayName = displayName;
			this.hostAddress = hostAddress;
		}
	}
}
