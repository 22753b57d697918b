/*
 * Callbacks that carry node events to an observer: plain messages, peer rejections and status, the
 * arrival, update and loss of endpoints, and traces of endpoint messages received and sent on a
 * channel.
 */
package se.zalvivex.booster;

import se.zalvivex.booster.types.EndpointInfo;

/**
 * Told by a BoosterNode of its messages, peers, endpoints and traced endpoint traffic.
 */
public interface BoosterEventListener {
    void notifyMessage(String message);

    /**
     * The reason text comes with the peer name, so a listener can report why the peer was turned
     * away.
     */
    void notifyPeerRejected(String peerName, String reason);

    void notifyPeerStatus(String peerName, String status);

    void notifyPeerStatusChange(PeerBooster peer);

    void notifyNewEndpoint(EndpointInfo endpoint);

    void notifyUpdatedEndpoint(EndpointInfo endpoint);

    void notifyLostEndpoint(EndpointInfo endpoint);

    void traceReceivedEndpointMessage(long time, String channel, String message);

    void traceSentEndpointMessage(long time, String channel, String message);
}
