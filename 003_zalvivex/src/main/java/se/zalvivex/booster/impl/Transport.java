/*
 * Binds a TCP server socket and, unless TCP-only, a UDP socket, then runs one daemon thread for
 * each. The accept thread wraps each incoming socket in a ConnectionImpl from the factory and
 * hands it to the ConnectionSink. The UDP thread passes each datagram that gets through the filter
 * to the FrameHandler, with no connection. bind() must run before start(), because bind() creates
 * the sockets and threads that start() launches; close() shuts the sockets so both loops end.
 * Message statistics reported to this transport are relayed to every listener added with
 * addListener.
 */
package se.zalvivex.booster.impl;

import java.io.EOFException;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.exceptions.InvalidLocalAddressException;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.NetworkAddresses;
import se.zalvivex.booster.util.NetworkAddresses2;

/**
 * A Transport transmits and receives raw messages between nodes.
 * It accepts TCP connections and reads UDP datagrams on threads of its own.
 */
public class Transport implements MessageStatsListener {
    private static final Logger log = Logger.getLogger(Transport.class.getName());

    static {
        Boolean.getBoolean("se.zalvivex.prti1516.tracePackets");
    }

    private final ConnectionSink connectionSink; // receives accepted connections
    private final FrameHandler frameHandler;
    /**
     * Builds a ConnectionImpl for each accepted socket; see handleSocket.
     */
    private final ConnectionImpl.ConnectionFactory connectionFactory;
    /**
     * Copy-on-write, so listeners can be added while notifySent and notifyReceived are iterating
     * the list.
     */
    private final List<MessageStatsListener> listeners = new CopyOnWriteArrayList<MessageStatsListener>();

    private ServerSocket serverSocket;  // where we listen for new connections
    private InetAddress boundAddress;  // the address used for the server socket

    private VNodeAddress localAddress;  // the local address
    /**
     * Prefix for the accept thread's log messages; set by bind().
     */
    private String label;
    private String name; // The name identifying this transport
    private Thread acceptThread; // The thread accepting new TCP connections
    private MessageFilter filter = MessageFilter.PASS_THROUGH; // filters incoming datagrams
    private DatagramSocket udpSocket;
    private Thread udpThread;
    /**
     * When true, bind() creates no UDP socket or thread, so udpSocket and udpThread stay null and
     * getUdpEndpoint() returns an empty string.
     */
    private boolean tcpOnly;
    /**
     * Only passed on to the connection factory for each accepted socket.
     */
    private boolean encrypted;
    /**
     * Address advertised for UDP: the one picked for the TCP socket, not the UDP socket's own
     * bound address.
     */
    private InetAddress udpAddress;
    private int udpPort;

    public Transport(ConnectionSink connectionSink, FrameHandler frameHandler, boolean tcpOnly, boolean encrypted, String name, ConnectionImpl.ConnectionFactory factory) {
        this.connectionSink = connectionSink;
        this.frameHandler = frameHandler;
        this.tcpOnly = tcpOnly;
        this.encrypted = encrypted;
        this.name = name;
        this.connectionFactory = factory;
        // Replaces the pass-through default, so a datagram reaches the frame handler only when its
        // magic number matches NodeMsg.MAGIC_INT.
        filter = new MagicFilter();
    }

