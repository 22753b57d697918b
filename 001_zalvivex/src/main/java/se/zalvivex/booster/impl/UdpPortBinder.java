/*
 * Binds UDP sockets, either on a port the OS picks or on the first usable port of a configured
 * range, and tests each candidate with a self-addressed probe datagram before returning it.
 * bindSocket walks the range from lastPort while holding a shared lock. It skips ports that the
 * restriction rejects or that fail to bind or answer the probe. After each success it moves
 * lastPort past the returned port, so later calls start further along the range. If the walk finds
 * nothing, the constructor flags decide between an ephemeral fallback and a BindException.
 */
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

import se.zalvivex.booster.util.Log;
import se.zalvivex.booster.util.PortRange;
import se.zalvivex.booster.util.net.LocalAddresses;

public class UdpPortBinder {

    private final PortRestriction portRestriction;
    private final boolean ephemeral;
    private final boolean fallbackToEphemeral;
    /**
     * Port where the next scan starts; bindSocket reads and updates it only while holding
     * PortBindLock.LOCK.
     */
    private final AtomicInteger lastPort = new AtomicInteger();
    private final PortRange portRange;

    public UdpPortBinder(
            PortRange portRange,
            PortRestriction portRestriction,
            boolean ephemeral,
            boolean fallbackToEphemeral
    ) {
        this.portRange = portRange;
        this.portRestriction = portRestriction;
        // portRange must be assigned before this call because nextPort reads it; the first scan
        // starts wherever portRange.next(0) points.
        this.lastPort.set(nextPort(0));
        this.ephemeral = ephemeral;
        this.fallbackToEphemeral = fallbackToEphemeral;
    }

    public DatagramSocket bindSocket(int sendBuffer, int receiveBuffer) throws IOException {
        // Port 0 lets the OS choose; on this path the buffer sizes are not applied and no probe is
        // sent.
        if (ephemeral) {
            return new DatagramSocket(0);
        } else {
            // The lock is a shared PortBindLock.LOCK object rather than this instance, so every
            // binder using that lock scans one at a time.
            synchronized (PortBindLock.LOCK) {
                int mark = lastPort.get();
                int port = mark;
                // A null host makes InetSocketAddress use the wildcard address, so each candidate
                // binds on all local interfaces.
                InetAddress host = null;
                // walk the whole range once, starting after the last port handed out
                do {
                    if (portRestriction.isValid(port)) {
                        InetSocketAddress socketAddress = new InetSocketAddress(host, port);
                        DatagramSocket datagramSocket = null;
                        try {
                            // Created unbound so that reuse-address and the buffer sizes are set
                            // before bind, where they take effect.
                            datagramSocket = new DatagramSocket(null);
                            datagramSocket.setReuseAddress(false);
                            datagramSocket.setSendBufferSize(sendBuffer);
                            datagramSocket.setReceiveBufferSize(receiveBuffer);
                            datagramSocket.bind(socketAddress);
                            // A port that binds but fails the probe is closed and skipped, just
                            // like a bind failure.
                            if (probe(datagramSocket)) {
                                Log.debug(Thread.currentThread().getName() + " bound to: " + socketAddress);
                                // The next scan starts after the port just returned rather than at
                                // mark, so successive calls do not try the same port first.
                                lastPort.set(nextPort(datagramSocket.getLocalPort()));
                                return datagramSocket;
                            }
                            Log.debug(Thread.currentThread().getName() + " unreachable: " + socketAddress);
                            datagramSocket.close();
                        } catch (BindException e) {
                            if (datagramSocket != null) datagramSocket.close();
                            Log.debug(Thread.currentThread().getName() + " BindException: " + socketAddress);
                        } catch (SocketException e) {
                            if (datagramSocket != null) datagramSocket.close();
                            Log.debug(Thread.currentThread().getName() + " SocketException: " + socketAddress);
                        } catch (IOException e) {
                            if (datagramSocket != null) datagramSocket.close();
                            throw e;
                        }
                    }
                    port = nextPort(port);
                } while (port != mark);
            }
            // Reached after the lock is released, so creating the fallback socket does not hold up
            // other scans.
            if (fallbackToEphemeral) {
                return new DatagramSocket(0);
            } else {
                throw new BindException("Cannot find available UDP port in range " + portRange);
            }
        }
    }

    // Sends an empty datagram to the socket's own port and checks that it arrives.
    boolean probe(DatagramSocket datagramSocket) throws IOException {
        InetAddress hostAddress = LocalAddresses.getLocalAddress();
        InetSocketAddress socketAddress = new InetSocketAddress(hostAddress, datagramSocket.getLocalPort());
        byte[] sent = new byte[0];
        DatagramPacket sentPacket = new DatagramPacket(sent, sent.length, socketAddress);
        datagramSocket.send(sentPacket);
        byte[] data = new byte[256];
        DatagramPacket packet = new DatagramPacket(data, data.length);
        // Waits 50 ms for the datagram; a timeout is thrown from receive as an IOException and
        // makes the probe fail.
        datagramSocket.setSoTimeout(50);
        boolean received;
        try {
            datagramSocket.receive(packet);
            byte[] copyOfRange = Arrays.copyOfRange(data, 0, packet.getLength());
            // sent is empty, so this is true only for a zero-length datagram; a received datagram
            // carrying any data counts as a failed probe.
            received = Arrays.equals(sent, copyOfRange);
        } catch (IOException ignore) {
            received = false;
        }
        // 0 means no timeout, so the returned socket blocks on receive like a freshly created one.
        datagramSocket.setSoTimeout(0);
        return received;
    }

    int nextPort(int port) {
        return portRange.next(port);
    }
}
