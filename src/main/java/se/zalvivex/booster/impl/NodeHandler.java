/*
 * Handles node messages and reports a hop count; NOOP ignores every message and reports zero hops.
 */
package se.zalvivex.booster.impl;

import se.zalvivex.booster.NodeMsg;

public interface NodeHandler {
    public static final NodeHandler NOOP = new NodeHandler() {
        @Override
        public final int getHopCount() { return 0; }
        @Override
        public final void handle(NodeMsg nodeMsg) {}
    };

    public void handle(NodeMsg msg);

    public int getHopCount();
}
