/*
 * Callback for raw frames; the transport passes a null connection for UDP datagrams.
 */
package se.zalvivex.booster.impl;

public interface FrameHandler {
    public void onFrame(byte[] frame, Connection connection);
    public void onConnection(Connection connection);
}
