/*
 * Receives delivered message bytes with their source connection, and notice when a connection
 * closes.
 */
package se.zalvivex.booster.impl;

public interface ConnectionCallback {

  void deliver(byte[] message, Connection fromConnection);
  void onClosed(Connection connection);
}