    /**
     * Returns the advertised local address: the bound host, or the address chosen by pickAddress
     * when bound to all interfaces, with the port the server socket actually got, so port 0 yields
     * the port the system picked.
     */
    @NotNull
    public final VNodeAddress bind(int port, String addr, String label, int sendReceiveBufferSize) throws IOException {
        this.label = label;
        boundAddress = null;
        // 'All' in any letter case leaves boundAddress null, so the InetSocketAddress below is the
        // wildcard address and the socket listens on every interface.
        if (!addr.equalsIgnoreCase("All")) {
            try {
                boundAddress = NetworkAddresses2.requireLocalAddress(addr);
            } catch (UnknownHostException e) {
                throw new InvalidLocalAddressException("'" + addr + "' is not a valid local name");
            }
        }

        serverSocket = new ServerSocket();
        // Set before binding, because accepted sockets take their receive buffer size from the
        // server socket.
        serverSocket.setReceiveBufferSize(sendReceiveBufferSize);

        InetSocketAddress socketAddress = new InetSocketAddress(boundAddress, port);
        try
        {
            serverSocket.bind(socketAddress);
        }
        catch (BindException bind)
        {
            // Closes the unbound socket and rethrows with the attempted address appended, so a
            // port already in use reports which address and port failed.
            IoUtil.closeQuietly(serverSocket);
            throw new BindException(bind.getMessage() + " addr="+socketAddress);
        }

        // This check runs only after a successful bind, so the socket is closed again before the
        // exception leaves.
        if (boundAddress != null && boundAddress.isLoopbackAddress()) {
            IoUtil.closeQuietly(serverSocket);
            throw new IOException("Shouldn't bind to loopback address");
        }

        InetAddress inetAddress = pickAddress(serverSocket);
        localAddress = VNodeAddress.createVNodeAddress(inetAddress.getHostAddress(), serverSocket.getLocalPort());
        acceptThread = new Thread(new AcceptRunnable(), "Accept Thread for " + localAddress);
        // Daemon, so a transport that is never closed does not keep the JVM alive; the thread does
        // not run until start().
        acceptThread.setDaemon(true);

        // Create UDP socket and thread if necessary
        if (!tcpOnly) {
            // Port 0 lets the system choose a free port, which is read back into udpPort; the
            // socket is bound to all interfaces.
            udpSocket = new DatagramSocket(0);
            udpSocket.setSendBufferSize(sendReceiveBufferSize);
            // Fixed at 64 KiB to match the reader's buffer, whatever sendReceiveBufferSize is.
            udpSocket.setReceiveBufferSize(65536);
            udpAddress = inetAddress;
            udpPort = udpSocket.getLocalPort();

            // Thread will exit when udpSocket is closed
            udpThread = new Thread(new UdpSocketRunnable(), "UDP Reader Thread for " + udpAddress + ":" + udpPort);
            udpThread.setDaemon(true);
        }

        return localAddress;
    }

    private static InetAddress pickAddress(ServerSocket serverSocket) throws UnknownHostException {
        InetAddress address = serverSocket.getInetAddress();
        // When the server socket is on the wildcard address, this advertises the first address
        // NetworkAddresses returns for the Booster.adapterBlacklist system property instead.
        return (isAnyAddress(address))
                ? NetworkAddresses.findAddressesByAdapter(System.getProperty("Booster.adapterBlacklist", ""))[0]
                : address;
    }

    private static boolean isAnyAddress(InetAddress address) {
        // ORs all bytes together, and the result is 0 only when every byte is 0: the IPv4
        // wildcard's four zero bytes give 0, while any nonzero byte leaves a set bit.
        byte[] bytes = address.getAddress();
        int part = 0;
        for (int i = 0; i < bytes.length; i++) {
            part |= bytes[i];
        }
        return part == 0;
    }

    public final void start() {
        // Requires bind() first, since acceptThread is null until then.
        acceptThread.start();

        // Null when the transport is TCP-only.
        if (udpThread != null) {
            udpThread.start();
        }
    }

    public final void close() {
        // Closing the sockets first makes the blocked accept() and receive() calls throw
        // SocketException, which ends both loops before joinThread is called on the threads.
        IoUtil.closeQuietly(serverSocket);
        IoUtil.closeQuietly(udpSocket);

        ThreadJoiner.joinThread(acceptThread);
        ThreadJoiner.joinThread(udpThread);
    }

    public final void sendDatagram(DatagramPacket datagram) throws IOException {
        // Works only after bind() on a transport that is not TCP-only; otherwise udpSocket is
        // null.
        udpSocket.send(datagram);
    }

    public final VNodeAddress resolve(VNodeAddress vNodeAddress) throws UnknownHostException {
        final String explicitHostName = vNodeAddress.getHost();
        final int explicitPort = vNodeAddress.getPort();

        // Keeps the given port and replaces the host with the numeric form of the address
        // NetworkAddresses2 resolves for it.
        InetAddress inetAddress = NetworkAddresses2.resolveAddress(explicitHostName);
        return VNodeAddress.createVNodeAddress(inetAddress.getHostAddress(), explicitPort);
    }

