package se.zalvivex.booster.impl;

import java.util.Set;

import se.zalvivex.booster.types.VNodeAddress;

/**
 * Decides whether a connection from an address with given capabilities and credentials is
 * accepted. It then takes over accepted connections and their raw bytes.
 */
public interface ConnectionAcceptor {

  AcceptResult checkAccept(ConnectionManager connectionManager, VNodeAddress address, Set<String> capabilities, String credentials,
    boolean allowBackward, String boosterName);

  void acceptConnection(ConnectionManager connectionManager, Connection connection);
  void acceptBytes(byte[] message, ConnectionManager connectionManager, Connection connection);

  void logEvent(String prefix, String message);
}
