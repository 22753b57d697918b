/*
 * Picks a local address other than loopback to stand for this host. Both lookups fall back through
 * one candidate list gathered from every network interface. Link-local addresses are left out of
 * that list unless the system property se.zalvivex.booster.acceptLinkLocal is true. A loopback
 * address is returned only when nothing else is found. resolveAddress sends loopback host names to
 * these lookups and returns other names as resolved.
 */
package se.zalvivex.booster.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import se.zalvivex.booster.util.net.LocalAddresses;

public class NetworkAddresses {

    /**
     * The order of preference is the address from LocalAddresses.getConfiguredAddress when not
     * null, then InetAddress.getLocalHost when it is not loopback, then the first IPv4 candidate
     * if preferIpv4 is set. After that comes any non-loopback candidate, and finally the loopback
     * from getLocalHost.
     */
    public static InetAddress getLocalAddress(boolean preferIpv4) throws UnknownHostException {
        InetAddress configured = LocalAddresses.getConfiguredAddress();
        if (configured != null)
            return configured;
        InetAddress localAddr = InetAddress.getLocalHost();
        if( !localAddr.isLoopbackAddress() )
            return localAddr; // we got a valid one

        // Link-local addresses are already excluded here unless se.zalvivex.booster.acceptLinkLocal
        // is set.
        InetAddress[] addrs = listCandidateAddresses();

        if( preferIpv4 ) {
            for (InetAddress addr : addrs) {
                if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                    return addr;
                }
            }
        }

        for (InetAddress addr : addrs) {
            if (!addr.isLoopbackAddress() ) {
                return addr;
            }
        }

        return localAddr; // we did our best, but did not find a suitable address, return the loopback
    }

    public static InetAddress getLocalIpv6Address() throws UnknownHostException {
        InetAddress localAddr = InetAddress.getByName("::1");
        if( !localAddr.isLoopbackAddress() )
            return localAddr; // we got a valid one

        // 1st select a usable IPv6 address
        InetAddress[] addrs = listCandidateAddresses();

        // A usable IPv6 address wins. Failing that, any non-loopback candidate is returned even if
        // it is IPv4, so callers cannot count on getting an Inet6Address.
        for (InetAddress addr : addrs) {
            if (isUsableIpv6(addr) ) {
                return addr;
            }
        }

        for (InetAddress addr : addrs ) {
            if (!addr.isLoopbackAddress() ) {
                return addr;
            }
        }

        return localAddr; // we did not find anything other than the loopback, return loopback
    }

    private static boolean isUsableIpv6(InetAddress addr) {
        if (addr.isLoopbackAddress()) {
            return false;
        }
        if (addr.isLinkLocalAddress() && !Boolean.getBoolean("se.zalvivex.booster.acceptLinkLocal")) {
            return false;
        }
        if (!(addr instanceof Inet6Address)) {
            return false;
        }
        return true;
    }

    private static InetAddress[] listCandidateAddresses() throws UnknownHostException {
        Enumeration networkInterfaces;
        // A SocketException is rethrown as UnknownHostException, so callers only declare that one
        // type.
        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            throw new UnknownHostException("127.0.0.1");
        }

        List<InetAddress> result = new ArrayList<InetAddress>();

        while( networkInterfaces.hasMoreElements() ) {
            Enumeration inetAddresses = ((NetworkInterface)networkInterfaces.nextElement()).getInetAddresses();
            while( inetAddresses.hasMoreElements() ) {
                InetAddress addr = (InetAddress)inetAddresses.nextElement();
                boolean usable = !addr.isLinkLocalAddress() || Boolean.getBoolean("se.zalvivex.booster.acceptLinkLocal");
                if( usable ) {
                    result.add(addr);
                }
            }
        }

        return result.toArray(new InetAddress[result.size()]);
    }

    public static InetAddress resolveAddress(String hostname) throws UnknownHostException {
        // "::1" in any case goes to the IPv6 lookup. Other names that resolve to loopback, such as
        // "localhost", are replaced by a host address, preferring IPv4.
        if( hostname.equalsIgnoreCase("::1") ) {
            return getLocalIpv6Address();
        } else {
            InetAddress address = InetAddress.getByName(hostname);
            if (address.isLoopbackAddress() ) {
                return getLocalAddress(true);
            } else {
                return address;
            }
        }
    }
}
