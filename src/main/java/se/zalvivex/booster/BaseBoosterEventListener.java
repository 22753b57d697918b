/*
 * Gives each of the nine BoosterEventListener callbacks an empty body. The class is abstract, so a
 * concrete listener extends it and overrides only the events it handles, while the rest do
 * nothing.
 */
package se.zalvivex.booster;

import se.zalvivex.booster.types.EndpointInfo;

/**
 * A BoosterEventListener that ignores every event; subclasses override what they need.
 */
public abstract class BaseBoosterEventListener implements BoosterEventListener {
    @Override
    public void notifyMessage(String message) {
    }

    @Override
    public void notifyPeerRejected(String peerName, String reason) {
    }

    @Override
    public void notifyPeerStatus(String peerName, String status) {
    }

    /**
     * This callback receives the PeerBooster object itself, unlike notifyPeerStatus, which passes
     * a name and a status string.
     */
    @Override
    public void notifyPeerStatusChange(PeerBooster peer) {
    }

    @Override
    public void notifyNewEndpoint(EndpointInfo endpoint) {
    }

    @Override
    public void notifyUpdatedEndpoint(EndpointInfo endpoint) {
    }

    @Override
    public void notifyLostEndpoint(EndpointInfo endpoint) {
    }

    @Override
    public void traceReceivedEndpointMessage(long time, String channel, String message) {
    }

    @Override
    public void traceSentEndpointMessage(long time, String channel, String message) {
    }
}
