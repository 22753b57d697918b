/*
 * Maps a message to the one to process, or to null to drop it; PASS_THROUGH keeps every message.
 */
package se.zalvivex.booster.impl;

import se.zalvivex.booster.NodeMsg;

public interface MessageFilter {

  NodeMsg filter(NodeMsg msg);

  MessageFilter PASS_THROUGH = new MessageFilter() {
    @Override
    public NodeMsg filter(NodeMsg msg) {
      return msg;
    }
  };

}
