/*
 * Passes a message on only when its magic value equals NodeMsg.MAGIC_INT, and otherwise drops it
 * by returning null.
 */
package se.zalvivex.booster.impl;

import se.zalvivex.booster.NodeMsg;

public class MagicFilter implements MessageFilter {

  @Override
  public NodeMsg filter(NodeMsg msg) {
    if (msg.getMagicAsInt() == NodeMsg.MAGIC_INT) return msg;
    return null;
  }
}
