/*
 * Receives each ConnectionImpl that the transport's accept thread builds from an incoming socket.
 */
package se.zalvivex.booster.impl;

public interface ConnectionSink {
    public void accept(ConnectionImpl connection);
}
