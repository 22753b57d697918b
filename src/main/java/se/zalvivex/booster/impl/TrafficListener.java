/*
 * Callbacks for each message read and written and each measured round trip. ConnectionManager
 * implements it to feed its rolling traffic statistics.
 */
package se.zalvivex.booster.impl;

import se.zalvivex.booster.NodeMsg;

public interface TrafficListener
{
	public void onMessageRead(NodeMsg msg, Connection conn, long timestamp);

	public void onMessageWritten(NodeMsg msg, Connection conn, long timestamp);

	public void onRoundTrip(Connection conn, long timeStamp, long timeTaken);
}
