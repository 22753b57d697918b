package se.zalvivex.booster.impl;

import java.util.Set;

import se.zalvivex.booster.types.VNodeAddress;

/**
 * What a ConnectionManager asks of its owner: whether to accept a connection, and where its
 * bytes and its loss go. ConnectionManager's nested ConnectionAcceptor hides the top-level
 * interface of that name there, so the manager uses this one.
 */
public interface ConnectionPolicy {

  AcceptResult checkAccept(ConnectionManager connectionManager, VNodeAddress address, Set<String> capabilities, String credentials,
    boolean allowBackward, String boosterName);

  void onConnectionLost(ConnectionManager connectionManager, Connection connection);
  void onBytesReceived(byte[] message, ConnectionManager connectionManager, Connection connection);

  void rejectPeer(String peerName, String reason);
}
