/*
 * Network endpoint behind ConnectionManager. bind claims ports from the given TCP and UDP ranges
 * and returns the local address. Only after that are the bound address and booster name read back,
 * and start and stop begin and end its running life.
 */
package se.zalvivex.booster.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.IntRangeSet;

public interface Transport
{
	public VNodeAddress bind(String host, IntRangeSet range, IntRangeSet udpPorts, String localAddress, int sendBufferSize) throws IOException;

	public void start();
	
	public void stop();
	
	public InetAddress getBindAddress();

	public VNodeAddress getBoundAddress();
	
	public VNodeAddress resolveAddress(VNodeAddress address) throws UnknownHostException;

	public String getBoosterName();

	public void addListener(TrafficListener trafficListener);
}
