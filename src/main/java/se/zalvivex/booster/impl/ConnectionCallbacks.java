/*
 * Lets the booster node implement ConnectionPolicy.checkAccept under its own method name,
 * acceptPeer.
 */
package se.zalvivex.booster.impl;

import java.util.Set;

import se.zalvivex.booster.types.VNodeAddress;

/**
 * The booster node's names for what a ConnectionManager asks of its owner.
 */
public interface ConnectionCallbacks extends ConnectionPolicy {

    AcceptResult acceptPeer(ConnectionManager manager, VNodeAddress newPeerAddress, Set<String> connectionProperties,
                            String leafName, boolean initiator, String remoteGuid);

    /**
     * Arguments pass by position: credentials arrives as leafName, allowBackward as initiator and
     * boosterName as remoteGuid, so acceptPeer receives the policy's values under these names.
     */
    @Override
    default AcceptResult checkAccept(ConnectionManager connectionManager, VNodeAddress address, Set<String> capabilities,
                                     String credentials, boolean allowBackward, String boosterName) {
        return acceptPeer(connectionManager, address, capabilities, credentials, allowBackward, boosterName);
    }
}
