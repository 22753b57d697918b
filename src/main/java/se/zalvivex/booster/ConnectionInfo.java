package se.zalvivex.booster;

import java.util.Set;

import se.zalvivex.booster.types.VNodeAddress;

/**
 * Information about a connection to a remote booster.
 */
public interface ConnectionInfo {
    /**
     * Get the address we bound to
     */
    VNodeAddress getBoundAddress();

    /**
     * Get the local address used in this connection.
     */
    VNodeAddress getLocalAddress();

    /**
     * See getState()
     *
     * @return Some state string useful for debugging.
     */
    String getInternalState();

    /**
     * Return a set of capabilities for this connection.
     */
    Set<String> getCapabilities();

    /**
     * Get the remote address used in this connection.
     */
    VNodeAddress getRemoteAddress();

    /**
     * @return the {@link State} of a connection
     */
    State getState();

    /**
     * Get the guid of the booster this connection's remote end belongs to.
     */
    String getRemoteGuid();

    /**
     * Get a description of the security properties of this connection.
     */
    String getSecurity();

    public enum State {
        CONNECTING, CONNECTED, DISCONNECTED, CLOSING, ACCEPTING
    }
}
