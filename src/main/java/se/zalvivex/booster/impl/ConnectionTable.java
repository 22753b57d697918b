/*
 * Keeps live connections in a concurrent map with one entry per remote VNodeAddress, so a newer
 * connection to an address replaces the older one. Removal checks that the entry is the same
 * connection, and lookup by guid scans every entry, so threads can share one table without a lock
 * of their own.
 */
package se.zalvivex.booster.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.zalvivex.booster.ConnectionInfo;
import se.zalvivex.booster.types.VNodeAddress;

class ConnectionTable {

  private static final Logger logger = Logger.getLogger(ConnectionTable.class.getName());
  private final Map<VNodeAddress, Connection> connections;

  public ConnectionTable() {
    connections = new ConcurrentHashMap<VNodeAddress, Connection>();
  }

  public void put(VNodeAddress address, Connection connection) {
    Connection old = connections.put(address, connection);
    if (old != null) {
      // Only a CONNECTED connection replaced by one in any other state is logged; the replacement
      // happens either way.
      if (old.getState() == ConnectionInfo.State.CONNECTED && connection.getState() != ConnectionInfo.State.CONNECTED) {
        logger.log(Level.INFO, "Replaced connected connection with connecting");
      }
    }

  }

  public Collection<Connection> getConnections() {
    // A read-only view over the map's values, not a copy, so it reflects puts and removes made
    // while callers iterate.
    return Collections.unmodifiableCollection(connections.values());
  }

  public Connection get(VNodeAddress address) {
    return connections.get(address);
  }

  public void clear() {
    connections.clear();
  }

  /**
   * Removes the entry under this connection's remote address only if that entry is this
   * connection.
   */
  public void remove(Connection connection) {
    VNodeAddress remoteAddress = connection.getRemoteAddress();
    // The two-argument remove leaves the entry alone when put has already replaced this connection
    // with a newer one at the same address.
    connections.remove(remoteAddress, connection);
    logger.info("Removed address = " + remoteAddress + ", connection = " + connection);
  }

  public Connection findByGuid(String guid) {
    // Linear scan that returns the first match in map iteration order, or null when nothing
    // matches.
    for (Connection connection : connections.values()) {
      if (connection.getRemoteGuid().equals(guid)) {
        return connection;
      }
    }
    return null;
  }

}
