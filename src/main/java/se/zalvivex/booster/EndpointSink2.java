package se.zalvivex.booster;

import se.zalvivex.booster.types.EndpointInfo;

/**
 * A sink for endpoint and node events.<br>
 * <strong>NOTE!</strong>: You <em>must</em> implement a sink that does as
 * little as possible in terms of semantics. You are
 * <em>strongly encouraged</em> to have your sink just call (maybe "poke"?) some
 * thread in order to do actual work.
 * <p>
 * Throwing exceptions inside methods may lead to unspecified behavior<br>
 * Taking too much time here will surely lead to undesirable behavior
 * <p>
 * Extends EndpointSink with a notification for a lost booster.
 */

public interface EndpointSink2 extends EndpointSink {
    /**
     * A new endpoint was created.
     *
     * @param info information describing the endpoint
     */
    void notifyNewEndpoint(EndpointInfo info);

    /**
     * An endpoint was lost.
     *
     * @param info information describing the endpoint
     */
    void notifyLostEndpoint(EndpointInfo info);

    /**
     * An endpoint was updated.
     *
     * @param info information describing the endpoint
     */
    void notifyUpdatedEndpoint(EndpointInfo info);
    
    /**
     * Lost a connection to its single booster
     */
    void notifyLostBooster();

    /**
     * A message was received.
     *
     * @param message the received message
     */
    void receiveMessage(EndpointMessage message);

    /**
     * Adapter whose methods do nothing.
     */
    public static class Adapter implements EndpointSink2 {

        public void notifyNewEndpoint(EndpointInfo info) {
            // NOP
        }

        public void notifyLostEndpoint(EndpointInfo info) {
            // NOP
        }

        public void notifyUpdatedEndpoint(EndpointInfo info) {
            // NOP
        }
        
        public void notifyLostBooster() {
            // NOP
        }
        
        public void receiveMessage(EndpointMessage message) {
            // NOP
        }
    }
}
