package se.zalvivex.booster.impl;

import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.exceptions.InvalidLocalAddressException;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.HostResolver;
import se.zalvivex.booster.util.LookupResult;
import se.zalvivex.booster.util.PortRange;
import se.zalvivex.booster.util.IoUtils;
import se.zalvivex.booster.util.ThreadUtils;
import se.zalvivex.booster.util.network.LocalAddresses;

/**
 * Opens server sockets for endpoint and executes the accepts, and returns Connection objects.
 */
public class SocketTransport implements ConnectionListener, NodeEndpoint {
    private static final Logger log = Logger.getLogger(SocketTransport.class.getName());
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private String peerName;
    private final ConnectionAcceptor registry;
    private final MessageHandler handler;
    private VNodeAddress localAddress;
    private DatagramSocket udpSocket;
    private InetAddress udpAddress;
    private int udpPort;
    private Thread udpThread;
    private final boolean udpDisabled;
    private final boolean allowIncoming;
    private final String nodeName;
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final boolean anyAddress;
    private InetAddress bindAddress;
    private InetAddress serverBindAddress;
    private InetAddress localInetAddress;
    private MessageFilter filter = MessageFilter.DEFAULT;
    private final ConnectionImpl.ConnectionFactory implFactory;

    /**
     * Incoming datagrams pass through a StandardMessageFilter rather than MessageFilter.DEFAULT.
     */
    public SocketTransport(ConnectionAcceptor registry, MessageHandler handler, boolean udpDisabled, boolean useSSL, boolean allowIncoming, String nodeName, boolean anyAddress, ConnectionImpl.ConnectionFactory implFactory) {
        this.registry = registry;
        this.handler = handler;
        this.udpDisabled = udpDisabled;
        this.allowIncoming = allowIncoming;
        this.nodeName = nodeName;
        this.implFactory = implFactory;
        this.filter = new StandardMessageFilter();
        this.anyAddress = anyAddress;
    }

    /**
     * Binds new listening sockets using the specified parameters. An accept thread is also created. The acceptor will notify the registry on each new connection.
     */
    @Override
    public VNodeAddress bind(String host, PortRange serverPortRange, PortRange udpPortRange, final String name, int timeout) throws IOException {
        this.peerName = name;
        // Must run first: it sets bindAddress and serverBindAddress, which the steps below read.
        resolveBindAddress(host);
        PortBindLock serverLocker = new PortBindLock(serverPortRange, false);
        // serverBindAddress is null when the host is "localhost" or "all", or when anyAddress is
        // set.
        serverSocket = serverLocker.bindServerSocket(serverBindAddress, 0, timeout);
        // The advertised address is the resolved bind address if there is one, otherwise the
        // default local address. This holds even when anyAddress makes the server listen on null.
        if (bindAddress != null) {
            localInetAddress = bindAddress;
        } else {
            localInetAddress = LocalAddresses.getDefault();
        }
        localAddress = VNodeAddress.createVNodeAddress(localInetAddress.getHostAddress(), serverSocket.getLocalPort());
        // The threads are only created here. start() runs them, so bind must be called before
        // start.
        this.acceptThread = new Thread(new TcpAcceptor(), "Accept Thread for " + localAddress);
        // Daemon threads, so neither reader keeps the JVM alive on its own.
        acceptThread.setDaemon(true);
        if (!udpDisabled) {
            UdpPortBinder udpBinder = new UdpPortBinder(udpPortRange, PortRestriction.All, false, false);
            // Uses the same 0x10000 value as the UdpReader receive buffer.
            udpSocket = udpBinder.bindSocket(timeout, 0x10000);
            // May be null, in which case getUdpEndpoint reports a null host with the bound port.
            udpAddress = bindAddress;
            udpPort = udpSocket.getLocalPort();
            this.udpThread = new Thread(new UdpReader(), "UDP Reader Thread for " + udpAddress + ":" + udpPort);
            udpThread.setDaemon(true);
        }
        return localAddress;
    }

