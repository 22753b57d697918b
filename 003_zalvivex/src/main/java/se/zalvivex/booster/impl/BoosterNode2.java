/*
 * Runs one Booster network node: it binds a Transport, keeps a ConnectionTable of live peer
 * connections, and performs the handshake for both outgoing and incoming connections. Outgoing
 * calls go through connect to doConnect, which opens a connection, writes an AddressRegisterMsg
 * and reads an EndpointListMsg back. Incoming connections arrive at the inner
 * MyConnectionManager.accept, which reads the AddressRegisterMsg and answers with an
 * EndpointListMsg. Both sides compare tie-breaker strings so that, between two nodes, the one
 * whose tie-breaker sorts higher drops its own outgoing connection and waits for the other to ring
 * back. start2 must run before any connecting or accepting, because it sets the local address,
 * realm and tie-breaker that the handshake reads. Message sizes reported through the stats
 * callbacks are summed into rolling one-minute inbound and outbound statistics.
 */
package se.zalvivex.booster.impl;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

import se.zalvivex.booster.ConnectionInfo;
import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.msgs.AddressRegisterMsg;
import se.zalvivex.booster.impl.msgs.EndpointListMsg;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.HexDump;
import se.zalvivex.booster.util.KeyedLocks;
import se.zalvivex.booster.util.RollingStats;

/**
 * A node running the Booster application.
 * <p/>
 * Requires an implementation of ConnectionListener to handle connecting events.
 */
class BoosterNode2 implements ConnectionEvents, MessageStatsListener {

    private static final Logger LOG = Logger.getLogger(BoosterNode2.class.getName());
    /**
     * Read once at class load from a system property; when set, every frame received in onFrame is
     * printed with its length and a hex dump.
     */
    private static final boolean tracePackets = Boolean.getBoolean("se.zalvivex.prti1516.tracePackets");
    /**
     * When set, handleIncoming answers a peer on the ringback path without first asking the
     * handler whether that address is acceptable.
     */
    private static final boolean dontVerifyRingback = Boolean.getBoolean("se.zalvivex.booster.dontVerifyRingback");


    private final Transport transport;
    /**
     * Live connections keyed by remote address; also searched by remote guid to reuse an existing
     * connection or to find a ringback connection.
     */
    private final ConnectionTable connections = new ConnectionTable();
    private String name;
    /**
     * Stays NO_ADDRESS until start2 binds the transport.
     */
    @NotNull
    private VNodeAddress localAddress = VNodeAddress.NO_ADDRESS;
    /**
     * The applications handler. Will be notified
     * about things that happen in this node.
     */
    private final ConnectionListener handler;
    /**
     * Filled by start2 from the transport after binding; localTieBreaker is compared with the
     * peer's guid to decide which side keeps a connection, so a handshake before start2 has no
     * tie-breaker to compare.
     */
    private String localRealm;
    private String localTieBreaker;
    private final boolean allowDirect;
    private final boolean natHandling;
    private boolean secure;
    /**
     * Base capabilities sent in every handshake; setCapabilities replaces the whole set, and
     * buildHandshake works on a copy so per-call additions never change it.
     */
    private Set<String> capabilities;

    private final MyConnectionManager connectionManager = new MyConnectionManager();
    private final ReentrantLock _lock = new ReentrantLock();
    private final RollingStats inStats = new RollingStats(60, 1000l);    // 1 min rolling period with 1 sec granularity
    private final RollingStats outStats = new RollingStats(60, 1000l);
    /**
     * Per-address locks used by connect, so two threads connecting to the same address run
     * doConnect one after the other and the second one finds the first one's connection in the
     * table.
     */
    private final KeyedLocks addressLocks = new KeyedLocks();
    /**
     * Null unless Advertised.address is configured; when set it replaces the socket's bound
     * address in outgoing handshakes and in the greetings sent to accepted peers.
     */
    private VNodeAddress advertisedAddress;
    private int sendBufferSize;
    private ConnectionImpl.ConnectionFactory connectionFactory;