    public final String getName() {
        return name;
    }

    public final VNodeAddress getLocalAddress() {
        return localAddress;
    }

    public final void addListener(MessageStatsListener listener) {
        listeners.add(listener);
    }

    private void notifySent(NodeMsg msg, Connection conn, long toTime) {
        for (MessageStatsListener statsListener : listeners) {
            statsListener.onMessageSent(msg, conn, toTime);
        }
    }

    private void notifyReceived(NodeMsg msg, Connection conn, long now) {
        for (MessageStatsListener statsListener : listeners) {
            statsListener.onMessageReceived(msg, conn, now);
        }
    }

    @Override
    public final void onMessageReceived(NodeMsg msg, Connection conn, long now) {
        notifyReceived(msg, conn, now);
    }

    @Override
    public final void onMessageSent(NodeMsg msg, Connection conn, long now) {
        notifySent(msg, conn, now);
    }

    public final InetAddress getBoundAddress() {
        return boundAddress;
    }

    private final class AcceptRunnable implements Runnable {
        @Override
        public final void run() {
            // Runs until accept() throws SocketException. Any other failure, including an
            // InterruptedException from handling a socket, is caught, and the loop waits for the
            // next connection.
            while (true) {
                try {
                    Socket sock = serverSocket.accept();
                    handleSocket(sock);
                } catch (SocketException e) {
                    // This can be invoked when Transport.close() is called and is normal
                    break;
                } catch (IOException e) {
                    log.log(Level.WARNING, label + " - Accept failed", e);
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    // Ignore
                } catch (Throwable t) {
                    log.log(Level.WARNING, label + " - Unexpected exception", t);
                }
            }
        }

        private void handleSocket(Socket sock) throws IOException, InterruptedException {
            log.info(label + " - Accepting connection on " + sock);

            // Each connection gets the local TCP address and the UDP endpoint string, which is
            // empty when TCP-only; the socket is attached before the sink sees the connection.
            ConnectionImpl connection = connectionFactory.create(frameHandler, localAddress, getUdpEndpoint(), Transport.this, tcpOnly, encrypted);
            connection.acceptSocket(sock);
            connectionSink.accept(connection);
        }

    }

    /**
     * The UDP socket thread.
     * <p/>
     * The source address of received packets is ignored; each datagram is passed on
     * to the frame handler without a connection.
     */
    private final class UdpSocketRunnable implements Runnable {
        @Override
        public final void run() {
            // Reused for every receive; 65536 bytes covers the largest possible UDP datagram.
            byte[] bytes = new byte[65536];
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length);

            while (true) {
                try {
                    packet.setLength(bytes.length); // reset length which is shrunk after each call to receive()
                    udpSocket.receive(packet);

                    // Copy bytes from datagram
                    byte[] buffer = new byte[packet.getLength()];
                    // Copies only the received length, because the next receive overwrites bytes;
                    // a 300-byte datagram yields a 300-byte buffer.
                    System.arraycopy(bytes, 0, buffer, 0, buffer.length);

                    handleDatagram(buffer, null);
                } catch (SocketException e) {
                    // This can be invoked when Transport.close() is called and is normal
                    break;
                } catch (EOFException e) {
                    log.log(Level.WARNING, "EOFException in socket thread", e);
                } catch (IOException e) {
                    log.log(Level.WARNING, "IOException in socket thread", e);
                }
            }
        }

        private void handleDatagram(byte[] buffer, Connection connection) {
            // The connection is always null here, since datagrams are not tied to a connection.
            NodeMsg msg = new NodeMsg(buffer, connection);

            // Allow intercepting of messages
            NodeMsg result = filter.filter(msg);
            if (result == null) {
                // Message discarded by filter
                return;
            }

            // Passes the filtered message's buffer on, again with a null connection.
            frameHandler.onFrame(result.getBuffer(), null);
        }
    }


    /**
     * @return "host:port" of the UDP socket, or an empty string when TCP only
     */
    public final String getUdpEndpoint() {
        // With udpPort 40123, for example, the result is the picked host address followed by
        // ':40123'.
        if (tcpOnly) return "";
        return udpAddress.getHostAddress() + ":" + udpPort;
    }
}
