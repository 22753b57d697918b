/*
 * Receives each accepted inbound connection so that its handshake can be run.
 */
package se.zalvivex.booster.impl;

public interface AcceptListener
{
    public void onAccept(ConnectionImpl connection);
}