    /**
     * Create a Booster
     *
     * @param handler         the application object that will be notified
     *                        about network events through the call backs.
     * @param allowDirectIn   true if this node can send directly to other nodes.
     * @param natHandlingIn   true if NAT handling is enabled, in which case ringback connections
     *                        are not supported when connecting.
     * @param tcpOnly         TCP connections only
     * @param label           name of this node
     * @param capabilities    describe what this node can do
     * @param connectionFactory creates the connections of this node
     */
    BoosterNode2(ConnectionListener handler, boolean allowDirectIn, boolean natHandlingIn, boolean tcpOnly, String label, Set<String> capabilities, ConnectionImpl.ConnectionFactory connectionFactory) {
        this.handler = handler;
        this.allowDirect = allowDirectIn;
        this.natHandling = natHandlingIn;
        this.capabilities = capabilities;
        this.connectionFactory = connectionFactory;
        // The transport gets the inner ConnectionSink and this node, plus the same
        // connectionFactory that openConnection uses.
        transport = new Transport(connectionManager, this, allowDirectIn, tcpOnly, label, this.connectionFactory);
        transport.addListener(this);
    }


    /**
     * Starts the network node.
     *
     * @param config configuration properties
     * @return Who and where this local node is.
     * @throws IOException if the address cannot be bound.
     */
    public final VNodeAddress start2(Properties config) throws IOException {
        name = config.getProperty("Name");

        String port = config.getProperty("IP.port");
        int p;
        try {
            // A missing port gives 0; a non-numeric one is rethrown as UnknownHostException, which
            // is an IOException and so fits the declared throws clause.
            p = HexDump.parseIntOrDefault(port, 0);
        } catch (NumberFormatException e) {
            throw new UnknownHostException("Invalid requested port: " + port);
        }
        String host = config.getProperty("IP.host");
        // Defaults to 32768 bytes when the property is absent; the value is handed to bind.
        sendBufferSize = HexDump.parseIntOrDefault(config.getProperty("Booster.sendBufferSize"), 32768);    // 32K
        HexDump.parseIntOrDefault(config.getProperty("Booster.queueLength"), 50);
        localAddress = transport.bind(p, host, name, sendBufferSize);
        localRealm = transport.getUdpEndpoint();
        localTieBreaker = transport.getName();

        // An empty or absent Advertised.address leaves advertisedAddress null, so handshakes fall
        // back to each connection's bound address.
        String sa = config.getProperty("Advertised.address", "");
        if (sa.length() != 0) {
            advertisedAddress = VNodeAddress.createVNodeAddress(sa);
        } else {
            advertisedAddress = null;
        }

        return localAddress;
    }


    public final void stop() {
        transport.start();
    }


    public final void shutdown() {
        transport.close();

        // The transport is closed first, then each connection in the table is closed, and finally
        // the table is emptied.
        for (Connection conn : connections.getAll()) {
            Connection conn2 = conn;
            conn2.close();
        }

        connections.clear();
    }


    /** Start a thread that periodically wakes up
     *  and closes a connection, forcing lazy reconnection.
     */
    final void startKeepAlive() {
        // The scheduler's daemon thread sleeps between 2 and 12 seconds per round and closes the
        // socket of one randomly chosen connection from this table.
        KeepAliveScheduler.start(connections);
    }



    /**
     * @param node who to connect to
     * @return the established connection
     * @throws IOException if the the connection could not be established
     */
    public final Connection connect(VNodeAddress node) throws IOException, InterruptedException {
        // Same as connect(node, false): a plain attempt that may end in waiting for a ringback.
        return connect(node, false);
    }


