/*
 * Immutable host-and-port addresses, interned so that equal values share one instance. Both
 * private constructors are called only from the factories, which pass each new object through
 * intern. The static cache keeps the first instance seen for each host and port. Hosts are
 * normalized on construction, and text naming "localhost" or "::1" is first mapped to a local
 * address. Because of interning, isSameAddress can compare by reference, and read returns the same
 * object as any equal address built elsewhere.
 */
package se.zalvivex.booster.types;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import se.zalvivex.booster.util.NetworkAddresses;
import se.zalvivex.booster.util.net.LocalAddresses;

public class VNodeAddress
{
    /**
     * Must be declared before the constants below: static fields initialize in textual order, and
     * creating those constants calls intern, which needs this map to exist.
     */
    private static final ConcurrentMap<VNodeAddress, VNodeAddress> cache =
        new ConcurrentHashMap<VNodeAddress, VNodeAddress>();

    public static final VNodeAddress NO_ADDRESS = createVNodeAddress(null, 0);
    public static final VNodeAddress SEND_TO_ME_ADDRESS = createVNodeAddress("", 100000);

    private final String host;
    private final int port;

    private VNodeAddress(final String text) throws UnknownHostException 
    {
        // Splitting at the last colon keeps IPv6 hosts whole: "::1:8080" gives host "::1" and port
        // 8080, while text with no colon at all is rejected.
        final int colon = text.lastIndexOf(':');
        if (colon == -1) throw new UnknownHostException(text + " has no port number");

        String hostText = text.substring(0, colon);
        if (hostText.equalsIgnoreCase("localhost"))
        {
            hostText = LocalAddresses.getLocalHost().getHostAddress();
        }

        if (hostText.equalsIgnoreCase("::1"))
        {
            final InetAddress localIpv6Address;
            localIpv6Address = NetworkAddresses.getLocalIpv6Address();
            hostText = localIpv6Address.getHostAddress();
        }

        this.host = normalizeHost(hostText);

        try
        {
            // A non-numeric port surfaces as UnknownHostException carrying the whole text, the
            // same exception type as a missing colon.
            this.port = Integer.parseInt(text.substring(colon+1));
        }
        catch (NumberFormatException ex)
        {
            throw new UnknownHostException(text);
        }
    }

    private VNodeAddress(final String host, final int port)
    {
        this.host = normalizeHost(host);
        this.port = port;
    }

    private static VNodeAddress intern(
        final VNodeAddress address)
    {
        // putIfAbsent is atomic and returns the instance already stored under an equal key, or
        // null when this one was just added, so concurrent creators of equal addresses all end up
        // holding the same object.
        final VNodeAddress duplicate = cache.putIfAbsent(address, address);
        if (null == duplicate)
        {
            return address;
        }
        else
        {
            return duplicate;
        }
    }

    public static VNodeAddress createVNodeAddress(final String host, final int port)
    {
        return intern(new VNodeAddress(host, port));
    }

    public static VNodeAddress createVNodeAddress(final String address)
        throws UnknownHostException
    {
        // A null string yields null, not NO_ADDRESS.
        if (null == address)
        {
            return null;
        }
        else
        {
            return intern(new VNodeAddress(address));
        }
    }

    private String normalizeHost(final String host)
    {
        if (null == host) return null;
        return LocalAddresses.hostAddressOf(host);
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final VNodeAddress address = (VNodeAddress) o;

        if (port != address.port) return false;
        if (host != null ? !host.equals(address.host) : address.host != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = host != null ? host.hashCode() : 0;
        result = 31 * result + port;
        return result;
    }

    @Override
    public String toString()
    {
        return host + ':' + port;
    }

    // Compare addresses using lexicographical ordering
    public boolean overrides(final VNodeAddress address)
    {
        return toString().compareTo(address.toString()) < 0;
    }

    public void write(final DataOutputStream out) throws IOException
    {
        // A null host (NO_ADDRESS) goes as "", which no normalized host can be.
        out.writeUTF(this.host == null ? "" : this.host);
        out.writeInt(this.port);
    }

    public static VNodeAddress read(final DataInput in) throws IOException
    {
        final String addressHost = in.readUTF();
        final int addressPort = in.readInt();
        // Maps the empty host back to null, so a written NO_ADDRESS reads back as the same
        // interned NO_ADDRESS instance.
        return createVNodeAddress(addressHost.isEmpty() ? null : addressHost, addressPort);
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public static boolean isSameAddress(
        final VNodeAddress address1,
        final VNodeAddress address2)
    {
        // Reference comparison works because every instance is created through intern, so equal
        // addresses are one object; two nulls also count as the same.
        return address1 == address2;
    }
}
