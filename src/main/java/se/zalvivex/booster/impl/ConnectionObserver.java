/*
 * Takes node messages and reports a count; NO_OP ignores every message and always reports zero.
 */
package se.zalvivex.booster.impl;

import se.zalvivex.booster.NodeMsg;

public interface ConnectionObserver {

  int getCount();

  void onMessage(NodeMsg msg);

  ConnectionObserver NO_OP = new ConnectionObserver() {
    @Override
    public int getCount() {
      return 0;
    }

    @Override
    public void onMessage(NodeMsg msg) {
    }
  };
}