    /**
     * @param node who to connect to
     * @return the established connection
     * @throws IOException if the the connection could not be established
     */
    public final Connection connect(VNodeAddress node, boolean check_ringback) throws IOException, InterruptedException {
        // The lock is keyed on the address as given, before resolution; the finally block releases
        // it even when doConnect throws.
        addressLocks.lock(node);            // Serialize connection attempts per address
        try {
            return doConnect(node, check_ringback, capabilities);
        } finally {
            addressLocks.unlock(node);
        }
    }


    private Connection doConnect(VNodeAddress address, boolean check_ringback, Set<String> extraCaps)
            throws IOException, InterruptedException {

        // The unresolved address is kept for the acceptance check and the protocol-version log,
        // while the resolved one is the connection table key.
        VNodeAddress from = address;
        address = transport.resolve(address);

        ConnectionImpl conn;
        conn = (ConnectionImpl) connections.get(address);
        if (conn != null) {
            // A table entry that is already DISCONNECTED is not reused; it is reported as an
            // IllegalStateException.
            if (conn.getState() == ConnectionInfo.State.DISCONNECTED) {
                throw new IllegalStateException("Found DISCONNECTED connection");
            }
            LOG.info(name + " - Using old connection for " + address);
            return conn;
        }

        LOG.info(name + " - Attempting connection to node " + address);
        conn = openConnection(address);

        // The handshake carries either the configured advertised address or this socket's bound
        // address.
        AddressRegisterMsg out = buildHandshake(check_ringback, extraCaps, resolveLocalAddress(conn));
        EndpointListMsg greeting;
        // Each failure while writing the handshake or reading the greeting closes the new
        // connection and is rethrown as ConnectException: a timeout, an EOF (reported as a
        // rejection by the peer), or any other IOException.
        try {
            // Acquire connection
            conn.writeMessage(out);
            byte[] msg = conn.readMessage();
            greeting = new EndpointListMsg(msg, null);
        } catch (SocketTimeoutException e) {
            LOG.info(name + " - Timeout in connection attempt to " + address);
            conn.close();
            throw new ConnectException("Timeout in connection attempt to " + address);
        } catch (EOFException e) {
            LOG.info(name + " - Connection attempt rejected by " + address);
            conn.close();
            throw new ConnectException("Connection attempt rejected by " + address);
        } catch (IOException e) {
            LOG.info(name + " - Connection attempt failed to " + address);
            conn.close();
            throw new ConnectException("Connection attempt failed to " + address);
        }

        // A version mismatch is only logged, and the handshake goes on.
        checkProtocolVersion(from, greeting.getName());
        // In the greeting, getType carries the peer's guid and getTags its capabilities.
        String remoteGuid = greeting.getType();
        Set<String> remoteCaps = greeting.getTags();

        {
            // Use an existing connection with the same remote guid instead of the new one.
            Connection existing = connections.findByRemoteGuid(remoteGuid);
            // If a connection to the same peer guid is already in the table, the new socket is
            // closed and that existing connection is returned.
            if (existing != null) {
                LOG.info(name + " - Found existing connection " + existing);
                conn.close();
                return existing;
            }
        }

        // The handler's onRoute decides acceptance from the unresolved address, the peer's tags
        // and description; the final flag is true on this outgoing side.
        boolean isAcceptable = connectionManager.isAcceptable(from, remoteCaps, greeting.getDescription(), true);
        if (!isAcceptable) {
            LOG.info(name + " - Connection attempt to unacceptable " + address + " aborted");
            conn.close();
            throw new ConnectException(name + " - Connection attempt to unacceptable " + address + " aborted");
        }

        // backward is true when the local tie-breaker sorts before the peer's guid. With local "a"
        // and peer "b" it is true and this side keeps the connection; with local "b" and peer "a"
        // it is false, so unless check_ringback is set this side closes it and waits for "a" to
        // connect back.
        boolean backward = localTieBreaker.compareTo(remoteGuid) < 0;
        if (!check_ringback && !backward) {

            // The peer rings back; close this handshake connection first.
            conn.close();

            // When NAT handling is on, ringback is refused outright; the handshake socket is
            // already closed at this point.
            if (natHandling) {
                LOG.info(name + " - Connect: Ringback not supported with NAT handling enabled");
                throw new ConnectException("Ringback not supported with NAT handling enabled");
            }

            return awaitRingback(remoteGuid, address);
        } else {
            // The peer's capabilities and greeting are applied to the connection before it is
            // added to the table.
            conn.setCapabilities(remoteCaps);
            conn.onGreeting(greeting);

            addConnection(address, conn);

            LOG.info(name + " - Using new connection " + conn);

            return conn;
        }
    }

