/*
 * Contract for one node-to-node link: blocking, timed and queued sending, closing or
 * disconnecting, traffic listener registration, and the metadata the handshake fills in, such as
 * the advertised and bound UDP addresses. ConnectionManager registers, tracks and closes these
 * connections. The default methods at the end derive their values from the abstract accessors and
 * keep no state of their own.
 */
package se.zalvivex.booster.impl;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import se.zalvivex.booster.ConnectionInfo;
import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.types.VNodeAddress;

public interface Connection extends ConnectionInfo
{
	public void send(NodeMsg nodeMsg) throws IOException, InterruptedException;
    public void sendWithTimeout(NodeMsg nodeMsg, long timeout,
                                TimeUnit timeunit) throws IOException,
            InterruptedException;
    public void queue(NodeMsg nodeMsg) throws IOException, InterruptedException;
	
	public void close();

	public void disconnect();
	
	public boolean isOutgoing();
	
	@Override
	public abstract String getSecurity();

	public boolean getAndSetHelloSent(boolean sent);

    public void addListener(TrafficListener trafficListener);

	public void removeListener(TrafficListener trafficListener);

    public void setMessageSink(ConnectionObserver connectionObserver);

	public long getIdleMillis();

    public VNodeAddress getAdvertisedAddress();

	public void setChild(boolean child);
	
	public boolean isChild();

	public int getId();

    public VNodeAddress getBoundUdpAddress();

    public void flush() throws InterruptedException;

    // The names the booster node (001) calls a connection by.

    default long getLastReceiveTime() {
        // Estimates the last receive time from the idle duration. At time T with 1500 ms idle it
        // returns T - 1500.
        return System.currentTimeMillis() - getIdleMillis();
    }

    default VNodeAddress getPeerAddress() {
        return getAdvertisedAddress();
    }

    /**
     * Goes through queue rather than send.
     */
    default void sendBestEffort(NodeMsg nodeMsg) throws IOException, InterruptedException {
        queue(nodeMsg);
    }
}
