/*
 * Routes the three TrafficListener callbacks to the node's own method names, so an implementation
 * only writes onMessage, onOutgoing and onConnectionEvent.
 */
package se.zalvivex.booster.impl;

import se.zalvivex.booster.NodeMsg;

/**
 * The booster node's names for a connection's traffic events.
 */
public interface ConnectionListener extends TrafficListener {

    void onMessage(NodeMsg msg, Connection connection, long timestamp);

    void onOutgoing(NodeMsg msg, Connection connection, long timestamp);

    void onConnectionEvent(Connection connection, long timestamp, long value);

    @Override
    default void onMessageRead(NodeMsg msg, Connection conn, long timestamp) {
        onMessage(msg, conn, timestamp);
    }

    @Override
    default void onMessageWritten(NodeMsg msg, Connection conn, long timestamp) {
        onOutgoing(msg, conn, timestamp);
    }

    /**
     * A round trip is reported as a connection event whose value is the time taken.
     */
    @Override
    default void onRoundTrip(Connection conn, long timeStamp, long timeTaken) {
        onConnectionEvent(conn, timeStamp, timeTaken);
    }
}