    /**
     * Builds a copy of the base capabilities plus extraCaps; with check_ringback the copy also
     * gets "highTie", which makes the accepting side skip its ringback branch, and the tie-breaker
     * is sent with a "!" prefix.
     */
    private AddressRegisterMsg buildHandshake(boolean check_ringback, Set<String> extraCaps, VNodeAddress localAddress) {

        Set<String> caps = new HashSet<>(capabilities);
        String tb = localTieBreaker;
        if (check_ringback) {
            caps.add("highTie");
            tb = "!" + tb;
        }
        caps.addAll(extraCaps);

        return new AddressRegisterMsg(localAddress, tb, localRealm, caps);
    }


    /**
     * Polls the table every 100 ms for a connection with the matching remote guid, throwing
     * ConnectException after about 20 seconds; that connection is opened by the peer and added
     * here by completeAccept.
     */
    private Connection awaitRingback(final String remoteGuid, final VNodeAddress address) throws ConnectException, InterruptedException {
        Connection ringback;
        LOG.info(name + " - Waiting for ringback connection from " + address);
        long now = System.currentTimeMillis();
        long then = now + 20000;
        while ((ringback = connections.findByRemoteGuid(remoteGuid)) == null) {
            if (System.currentTimeMillis() > then) {
                throw new ConnectException("Ringback timeout");
            }
            Thread.sleep(100);
        }
        LOG.info(name + " - Using ringback connection " + ringback);
        return ringback;
    }


    private VNodeAddress resolveLocalAddress(Connection conn) {     // Converts local address to external address
        if (advertisedAddress != null) {
            return advertisedAddress;
        }

        return conn.getBoundAddress();
    }


    /**
     * The expected version is fixed at "20"; a mismatch logs a severe message and does not throw.
     */
    private static void checkProtocolVersion(VNodeAddress node, String peerVersion) {
        String ourVersion = "20";
        if (!peerVersion.equals(ourVersion)) {
            LOG.severe(
                "Protocol version " + peerVersion + " from " + node + " doesn't match local protocol version " + ourVersion
            );
        }
    }


    /**
     * Each attempt creates a new connection from the factory with this node's local address,
     * realm, transport and flags, then connects it; the callers close it when the handshake fails.
     */
    private ConnectionImpl openConnection(VNodeAddress address) throws IOException, InterruptedException {

        ConnectionImpl con;
        con = connectionFactory.create(this, localAddress, localRealm, transport, allowDirect, secure);

        con.connect(address);

        return con;
    }


    @Override
    public final void onFrame(byte[] frame, Connection conn) {
        if(tracePackets) {
            int frameLength = frame.length;
            System.out.println("VNode.recv:  (" + frameLength + ") " + HexDump.dump(frame));
        }
        // Each frame goes to the handler together with this node and the connection it came on.
        handler.onData(frame, this, conn);
    }


    public final void closeConnection(Connection conn) {
        conn.close();
        handler.onConnect(this, conn);
        connections.remove(conn);
    }


    @Override
    public final void onConnection(Connection conn) {
        handler.onConnect(this, conn);
        connections.remove(conn);
    }


    @NotNull
    public final VNodeAddress getLocalAddress() {
        return localAddress;
    }


