package se.zalvivex.booster.util.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Lists the adapter addresses a booster can listen on: the same addresses LocalAddresses uses,
 * that is every interface address except loopback and (unless se.zalvivex.booster.acceptLinkLocal
 * is set) link-local ones.
 */
public class PeerDiscovery {

    /**
     * @return a new, modifiable list, in interface order
     * @throws UnknownHostException if the network interfaces cannot be read
     */
    public static List<NetworkAdapter> findPeers() throws UnknownHostException {
        List<NetworkAdapter> adapters = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address.isLoopbackAddress()
                            || (address.isLinkLocalAddress() && !Boolean.getBoolean("se.zalvivex.booster.acceptLinkLocal"))) {
                        continue;
                    }
                    String hostAddress = address.getHostAddress();
                    adapters.add(new NetworkAdapter(hostAddress, iface.getName(),
                            iface.getDisplayName() + " (" + hostAddress + ")"));
                }
            }
        } catch (SocketException e) {
            throw new UnknownHostException("Could not find any network interfaces");
        }
        return adapters;
    }
}
