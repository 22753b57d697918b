package se.zalvivex.booster.impl;

import se.zalvivex.booster.NodeMsg;

/**
 * Interface for an object that wants to keep track
 * of message statistics.
 */
public interface MessageStatsListener {

    /**
     * Called when a message has been received from
     * the network.
     *
     * @param msg message received
     * @param connection from whom the message was received
     * @param timestamp milliseconds from epoch
     */
    void onMessageReceived(NodeMsg msg, Connection connection, long timestamp);


    /**
     * Called when the local node sends a message.
     *
     * @param msg message sent
     * @param connection the connection the message is sent on
     * @param timestamp the sending timestamp
     */
    void onMessageSent(NodeMsg msg, Connection connection, long timestamp);
}