    public final Collection<Connection> getConnections() {
        return connections.getAll();
    }


    public final Connection connectTo(VNodeAddress address) throws IOException, InterruptedException {
        // Identity comparison against the NO_ADDRESS constant; such a request is logged and
        // answered with null rather than an exception.
        if(address == VNodeAddress.NO_ADDRESS) {

            // Safety valve
            LOG.severe(name + " - Attempting connection to invalid address");
            return null;
        }

        return connect(address);
    }


    private void addConnection(VNodeAddress remote, Connection conn) {
        LOG.info(name + " - Adding connection for node " + remote);
        // Outgoing connections are stored under the resolved remote address, incoming ones under
        // the node address chosen in handleIncoming.
        connections.put(remote, conn);
    }


    /**
     * Iterates over all connections without acting on them.
     */
    public final void touchConnections() {
        for(Connection con : connections.getAll()) {
        }
    }


    /**
     * Ask local node to resolve an address
     * @param peerAddress the address to resolve
     * @return The resolved address
     * @throws UnknownHostException if the address couldn't be resolved.
     */
    public final VNodeAddress resolveAddress(VNodeAddress peerAddress) throws UnknownHostException {
        return transport.resolve(peerAddress);
    }


    @Override
    public final void onMessageReceived(NodeMsg msg, Connection connection, long receiverTimestamp) {
        // Only the message size is recorded, placed by the receiver's timestamp in the one-minute
        // window.
        inStats.add(msg.getMessageSize(), receiverTimestamp);
    }


    @Override
    public final void onMessageSent(NodeMsg msg, Connection connection, long senderTimestamp) {
        outStats.add(msg.getMessageSize(), senderTimestamp);
    }


    public final RollingStats.RollingReport getInReport(int delta) {
        return inStats.report(delta);
    }


    public final RollingStats.RollingReport getOutReport(int delta) {
        return outStats.report(delta);
    }


    public final void setCapabilities(Set<String> caps) {
        capabilities = caps;
    }


    /**
     * Runs the accepting side of the handshake, using the node's name, natHandling,
     * localTieBreaker, capabilities and connection table.
     */
    private final class MyConnectionManager implements ConnectionSink {

        public final boolean isAcceptable(VNodeAddress connectTo, Set<String> remoteEndpoints, String description, boolean accepted) {
            // Delegates to the handler's onRoute; the accepting side passes false as the last
            // flag.
            return handler.onRoute(BoosterNode2.this, connectTo, remoteEndpoints, description, accepted);
        }


        /**
         * Handles an incoming connection.
         */
        @Override
        public final void accept(ConnectionImpl connection) {
            // Every failure closes the incoming connection; an interrupt also sets the thread's
            // interrupt flag again so the caller can still see it.
            try {
                handleIncoming(connection);
            } catch(SocketTimeoutException e) {
                LOG.log(Level.INFO, name + " - Accept failed. Timeout.");
                connection.close();
            } catch(SocketException e) {
                LOG.log(Level.INFO, name + " - Accept failed. Connection reset.");
                connection.close();
            } catch(IOException e) {
                LOG.log(Level.WARNING, name + " - Accept failed", e);
                connection.close();
            } catch(InterruptedException e) {
                LOG.log(Level.INFO, name + " - Accept interrupted", e);
                connection.close();
                Thread.currentThread().interrupt();
            }
        }


