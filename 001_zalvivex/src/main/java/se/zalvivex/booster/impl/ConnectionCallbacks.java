package se.zalvivex.booster.impl;

import java.util.Set;

import se.zalvivex.booster.types.VNodeAddress;

/**
 * The booster node's names for what a ConnectionManager asks of its owner.
 */
public interface ConnectionCallbacks extends ConnectionPolicy {

    void onBytesReceived(byte[] data, ConnectionManager connections, Connection connection);

    void onConnectionLost(ConnectionManager connections, Connection connection);

    AcceptResult acceptPeer(ConnectionManager manager, VNodeAddress newPeerAddress, Set<String> connectionProperties,
                            String leafName, boolean initiator, String remoteGuid);

    void rejectPeer(String peerName, String reason);

    @Override
    default AcceptResult checkAccept(ConnectionManager connectionManager, VNodeAddress address, Set<String> capabilities,
                                     String credentials, boolean allowBackward, String boosterName) {
        return acceptPeer(connectionManager, address, capabilities, credentials, allowBackward, boosterName);
    }

    @Override
    default void acceptConnection(ConnectionManager connectionManager, Connection connection) {
        onConnectionLost(connectionManager, connection);
    }

    @Override
    default void acceptBytes(byte[] message, ConnectionManager connectionManager, Connection connection) {
        onBytesReceived(message, connectionManager, connection);
    }

    @Override
    default void logEvent(String prefix, String message) {
        rejectPeer(prefix, message);
    }
}
