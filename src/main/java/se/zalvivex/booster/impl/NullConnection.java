/*
 * Implements Connection with no socket behind it: every action returns at once and every getter
 * reports a fixed value such as zero, false, an empty set, NO_ADDRESS or null. Calls on it send
 * nothing, record nothing and never change its state.
 */
package se.zalvivex.booster.impl;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import se.zalvivex.booster.ConnectionInfo;
import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.types.VNodeAddress;

/**
 * A connection that does nothing. Sends, queues and listener changes are ignored, it is never
 * outgoing, and address getters return NO_ADDRESS.
 */
class NullConnection implements Connection {

  @Override
  public void send(NodeMsg msg) {
  }

  @Override
  public void sendWithTimeout(NodeMsg msg, long timeout, TimeUnit unit) {
  }

  @Override
  public void queue(NodeMsg msg) {
  }

  @Override
  public VNodeAddress getBoundUdpAddress() {
    return VNodeAddress.NO_ADDRESS;
  }

  @Override
  public void close() {
  }

  @Override
  public boolean isChild() {
    return false;
  }

  @Override
  public int getId() {
    return 0;
  }

  @Override
  public void disconnect() {
  }

  @Override
  public boolean isOutgoing() {
    return false;
  }

  @Override
  public String getSecurity() {
    return "-";
  }

  /**
   * Answers false whatever sent is, as if no hello had ever been sent.
   */
  @Override
  public boolean getAndSetHelloSent(boolean sent) {
    return false;
  }

  /**
   * Returns at once, as there is nothing to write.
   */
  @Override
  public void flush() throws InterruptedException {
  }

  @Override
  public void addListener(TrafficListener listener) {
  }

  @Override
  public void removeListener(TrafficListener listener) {
  }

  @Override
  public void setMessageSink(ConnectionObserver messageSink) {
  }

  @Override
  public Set<String> getCapabilities() {
    // With no capabilities, any check for a named capability fails.
    return Collections.emptySet();
  }

  @Override
  public long getIdleMillis() {
    return 0;
  }

  @Override
  public VNodeAddress getAdvertisedAddress() {
    // Returns null rather than NO_ADDRESS, so callers need a null check on this getter.
    return null;
  }

  @Override
  public VNodeAddress getBoundAddress() {
    return VNodeAddress.NO_ADDRESS;
  }

  @Override
  public VNodeAddress getLocalAddress() {
    return VNodeAddress.NO_ADDRESS;
  }

  @Override
  public void setChild(boolean child) {
  }

  @Override
  public String getInternalState() {
    return "";
  }

  @Override
  public ConnectionInfo.State getState() {
    // Returns null, so a comparison with CONNECTED, such as the one in ConnectionTable.put, never
    // counts this connection as connected.
    return null;
  }

  @Override
  public VNodeAddress getRemoteAddress() {
    return VNodeAddress.NO_ADDRESS;
  }

  @Override
  public String getRemoteGuid() {
    return null;
  }
}