        private void handleIncoming(ConnectionImpl connection)
                throws IOException, InterruptedException {

            // The first message on an incoming connection is read as the peer's
            // AddressRegisterMsg.
            byte[] msg = connection.readMessage();
            AddressRegisterMsg registerMsg = new AddressRegisterMsg(msg, connection);

            VNodeAddress nodeAddress;
            // With NAT handling, the address seen on the socket is used for the acceptance check
            // and the table key; the self-reported address is still stored as peer address and is
            // the one any ringback connects to.
            nodeAddress = natHandling ? connection.getRemoteVNodeAddress() : registerMsg.getAddress();
            VNodeAddress peerAddress = registerMsg.getAddress();
            connection.setPeerAddress(peerAddress);
            boolean highTie = registerMsg.getCapabilities().contains("highTie");

            checkProtocolVersion(nodeAddress, registerMsg.getVersion());

            String guid = registerMsg.getName();

            Connection existing = connections.findByRemoteGuid(guid);

            boolean backward = guid.compareTo(localTieBreaker) < 0;

            // The ringback branch runs only when the peer did not send highTie and its guid does
            // not sort before the local tie-breaker. For a peer "b" reaching local "a", this side
            // answers, then connects back to "b" on a new thread, while the peer's doConnect waits
            // for that connection.
            if(!highTie && !backward) {   // Peer does not have the smaller tie-breaker and did not ask for highTie: answer, then ring back

                if(!dontVerifyRingback) {
                    // The address is verified here unless the property is set.
                    boolean acceptable = isAcceptable(nodeAddress, registerMsg.getCapabilities(), registerMsg.getGuid(), false);
                    if (!acceptable) {
                        LOG.info(name + " - Accept: rejecting backward connection from " + nodeAddress + " due to allowed/denied settings");
                        connection.close();
                        return;
                    }
                }

                // The greeting is written before the existing-connection check, so the peer always
                // gets its reply; this handshake connection is not added to the table.
                connection.writeMessage(new EndpointListMsg(resolveLocalAddress(connection), localTieBreaker, localRealm, capabilities));

                if (existing != null)
                    {
                    LOG.info(name+ " - Accept found existing connection");
                    return;
                }

                if (natHandling)
                    {
                    LOG.info(name + " - Accept: Ringback may fail with NAT handling enabled");
                }

                // connectAsync returns at once; the ringback runs connect(peerAddress) on its own
                // thread.
                connectionManager.connectAsync(peerAddress);
                return;
            }

            if(existing != null)
                {
                // On this path an existing connection to the same guid is replaced: it is closed
                // and removed before the new one is checked and added.
                dropBrokenConnection(existing);
            }

            boolean acceptable = isAcceptable(nodeAddress, registerMsg.getCapabilities(), registerMsg.getGuid(), false);
            if (!acceptable) {
                LOG.info(name + " - Accept: rejecting connection from " + nodeAddress + " due to allowed/denied settings");
                connection.close();
                return;
            }

            completeAccept(connection, nodeAddress, registerMsg);
        }


        private void completeAccept(ConnectionImpl connection, VNodeAddress node, AddressRegisterMsg registerMsg) throws IOException, InterruptedException {

            // The greeting is sent first, then the connection takes the peer's node address,
            // registration and capabilities, and only then is it added to the table, where the
            // waiting peer's ringback lookup or later connect calls can find it.
            connection.writeMessage(new EndpointListMsg(resolveLocalAddress(connection), localTieBreaker, localRealm, capabilities));
            connection.onWelcome(node, registerMsg);
            connection.setCapabilities(registerMsg.getCapabilities());

            addConnection(node, connection);
        }


        private void dropBrokenConnection(Connection existing) {
            LOG.info(name + " - Shutting down broken connection");
            existing.close();
            connections.remove(existing);
        }


        /**
         * Connects to the given destination address, using
         * this physical node as source. The call returns immediately
         * and starts a separate thread to attempt the connection asynchronously.
         *
         * @param node the address to connect to
         */
        private void connectAsync(final VNodeAddress node) {
            // The thread is neither a daemon nor kept anywhere; an IOException is logged as a
            // failed ringback.
            new Thread() {
                @Override
                public final void run() {
                    try {
                        connect(node);
                    } catch(IOException e) {
                        LOG.log(Level.WARNING, BoosterNode2.this.name + " - Ringback connection to " + node + " failed", e);
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

    }

}
