/*
 * Finds a usable address for this machine, preferring anything over the loopback address. Each
 * public method starts from the platform's own lookup and, when that yields only loopback, falls
 * back to scanning every address on every network interface through collectInterfaceAddresses.
 */
package se.zalvivex.booster.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * localAddress() does not return anything silly.
 */
public final class NetworkAddresses2
{
	/**
	 * Tries getLocalHost first; if that is loopback, takes the first non-loopback IPv4 interface
	 * address when preferIpv4 is set, then the first non-loopback address of any kind, and finally
	 * the loopback address itself.
	 */
	public static InetAddress localAddress(boolean preferIpv4) throws UnknownHostException
	{
		InetAddress localhost = InetAddress.getLocalHost();
		if (!localhost.isLoopbackAddress())
		{
			return localhost;
		}
		
		// Hook the interfaces and see whether we can find anything
		InetAddress[] addresses = collectInterfaceAddresses();

		// Prefer IV4, if that's the preference
		if (preferIpv4)
		{
			for (InetAddress address : addresses)
			{
				if (!address.isLoopbackAddress()  &&  address instanceof Inet4Address)
				{
					return address; 
				}
			}
		}
		
		// Any address will do
		for (InetAddress address : addresses)
		{
			if (!address.isLoopbackAddress())
			{
				return address; 
			}
		}
		
		return localhost;
	}
	
	
	/**
	 * A literal address needs no name lookup; the result is returned as is when it has several
	 * entries or a non-loopback one, and otherwise replaced by the interface addresses.
	 */
	public static InetAddress[] allAddresses() throws UnknownHostException
	{
		InetAddress[] result = InetAddress.getAllByName("127.0.0.1");
		if (result.length != 1)
			return result;
		if (!result[0].isLoopbackAddress())
			return result;
		
		// Hook the interfaces and see whether we can find anything
		return collectInterfaceAddresses();
	}
	
	
	private static InetAddress[] collectInterfaceAddresses() throws UnknownHostException
	{
		Enumeration<NetworkInterface> interfaces;
		
		try
		{
			interfaces = NetworkInterface.getNetworkInterfaces();
		}
		catch (SocketException e)
		{
			// The socket failure is mapped to UnknownHostException so callers handle one checked
			// exception type.
			throw new UnknownHostException("127.0.0.1");
		}
		
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		while (interfaces.hasMoreElements())
		{
			NetworkInterface networkInterface = interfaces.nextElement();
			Enumeration<InetAddress> enumeration = networkInterface.getInetAddresses();
			while (enumeration.hasMoreElements())
			{
				InetAddress address = enumeration.nextElement();
				addresses.add(address);
			}
		}
		return addresses.toArray(new InetAddress[addresses.size()]);
	}
	
	
	public static InetAddress resolveAddress(String host) throws UnknownHostException
	{
		InetAddress address = InetAddress.getByName(  host );
		if (address.isLoopbackAddress())
			return localAddress(true);
		else
			return address;
	}


	public static InetAddress requireLocalAddress(String host) throws UnknownHostException
	{
		InetAddress requestedAddress = InetAddress.getByName(host);
		// A loopback request is answered by localAddress(true), which can itself be loopback; any
		// other address must equal one found on an interface, or the call throws.
		if (requestedAddress.isLoopbackAddress())
		{
			return localAddress(true);
		}

		// See if the address is local
		InetAddress[] addresses = collectInterfaceAddresses();
		for (InetAddress address : addresses)
		{
			if (address.equals( requestedAddress ))
				return address;
		}

		throw new UnknownHostException(host + " is not a valid address for this host");
	}
}