    /**
     * Resolves the local bind address from the given host reference.
     */
    protected void resolveBindAddress(String host) throws IOException {
        this.bindAddress = null;
        // "localhost" and "all" both leave bindAddress null. A lookup that resolves to loopback is
        // rejected further down.
        if (host.equalsIgnoreCase("localhost")) {
            this.bindAddress = null;
        } else if (host.equalsIgnoreCase("all")) {
            this.bindAddress = null;
        } else {
            LookupResult localAddr = LocalAddresses.lookup(host);
            // An adapter reference that matches several local addresses is refused, and the
            // message lists the matches.
            if (localAddr.isAmbiguous()) {
                throw new InvalidLocalAddressException("'" + host + "' is not a unique local adapter reference: " + localAddr.getMatches());
            }
            bindAddress = (InetAddress) localAddr.getValue();
            // The lookup value may be null. That case passes through and leaves bindAddress null.
            if (bindAddress != null && bindAddress.isLoopbackAddress()) {
                throw new IOException("Shouldn't bind to loopback address");
            }
        }
        // With anyAddress the server socket listens without a specific address, while bindAddress
        // is still reported as the local address.
        if (anyAddress) {
            serverBindAddress = null;
        } else {
            serverBindAddress = bindAddress;
        }
    }

    /**
     * Starts the accept and UDP reader threads.
     */
    @Override
    public void start() {
        acceptThread.start();
        if (udpThread != null) {
            udpThread.start();
        }
    }

    /**
     * Stops the accept and UDP reader threads.
     */
    @Override
    public void stop() {
        /* Closing sockets will cause io-exceptions in the threads. */
        IoUtils.closeQuietly(serverSocket);
        IoUtils.closeQuietly(udpSocket);
        // The sockets are closed first, so a blocked accept() or receive() throws SocketException
        // and its loop returns.
        ThreadUtils.stop(acceptThread, false);
        ThreadUtils.stop(udpThread, false);
    }

    public void sendDatagram(DatagramPacket packet) throws IOException {
        // udpSocket is set only by bind, and only when UDP is enabled.
        udpSocket.send(packet);
    }

    /**
     * Resolves the host address portion of the given VNodeAddress to a numeric host address.
     *
     * @param address an inet address.
     * @return the resolved inet address.
     * @throws UnknownHostException if the host address is not valid
     */
    @Override
    public VNodeAddress resolveAddress(VNodeAddress address) throws UnknownHostException {
        final String host = address.getHost();
        final int port = address.getPort();
        // Only the host is replaced by its numeric form; the port is kept.
        final String resolvedAddr = HostResolver.resolve(host).getHostAddress();
        return VNodeAddress.createVNodeAddress(resolvedAddr, port);
    }

    /**
     * Returns the node name.
     *
     * @return the node name
     */
    @Override
    public String getNodeName() {
        return nodeName;
    }

    /**
     * Returns the local address that this endpoint listens on.
     *
     * @return the local address of the socket that this endpoint listens on.
     */
    public VNodeAddress getLocalAddress() {
        return localAddress;
    }

    /**
     * Adds a connection listener to this endpoint that will relay messages from each connection to the given listener.
     *
     * @param listener the connection listener to add.
     */
    @Override
    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so a listener added during a callback does
     * not affect the current pass.
     */
    private void relayMessage(NodeMsg msg, Connection connection, long timestamp) {
        for (ConnectionListener listener : listeners) {
            listener.onOutgoing(msg, connection, timestamp);
        }
    }

    private void notifyConnection(Connection connection, long timestamp, long value) {
        for (ConnectionListener listener : listeners) {
            listener.onConnectionEvent(connection, timestamp, value);
        }
    }

    private void notifyMessage(NodeMsg msg, Connection connection, long timestamp) {
        for (ConnectionListener listener : listeners) {
            listener.onMessage(msg, connection, timestamp);
        }
    }

    /**
     * Callback from entity connections to this endpoint. Called when a message has been received.
     */
    @Override
    public void onMessage(NodeMsg msg, Connection connection, long timestamp) {
        notifyMessage(msg, connection, timestamp);
    }

