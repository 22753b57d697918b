package se.zalvivex.booster.impl;

import se.zalvivex.booster.NodeMsg;

/**
 * Filters incoming messages on a transport.
 */
public interface MessageFilter {
    /**
     * Returns every message unchanged, so nothing is ever discarded.
     */
    MessageFilter PASS_THROUGH = new MessageFilter() {
        @Override
        public final NodeMsg filter(NodeMsg msg) {
            return msg;
        }
    };

    /**
     * Filter the message
     * @param msg message to be filtered
     * @return null if message is to be discarded
     */
    NodeMsg filter(NodeMsg msg);
}
