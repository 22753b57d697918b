/*
 * Finds the machine's network addresses and lets callers filter them by adapter name, display name
 * or address text. Construction enumerates every interface, skipping link-local addresses and
 * keeping loopback ones apart from the rest; only non-loopback addresses get the name details used
 * for filtering. The constructor also picks a selected address from the local host, or from the
 * non-loopback list when the local host is loopback. findAddressesByAdapter goes through a shared
 * instance created lazily under a lock.
 */
package se.zalvivex.booster.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class NetworkAddresses {
	/**
	 * When true, the first IPv4 address found wins over list order.
	 */
	private static boolean preferIpv4 = true;

	private static NetworkAddresses instance;
	private static final Object lock = new Object();


	public NetworkAddresses() {
	    try {
			discoverAddresses();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		// If getLocalHost succeeds and is not loopback, that address is kept as is.
		selectedAddress = null;
		try {
			selectedAddress = InetAddress.getLocalHost();
			if (selectedAddress.isLoopbackAddress()) {
				selectedAddress = selectAddress(selectedAddress);
			}
		} catch (UnknownHostException e) {
			// discoverAddresses fills both arrays in its finally block, so they are never null
			// here; if both are empty the selection stays null.
			if (nonLoopbackAddresses.length > 0) {
				selectedAddress = nonLoopbackAddresses[0];
			} else if (loopbackAddresses.length > 0) {
				selectedAddress = loopbackAddresses[0];
			}
		}
	}

	private InetAddress selectedAddress;

	private InetAddress selectAddress(InetAddress defaultAddr) {
		return pickIpv4OrFirst(Arrays.asList(nonLoopbackAddresses), defaultAddr);
	}

	private static InetAddress pickIpv4OrFirst(Iterable<InetAddress> addresses, InetAddress defaultAddr) {
		// Example: for [IPv6 a, IPv4 b] this returns b. With no IPv4 entry the first element is
		// returned, and an empty list yields defaultAddr.
		if (preferIpv4) {
			for (InetAddress addr : addresses) {
				if(addr instanceof Inet4Address) {
					return addr;
				}
			}
		}
		Iterator<InetAddress> it = addresses.iterator();
		if (it.hasNext()) {
			return it.next();
		}
		return defaultAddr;
	}

	// Returns the addresses of all adapters that match none of the comma separated patterns
	public static InetAddress[] findAddressesByAdapter(String pattern) throws UnknownHostException {
		List<InetAddress> addrs = new ArrayList<>();
		String[] patterns = pattern.split(",");
		// Splitting "" gives [""], which would become ".*.*" and exclude every adapter, so an
		// empty pattern instead means no exclusions at all.
		if (pattern.isEmpty()) {
			patterns = new String[0];
		}
		for (AddressInfo addrInfo : getInstance().addressInfos) {
			if (!matchesAny(addrInfo, patterns)) {
				addrs.add(addrInfo.address);
			}
		}
		// Thrown when every recorded adapter is excluded or none was recorded.
		if (addrs.isEmpty()) {
			throw new UnknownHostException("No matching adapters");
		}
		return addrs.toArray(new InetAddress[addrs.size()]);
	}

	private static boolean matchesAny(AddressInfo addrInfo, String[] patterns) {
		for (String p : patterns) {
			// Each part is trimmed and treated as a regex wrapped in ".*", so "eth" excludes
			// "eth0" in any case; regex characters such as "." keep their meaning.
			Pattern pattern = Pattern.compile(".*" + p.trim() + ".*", Pattern.CASE_INSENSITIVE);
			if (matches2(addrInfo.interfaceName, pattern))
				return true;
			if (matches2(addrInfo.displayName, pattern))
				return true;
			if (matches2(addrInfo.hostAddress, pattern))
				return true;
		}
		return false;
	}

	private static boolean matches2(String str, Pattern pattern) {
		return pattern.matcher(str).matches();
	}


	private static NetworkAddresses getInstance() {
		// The lock ensures only one instance is built even when several threads call this first.
		synchronized (lock) {
			if (instance == null) {
				instance = new NetworkAddresses();
			}
		}
		return instance;
	}

	private final class AddressInfo {
        private final InetAddress address;
        private final String interfaceName;
        private final String displayName;
        private final String hostAddress;

        public AddressInfo(InetAddress address, String interfaceName, String displayName, String hostAddress) {
			this.address = address;
			this.interfaceName = interfaceName;
			this.displayName = displayName;
			this.hostAddress = hostAddress;
		}
    }

	private List<AddressInfo> addressInfos;
    private InetAddress[] nonLoopbackAddresses;
    private InetAddress[] loopbackAddresses;

	private void discoverAddresses() throws UnknownHostException {
	    List<AddressInfo> addressInfoList = new ArrayList<>();
	    Map<String, InetAddress> addrs = new HashMap<String, InetAddress>();
		List<InetAddress> nonloop = new ArrayList<InetAddress>();
		List<InetAddress> loop = new ArrayList<InetAddress>();
		try {
			Enumeration<NetworkInterface> enm = NetworkInterface.getNetworkInterfaces();
			while (enm.hasMoreElements()) {
				NetworkInterface nif = (NetworkInterface) enm.nextElement();
				Enumeration<InetAddress> enm2 = nif.getInetAddresses();
				while (enm2.hasMoreElements()) {
					InetAddress addr = (InetAddress) enm2.nextElement();
					if (addr.isLinkLocalAddress())
						continue;
					if (addr.isLoopbackAddress()) {
						loop.add(addr);
						continue;
					}
					nonloop.add(addr);
					AddressInfo addrInfo = new AddressInfo(addr, nif.getName(), nif.getDisplayName(), addr.getHostAddress());
					addressInfoList.add(addrInfo);
					addrs.put(nif.getName(), addr);
					addrs.put(nif.getDisplayName(), addr);
					addrs.put(addr.getHostAddress(), addr);
				}
			}
		} catch (SocketException e) {
			// The finally block still publishes whatever was collected before the failure.
			throw new UnknownHostException("Could not find any network interfaces");
		} finally {
			addressInfos = addressInfoList;
			nonLoopbackAddresses = nonloop.toArray(new InetAddress[nonloop.size()]);
			loopbackAddresses = loop.toArray(new InetAddress[loop.size()]);
		}
	}
}
