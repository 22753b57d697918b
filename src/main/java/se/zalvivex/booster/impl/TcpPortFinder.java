/*
 * Binds a TCP ServerSocket to a port drawn from an IntRangeSet and keeps a cursor so that calls in
 * sequence move through the range. bindServerSocket first checks that the adapter can bind at all.
 * It then tries candidates from the cursor, or from a given port, until one binds, and moves the
 * cursor past the bound port. If the candidates come back round to the start, it binds an
 * ephemeral port or throws.
 */
package se.zalvivex.booster.impl;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import se.zalvivex.booster.util.IntRangeSet;

/**
 * Finding a TCP port to listen to
 */
class TcpPortFinder {
    /**
     * Shared lock object that UdpPortBinder synchronizes its port search on.
     */
    public static final Guard socketFinderGuard = new Guard("Global socketFinder guard");

    /**
     * Port tried when a caller passes 0. It begins at the first range value after 0 and moves past
     * each port bound from the range.
     */
    private int currentPort;
    private final IntRangeSet portRange;
    private final boolean allowEphemeral;

    public TcpPortFinder(IntRangeSet portRange, boolean allowEphemeral) {
        this.portRange = portRange;
        this.allowEphemeral = allowEphemeral;
        currentPort = this.portRange.nextAfter(0);
    }

    int nextPort(int port) {
        return portRange.nextAfter(port);
    }

    ServerSocket bindServerSocket(InetAddress address, int port, int receiveBufferSize) throws IOException {
        try {
            // This is a test to see if we can do any socket on this address.
            new ServerSocket(0, 50, address).close();
        } catch (BindException e) {
            throw new BindException("Incorrect adapter '"+address+"'. Cannot create socket.");
        }
        // A port of 0 means continue from the cursor rather than start at a fixed port.
        if (port == 0) {
            port = currentPort;
        }
        int candidate = port;
        while (true) {
            try {
                ServerSocket socket = new ServerSocket();
                try {
                    socket.setReceiveBufferSize(receiveBufferSize);
                    socket.bind(new InetSocketAddress(address, candidate));
                } catch (IOException e) {
                    // Closes the unbound socket before rethrowing; any IOException other than
                    // BindException leaves the method instead of moving to the next port.
                    socket.close();
                    throw e;
                }
                currentPort = nextPort(socket.getLocalPort());
                return socket;
            } catch (BindException e) {
                candidate = nextPort(candidate);
                // Reaching the starting port again means every candidate failed; the ephemeral
                // bind(null) path leaves currentPort unchanged.
                if (candidate == port) {
                    if (allowEphemeral) {
                        ServerSocket socket = new ServerSocket();
                        socket.setReceiveBufferSize(receiveBufferSize);
                        socket.bind(null);
                        return socket;
                    }
                    throw new BindException("Cannot find available TCP port in range "+portRange+" on adapter '"+address+"'");
                }
            }
        }
    }
}