    /**
     * Callback from entity connections for outgoing messages.
     */
    @Override
    public void onOutgoing(NodeMsg msg, Connection connection, long timestamp) {
        relayMessage(msg, connection, timestamp);
    }

    /**
     * Callback from entity connections to notify of connection events.
     */
    @Override
    public void onConnectionEvent(Connection connection, long timestamp, long value) {
        notifyConnection(connection, timestamp, value);
    }

    /**
     * Returns the InetAddress that this node is bound to, or <code>null</code> if no specific address was resolved.
     *
     * @return the bind address
     */
    @Override
    public InetAddress getBindAddress() {
        return bindAddress;
    }

    /**
     * Accepts until the server socket is closed. Only SocketException ends the loop; other
     * failures are logged and accepting continues.
     */
    private class TcpAcceptor implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    handleSocket(serverSocket.accept());
                } catch (SocketException e) {
                    return;
                } catch (EOFException ignore) {
                } catch (IOException e) {
                    log.log(Level.WARNING, peerName + " - Accept failed", e);
                    e.printStackTrace();
                } catch (InterruptedException ignore) {
                } catch (Throwable e) {
                    log.log(Level.WARNING, peerName + " - Unexpected exception", e);
                } // end try
            } // end while true
        }

        private void handleSocket(Socket socket) throws IOException, InterruptedException {
            log.info(peerName + " - Accepting connection on " + socket);
            // Each accepted socket gets its own ConnectionImpl with this transport as its
            // listener, so connection callbacks fan out to the registered listeners.
            boolean accepted = false;
            try {
                ConnectionImpl impl = implFactory.create(handler, localAddress, getUdpEndpoint(), SocketTransport.this, udpDisabled, allowIncoming);
                impl.attachSocket(socket);
                registry.accept(impl);
                accepted = true;
            } finally {
                if (!accepted) {
                    try {
                        socket.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
    }

    /**
     * Reads datagrams into one reused 0x10000-byte buffer and hands each payload on as its own
     * array.
     */
    private class UdpReader implements Runnable {
        @Override
        public void run() {
            MessageHandler messageHandler = handler;
            final int maxLength = 0x10000;
            byte[] buffer = new byte[maxLength];
            int previousLength = buffer.length;
            DatagramPacket packet = new DatagramPacket(buffer, previousLength);
            while (true) {
                try {
                    // receive() shrinks the packet length to the size of the datagram. Without
                    // this reset, a later datagram would be cut to the size of the previous one.
                    packet.setLength(previousLength);
                    udpSocket.receive(packet);
                    // The copy is needed because the next receive overwrites the shared buffer.
                    // Example: a 200-byte datagram yields a 200-byte array.
                    byte[] result = new byte[packet.getLength()];
                    System.arraycopy(buffer, 0, result, 0, result.length);
                    handleDatagram(result, null);
                } catch (SocketException ignore) {
                    return;
                } catch (EOFException e) {
                    log.log(Level.WARNING, "EOFException in socket thread", e);
                } catch (IOException e) {
                    log.log(Level.WARNING, "IOException in socket thread", e);
                } // end try
            } // end while true
        }

        private void handleDatagram(byte[] bytes, Connection conn) {
            NodeMsg msg = new NodeMsg(bytes, conn);
            // The filter may return null to drop the message.
            msg = filter.filter(msg);
            if (msg == null) {
                return;
            }
            long timestamp = System.currentTimeMillis();
            // Listeners are notified before the handler. Datagrams carry no connection, so null is
            // passed.
            notifyMessage(msg, null, timestamp);
            handler.handleMessage(msg.getBuffer(), null);
        }
    }

    /**
     * Returns the udp endpoint
     *
     * @return the UDP endpoint, or null if UDP is disabled
     */
    @Override
    public VNodeAddress getUdpEndpoint() {
        // Null only when UDP is disabled. A null udpAddress gives an endpoint with a null host.
        if (udpDisabled) {
            return null;
        } else if (udpAddress == null) {
            return VNodeAddress.createVNodeAddress(null, udpPort);
        }//end if
        return VNodeAddress.createVNodeAddress(udpAddress.getHostAddress(), udpPort);
    }
}
