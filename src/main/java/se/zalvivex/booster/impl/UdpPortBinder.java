package se.zalvivex.booster.impl;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import se.zalvivex.booster.util.DebugLog;
import se.zalvivex.booster.util.IntRangeSet;
import se.zalvivex.booster.util.net.LocalAddresses;

/**
 * Creating UDP datagram socket and binding to port number from a range of available ports.
 */
public class UdpPortBinder {
    /**
     * Next port to try. Updated after each successful bind so later calls do not retry ports
     * already handed out.
     */
    private final AtomicInteger lastPort = new AtomicInteger();
    private final IntRangeSet portRange;
    private final PortRestriction portRestriction;
    private final boolean ephemeralOnly;
    private final boolean fallbackToEphemeral;

    public UdpPortBinder(IntRangeSet portRange, PortRestriction portRestriction, boolean ephemeralOnly, boolean fallbackToEphemeral) {
        this.portRange = portRange;
        this.portRestriction = portRestriction;
        // Starts at the first port of the range.
        lastPort.set(nextPort(0));
        this.ephemeralOnly = ephemeralOnly;
        this.fallbackToEphemeral = fallbackToEphemeral;
    }

    /**
     * Creates, binds and returns a datagram socket. The socket is guaranteed to be working on the system.
     * The binding method differs depending on the value of the boolean {@link #ephemeralOnly}.
     * @param sendBufferSize The value to use as the socket send buffer size
     * @param receiveBufferSize The value to use as the socket receive buffer size
     * @return a datagram socket.
     * @throws BindException if unable to find a working port to bind to.
     */
    public DatagramSocket bindDatagramSocket(int sendBufferSize, int receiveBufferSize) throws IOException {
        // Ignores portRange and portRestriction entirely and lets the OS choose the port.
        if (ephemeralOnly) {
            return new DatagramSocket(0);
        }

        // Same guard that TcpPortFinder exposes, so only one thread scans here at a time.
        synchronized (TcpPortFinder.socketFinderGuard) {
            int port = lastPort.get();
            int start = port;
            // A null address binds to the wildcard address.
            InetAddress bindAddress = null;
            do {
                if (!portRestriction.isValid(port)) {
                    // In a do-while, continue jumps to the loop condition, so skipped ports still
                    // advance to the next one.
                    continue;
                }

                final InetSocketAddress endpoint = new InetSocketAddress(bindAddress, port);
                DatagramSocket sock = null;
                try {
                    sock = new DatagramSocket(null);
                    // With reuse off, a port already bound elsewhere fails with BindException
                    // instead of being shared.
                    sock.setReuseAddress(false);
                    sock.setSendBufferSize(sendBufferSize);
                    sock.setReceiveBufferSize(receiveBufferSize);
                    sock.bind(endpoint);
                    // A socket can bind yet fail a loopback round trip. It is closed and the next
                    // port is tried.
                    if (!isReachable(sock)) {
                        DebugLog.debug(Thread.currentThread().getName() + " unreachable: " + endpoint);
                        sock.close();
                        continue;
                    }
                    DebugLog.debug(Thread.currentThread().getName() + " bound to: " + endpoint);
                    lastPort.set(nextPort(sock.getLocalPort()));
                    return sock;
                } catch (BindException e) {
                    DebugLog.debug(Thread.currentThread().getName() + " BindException: " + endpoint);
                    if (sock != null) {
                        sock.close();
                    }
                } catch (SocketException e) {
                    DebugLog.debug(Thread.currentThread().getName() + " SocketException: " + endpoint);
                    if (sock != null) {
                        sock.close();
                    }
                }
            }
            while ((port = nextPort(port)) != start);
        }
        // Only reached when no port in the range both bound and passed the loopback test.
        if (fallbackToEphemeral) {
            return new DatagramSocket(0);
        }
        else {
            throw new BindException("Cannot find available UDP port in range " + portRange);
        }
    }

    // This is a test to see if we can send to and receive from this port.
    boolean isReachable(DatagramSocket sock) throws IOException {
        final InetAddress host = LocalAddresses.getLoopbackAddress();
        final InetSocketAddress endpoint = new InetSocketAddress(host, sock.getLocalPort());
        // An empty payload means a match requires a received packet of length 0.
        final byte[] data = new byte[]{};
        sock.send(new DatagramPacket(data, data.length, endpoint));

        final int recvBufSize = 256;
        final byte[] dataBuf = new byte[recvBufSize];
        final DatagramPacket pack = new DatagramPacket(dataBuf, dataBuf.length);
        // On timeout, receive throws SocketTimeoutException, which is an IOException, so the
        // result is false.
        sock.setSoTimeout(50);
        boolean success;
        try {
            sock.receive(pack);
            success = Arrays.equals(data, Arrays.copyOfRange(dataBuf, 0, pack.getLength()));
        } catch (IOException e) {
            success = false;
        }
        // Restores blocking receive before the socket is returned or closed.
        sock.setSoTimeout(0);
        return success;
    }

    int nextPort(int port) {
        return portRange.nextAfter(port);
    }
}
