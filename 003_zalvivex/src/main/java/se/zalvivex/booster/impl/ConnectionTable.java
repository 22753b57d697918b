package se.zalvivex.booster.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.ThreadSafe;

import se.zalvivex.booster.ConnectionInfo;
import se.zalvivex.booster.types.VNodeAddress;

/**
 * Threadsafe class keeping a map of remote node addresses to Connections.
 */
@ThreadSafe
class ConnectionTable {
    private static Logger log = Logger.getLogger(ConnectionTable.class.getName());

    /**
     * One connection per remote address. ConcurrentHashMap lets callers iterate while others put
     * or remove, without extra locking.
     */
    private Map<VNodeAddress, Connection> connections = new ConcurrentHashMap<VNodeAddress, Connection>();

    /**
     * Put a connection for a remote VNodeAddress..
     *
     * @param address the address of the remote node
     * @param connection the connection to that node
     */
    public final void put(VNodeAddress address, Connection connection) {
        // A later put for the same address replaces the earlier entry. The old connection is not
        // closed here, and only a swap from connected to not connected is logged.
        Connection connection1;
        if ((connection1 = connections.put(address, connection)) != null) {
            if (connection1.getState() == ConnectionInfo.State.CONNECTED) {
                if (connection.getState() != ConnectionInfo.State.CONNECTED) {
                    log.log(Level.INFO, "Replaced connected connection with connecting");
                }
            }
        }
    }

    /**
     * Get all connections.
     */
    public final Collection<Connection> getAll() {
        // This is a live view, not a copy, so it reflects later puts and removes.
        return Collections.unmodifiableCollection(connections.values());
    }

    /**
     * Find the corresponding connection to an address.
     * @param address the address of the remote node
     * @return the corresponding connection or null if the address cannot be found
     */
    public final Connection get(VNodeAddress address) {
        return connections.get(address);
    }

    /**
     * Clear the connection table
     */
    public final void clear() {
        connections.clear();
    }

    /**
     * Remove a connection from the node connection table.
     */
    public final void remove(Connection connection) {
        // Removes by the connection's remote address, only while that address still maps to this
        // connection.
        VNodeAddress address = connection.getRemoteAddress();
        connections.remove(address, connection);
        log.info("Removed address = " + address + ", connection = " + connection);

    }

    /**
     * Linear scan that returns null when nothing matches; every stored connection must return a
     * non-null remote guid.
     */
    public final Connection findByRemoteGuid(String remoteGuid) {
        for (Connection connection : connections.values()) {
            if (connection.getRemoteGuid().equals(remoteGuid)) return connection;
        }
        return null;
    }
}
