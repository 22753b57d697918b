package se.zalvivex.booster.impl;

import se.zalvivex.booster.NodeMsg;

public interface TrafficListener
{
	public void onMessageRead(NodeMsg msg, Connection conn, long timeTaken);

	public void onMessageWritten(NodeMsg msg, Connection conn, long timeTaken);

	/**
	 * ConnectionManager narrows timeTaken to int and records it at timeStamp.
	 */
	public void onRoundTrip(Connection conn, long timeStamp, long timeTaken);
}
