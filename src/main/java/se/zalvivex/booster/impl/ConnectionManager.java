/*
 * Opens, handshakes, tracks and closes node-to-node connections. configure binds the Transport and
 * learns the local booster name. connect then sends a RegisterMsg and reads a RegisterAckMsg,
 * while ConnectionAcceptor does the reverse for inbound sockets. Both paths end in one shared
 * ConnectionTable, which is keyed by address and searchable by the peer's name. When two nodes
 * dial each other, their names are compared so that only one direction survives: unless
 * allowBackward is set, the side whose name sorts lower keeps its outgoing link, and the other
 * drops it and waits for the peer to ring back. Traffic callbacks feed three rolling statistics,
 * and accept and loss decisions go to the ConnectionPolicy.
 */
package se.zalvivex.booster.impl;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.zalvivex.booster.ConnectionInfo;
import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.config.SecurityLevel;
import se.zalvivex.booster.exceptions.ConnectBadConfigException;
import se.zalvivex.booster.exceptions.ConnectRejectedException;
import se.zalvivex.booster.impl.message.RegisterAckMsg;
import se.zalvivex.booster.impl.message.RegisterMsg;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.BoosterUtils;
import se.zalvivex.booster.util.IntRangeSet;
import se.zalvivex.booster.util.KeyValueSets;
import se.zalvivex.booster.util.KeyedLock;
import se.zalvivex.booster.util.RollingMax;

class ConnectionManager implements TrafficListener, ConnectionCallback
{
	private static final Logger logger=Logger.getLogger(ConnectionManager.class.getName());

    /**
     * Read once, at class load, from the JVM system property. When true, the accept side skips the
     * policy check before it starts a ringback.
     */
    private static final boolean dontVerifyRingback = Boolean
            .getBoolean("se.zalvivex.booster.dontVerifyRingback");

    private final Transport transport;
	/**
	 * Live connections. Entries are added only through registerConnection and removed by stop,
	 * removeConnection, onClosed and shutdownBroken. Lookups use the resolved address in
	 * connectInternal and the peer's name (findByGuid) on both handshake sides.
	 */
	private final ConnectionTable connections = new ConnectionTable();
	
	private String localName;
	private VNodeAddress localAddress = VNodeAddress.NO_ADDRESS;
	private final ConnectionPolicy policy;
	private VNodeAddress boundAddress;
	/**
	 * Local name read back from the transport after bind. It is sent in every RegisterMsg and ack
	 * and decides the tie-break against the peer's token. connectInternal dereferences it, so
	 * configure must run before any connect.
	 */
	private String boosterName;
	private final boolean tcpOnly;
	private boolean autoConnect;
	private final boolean natHandling;
	private boolean zipAllowed;
	private Set<String> capabilities;
	private final ConnectionAcceptor acceptor = new ConnectionAcceptor();
	private final Lock connectLock = new ReentrantLock();
	private final RollingMax inboundStats = new RollingMax(61, 1000);
	private final RollingMax outboundStats = new RollingMax(61, 1000);
	private final RollingMax latencyStats = new RollingMax(61, 1000);
    /**
     * Locked on the requested, unresolved address around each connectInternal call.
     */
    private final KeyedLock addressLocks=new KeyedLock();
    /**
     * Null when Advertised.address is empty. Otherwise it replaces the bound address in outgoing
     * register and ack messages (see localAddressFor) and lends its host to describeLocalAddress.
     */
    private VNodeAddress advertisedAddress;
    private int sendBufferSize;
    private int queueLength;
    private final ConnectionImpl.ConnectionFactory connectionFactory;
    private boolean logTraffic;
    private final SecurityLevel securityLevel;
    /**
     * When true, the accept side still acks a backward connection but never dials back. The
     * dialer's waitForRingback then times out unless a connection to that peer name gets
     * registered some other way.
     */
    private final boolean disableRingback;

	ConnectionManager(ConnectionPolicy policy,
            boolean tcpOnly,
            boolean natHandling,
            boolean zipAllowed,
            String localName,
            Set<String> capabilities,
            boolean lanOnly,
            boolean logTraffic,
            ConnectionImpl.ConnectionFactory connectionFactory)
	{
		// Defaults to SecurityLevel.OPEN with ringback enabled.
		this(policy,tcpOnly,natHandling,zipAllowed,localName,capabilities,lanOnly,logTraffic,connectionFactory,SecurityLevel.OPEN,false);
	}
	
    /**
     * Builds the TransportEndpoint, passing this manager's acceptor for inbound sockets, and
     * registers the manager as the traffic listener. Nothing is bound until configure and nothing
     * runs until start.
     */
    ConnectionManager(ConnectionPolicy policy,
                      boolean tcpOnly,
                      boolean natHandling,
                      boolean zipAllowed,
                      String localName,
                      Set<String> capabilities,
                      boolean lanOnly,
                      boolean logTraffic,
                      ConnectionImpl.ConnectionFactory connectionFactory,
                      SecurityLevel securityLevel,
                      boolean disableRingback)
	{
		this.policy = policy;
		this.tcpOnly = tcpOnly;
		this.securityLevel = securityLevel;
		this.disableRingback = disableRingback;
		this.autoConnect=false;
		this.natHandling = natHandling;
		this.zipAllowed = zipAllowed;
		this.capabilities = capabilities;
		this.logTraffic = logTraffic;
		this.connectionFactory = connectionFactory;
		transport = new TransportEndpoint(this.acceptor,
				this,
				tcpOnly,
				natHandling,
				zipAllowed,
				localName,
				lanOnly,
				this.connectionFactory);
		transport.addListener(this);
	}

    /**
     * Binds the transport from the properties and returns the bound local address. Both port
     * ranges default to "0", and a range that fails to parse is reported as an
     * UnknownHostException naming it. The send buffer defaults to 32 * 1024 = 32768 bytes and the
     * queue length to 50.
     */
    public VNodeAddress configure(Properties config) throws IOException
	{
		localName=config.getProperty("Name");

		String portRange = config.getProperty("IP.port", "0");
		String udpPortRange = config.getProperty("UDP.port-range", "0");
		IntRangeSet ports, udpPorts;
		try
		{
			ports = new IntRangeSet(portRange);
		} catch (NumberFormatException exc)
		{
			throw new UnknownHostException("Invalid TCP port range: " + portRange);
		}
		try
		{
			udpPorts = new IntRangeSet(udpPortRange);
		} catch (NumberFormatException exc)
		{
			throw new UnknownHostException("Invalid UDP port range: " + udpPortRange);
		}

		String host = config.getProperty("IP.host");

        sendBufferSize = BoosterUtils.parseInt(
                config.getProperty("Booster.sendBufferSize"), 32 * 1024);

        queueLength = BoosterUtils.parseInt(
                config.getProperty("Booster.queueLength"), 50);

		// The bound address and booster name can only be read back from the transport after bind
		// has succeeded.
		localAddress = transport.bind(host, ports, udpPorts, localName, sendBufferSize);
		boundAddress = transport.getBoundAddress();
		boosterName = transport.getBoosterName();
		
		String adv = config.getProperty("Advertised.address", "");
		if (adv.length() != 0)
		{
			// A value with no colon gets the bound port appended: host H with bound port 7000
			// becomes H:7000.
			if (adv.lastIndexOf(':') == -1)
				adv += ":" + localAddress.getPort();
			advertisedAddress = VNodeAddress.createVNodeAddress(adv);
		}
		else
			advertisedAddress = null;
		
		return localAddress;
	}

	public void setAutoConnect(boolean autoConnect)
    {
        // Read by each createConnection call, so it affects only connections created afterwards.
        this.autoConnect = autoConnect;
    }

    public void start()
	{
		transport.start();
	}
	
	/**
	 * Stops the transport before closing every tracked connection and emptying the table.
	 */
	public void stop()
	{
		transport.stop();
		for(Connection c : connections.getConnections())
		{
			c.close();
		}
		connections.clear();
	}
	
	void startListening()
	{
        KeepAliveScheduler.startKeepAlive(connections);
	}
	
    public Connection connect(VNodeAddress address) throws IOException,
            InterruptedException
    {
        return connectAllowBackward(address, false);
    }

    /**
     * allowBackward true skips the local name tie-break and marks the RegisterMsg so that the peer
     * accepts whatever the name order. The address lock is released in finally, even when the
     * connect throws.
     */
    public Connection connectAllowBackward(VNodeAddress address, boolean allowBackward)
            throws IOException, InterruptedException
    {
        addressLocks.lock(address);
        try
        {
            return connectInternal(address, allowBackward, capabilities);
        }
        finally
        {
            addressLocks.unlock(address);
        }
    }

    /**
     * Returns the tracked connection for the resolved address if there is one. A tracked
     * connection in state DISCONNECTED fails the call instead of being replaced. Otherwise it
     * dials, does the register handshake and applies the checks below in order. Only a session
     * that has fully started is registered.
     */
    private Connection connectInternal(VNodeAddress address, boolean allowBackward,
                                       Set<String> extraCaps) throws IOException,
            InterruptedException
    {
        VNodeAddress requestedAddress = address;
        // The table is keyed by the resolved address. The acceptor check and the protocol version
        // log use the address as it was requested.
        address = transport.resolveAddress(address);
        ConnectionImpl oldc = (ConnectionImpl)connections.get(address);
        if (oldc != null)
        {
            if (oldc.getState() == ConnectionInfo.State.DISCONNECTED)
                throw new ConnectException("Found DISCONNECTED connection");
            logger.info(localName + " - Using old connection for " + address);
            return oldc;
        }

        logger.fine(localName + " - Attempting connection to node " + address);

        ConnectionImpl connection = createConnection(address);

        RegisterAckMsg msg;
        // SocketTimeoutException and EOFException are subclasses of IOException, so their catches
        // must come before the general one. Each of the three closes the socket and turns the
        // error into a ConnectException.
        try
        {
            connection.writeMessage(buildRegisterMsg(allowBackward, extraCaps,
                    localAddressFor(connection), describeLocalAddress(connection)));
            byte[] bytes = connection.readMessage();
            msg = new RegisterAckMsg(bytes, null);
        }
        catch (SocketTimeoutException exc)
        {
            logger.info(localName + " - Timeout in connection attempt to "
                    + address);
            connection.close();
            throw new ConnectException("Timeout in connection attempt to "
                    + address);
        }
        catch (EOFException exc)
        {
            logger.info(localName + " - Connection attempt rejected by " + address);
            connection.close();
            throw new ConnectException("Connection attempt rejected by " + address);
        }
        catch (IOException exc)
        {
            logger.info(localName + " - Connection attempt failed to " + address);
            connection.close();
            throw new ConnectException("Connection attempt failed to " + address);
        }
        // A version other than "20" is only logged, and the handshake continues.
        checkProtocolVersion(requestedAddress, msg.getName());
        String bn = msg.getToken();
        Set<String> tags = msg.getTags();

        // If a connection to the peer's token is already tracked, for example one accepted inbound
        // from the same peer, it is returned and the new socket is closed.
        Connection existing = connections.findByGuid(bn);
        if (existing != null)
        {
            logger.info(localName + " - Found existing connection " + existing);
            connection.close();
            return existing;
        }

        // Equal tokens mean the dialed address reached this node itself. This is treated as a
        // configuration error, not a transient failure.
        if (bn.equals(boosterName))
        {
            connection.close();
            throw new ConnectBadConfigException(
                    localName
                            + " - Connection to "
                            + address
                            + " failed due to invalid config. The connection was made to ourself, not the remote endpoint.");
        }

        // The accept side sets this tag to "reject:" plus the policy message when it refuses a
        // peer whose tags include the CAP_CONNECT_ERROR key. A value "reject:too many" becomes a
        // ConnectRejectedException whose message ends with "too many". Any other prefix before a
        // colon, or no colon at all, becomes a ConnectException carrying the whole value.
        String connectError = KeyValueSets.getValue(tags, "CONNECT_ERROR_MESSAGE");
        if (connectError != null && !connectError.isEmpty())
        {
            connection.close();
            String separator = ":";
            int i = connectError.indexOf(separator);
            if (i != -1)
            {
                switch(connectError.substring(0, i))
                {
                case "reject":
                    String msg0 = connectError
                            .substring(i + separator.length());
                    logger.info(localName + " - Connection to " + address
                            + " rejected. " + msg0);
                    throw new ConnectRejectedException(localName
                            + " - Connection to " + address + " failed. " + msg0);
                default:
                    logger.info(localName + " - Connection to " + address
                            + " failed. " + connectError);
                    throw new ConnectException(localName
                            + " - Connection to " + address + " failed. "
                            + connectError);
                }
            }
            logger.info(localName + " - Connection to " + address + " failed. "
                    + connectError);
            throw new ConnectException(localName + " - Connection to "
                    + address + " failed. " + connectError);
        }

        // Outgoing check (outgoing = true) using the requested address and the peer's realm.
        // Either a REJECT or an ABORT result stops the dial.
        AcceptResult acceptResult = acceptor.checkAccept(requestedAddress, tags, msg.getRealm(), true, bn);
        if (!acceptResult.isAccepted())
        {
            logger.info(localName + " - Connection attempt to unacceptable "
                    + address + " aborted");
            connection.close();
            throw new ConnectException(localName
                    + " - Connection attempt to unacceptable " + address
                    + " aborted");
        }

        // cmp is 1 only when the local name sorts strictly before the peer's. Example: local "b"
        // dialing peer "a" gives "b".compareTo("a") > 0, so cmp is 0. Without allowBackward this
        // side drops its socket and waits for "a" to dial back. This matches the accept side at
        // "a", which takes the ringback branch for token "b".
        int cmp = boosterName.compareTo(bn) < 0 ? 1 : 0;
        if (!allowBackward && (cmp == 0))
        {
            logger.info(localName
                    + " - Connect: Dropping backwards outgoing connection");
            connection.close();
            if (natHandling)
            {
                logger.info(localName
                        + " - Connect: Ringback not supported with NAT handling enabled");
                throw new ConnectException(
                        "Ringback not supported with NAT handling enabled");
            }
            return waitForRingback(bn, address);
        }

        connection.setCapabilities(tags);
        // If the session fails to start, the value of the peer's "BoosterName=" tag is passed to
        // policy.rejectPeer, the socket is closed and the exception is rethrown.
        try
        {
            connection.startSession(msg, securityLevel);
        } catch (ConnectException e)
        {
            String peerName= KeyValueSets.getValue(tags, "BoosterName=");
            policy.rejectPeer(peerName, e.getMessage());
            connection.close();
            throw e;
        }
        // Registration throws if the connection left state CONNECTED during the handshake, and the
        // connection is then not tracked.
        registerConnection(address, connection);
        logger.info(localName + " - Using new connection " + connection);
        return connection;
    }

    /**
     * Copies the configured capabilities into a new set before adding extraCaps, so the shared set
     * is left unchanged. With allowBackward it adds "highTie" and sends the name with a "!" in
     * front, so local name "n" goes out as "!n". The accept side treats highTie as a win whatever
     * the name order.
     */
    private RegisterMsg buildRegisterMsg(boolean allowBackward, Set<String> extraCaps,
                                         VNodeAddress localAddress, String localAddressS)
    {
        Set<String> allCapabilities = new HashSet<>(capabilities);
        String boosterName = this.boosterName;
        if (allowBackward)
        {
            allCapabilities.add("highTie");
            boosterName = "!" + boosterName;
        }
        allCapabilities.addAll(extraCaps);
        return new RegisterMsg(localAddress, boosterName, localAddressS,
                allCapabilities);
    }

    /**
     * Polls the table every 100 ms for a connection registered under the peer's name, which is the
     * ringback the accept side started. After 20000 ms, about 200 polls, it throws a
     * ConnectException. An interrupt propagates out of Thread.sleep.
     */
    private Connection waitForRingback(String bn, VNodeAddress address)
            throws ConnectException, InterruptedException
    {
        logger.info(localName + " - Waiting for ringback connection from "
                + address);
        long timeUpMillis = System.currentTimeMillis() + 20000;
        Connection newConnection;
        while ((newConnection = connections.findByGuid(bn)) == null)
        {
            if (System.currentTimeMillis() > timeUpMillis)
            {
                throw new ConnectException("Ringback timeout");
            }
            Thread.sleep(100);
        }
        logger.info(localName + " - Using ringback connection " + newConnection);
        return newConnection;
    }

	/**
	 * Address placed in outgoing register and ack messages: the advertised address when one is
	 * configured, otherwise the socket's bound address.
	 */
	private VNodeAddress localAddressFor(Connection connection)
	{
		return advertisedAddress != null ? advertisedAddress
				: connection.getBoundAddress();
	}
	
	/**
	 * Returns empty when the connection has no bound UDP address. With an advertised address, its
	 * host is combined with the port of getBoundUdpAddress.
	 */
	private String describeLocalAddress(Connection connection)
	{
		VNodeAddress udpAddress = connection.getBoundUdpAddress();
		if (udpAddress == null)
			return "";
		return advertisedAddress == null ? udpAddress.toString()
				: VNodeAddress.createVNodeAddress(advertisedAddress.getHost(),
						udpAddress.getPort()).toString();
	}
	
	private void checkProtocolVersion(VNodeAddress address, String version)
	{
		if (!version.equals("20"))
		{
			logger.severe("Protocol version " + version + " from " + address
					+ " doesn't match local protocol version "
					+ "20");
		}
	}

    /**
     * The factory builds the connection from the current local and bound addresses, and
     * connect(address) opens it before any handshake message is sent.
     */
    private ConnectionImpl createConnection(VNodeAddress address)
            throws IOException, InterruptedException
    {
        // Either flag makes the new connection send best-effort messages over TCP.
        final boolean streamMode = tcpOnly||autoConnect;
        ConnectionImpl connection = connectionFactory.create(this, localAddress,
                boundAddress, transport, streamMode, zipAllowed);
        connection.connect(address);
        return connection;
    }

	@Override
	public void deliver(byte[] data, Connection connection)
	{
		// Incoming message bytes go straight to the policy, together with this manager and the
		// source connection.
		policy.onBytesReceived(data, this, connection);
	}

	/**
	 * Unlike onClosed, this closes the connection itself before notifying the policy and removing
	 * it from the table.
	 */
	public void removeConnection(Connection connection)
	{
		connection.close();
		policy.onConnectionLost(this, connection);
		connections.remove(connection);
	}
	
    @Override
    public void onClosed(Connection connection)
    {
        policy.onConnectionLost(this, connection);
        connections.remove(connection);
    }

	public VNodeAddress getLocalAddress()
	{
		return localAddress;
	}
	
	public InetAddress getBindAddress()
	{
		return transport.getBindAddress();
	}

	public Collection<Connection> getConnections()
	{
		return connections.getConnections();
	}

	public Connection connectTo(VNodeAddress na) throws IOException,
            InterruptedException
    {
        // Compared by identity with the shared NO_ADDRESS constant. A match is logged and returns
        // null instead of throwing, so callers must check for null.
        if(na==VNodeAddress.NO_ADDRESS)
        {
            logger.severe(localName+" - Attempting connection to invalid address");
            return null;
        }
        return connect(na);
    }

	private void registerConnection(VNodeAddress na, Connection connection) throws ConnectException
	{
        if (connection.getState() != ConnectionInfo.State.CONNECTED)
            throw new ConnectException("Connection lost in the connect phase");
		logger.info(localName+" - Adding connection for node "+na);
		connections.put(na, connection);
	}

	/**
	 * Unlike stop, the transport keeps running, and entries stay in the table until they are
	 * removed elsewhere.
	 */
	public void disconnectAll()
	{
		for(Connection c : connections.getConnections())
			c.disconnect();
	}
	
	public VNodeAddress resolveAddress(VNodeAddress address) throws UnknownHostException
	{
		return transport.resolveAddress(address);
	}

	@Override
	public void onMessageRead(NodeMsg msg, Connection conn, long timestamp)
	{
		// Only the message size is recorded, with the caller's timestamp. Raw bytes are printed to
		// standard out only while logTraffic is set.
		inboundStats.add(msg.getMessageSize(), timestamp);
		if (logTraffic)
			System.out.println("Read " + BoosterUtils.formatBytes(msg.getBuffer()));
	}

	@Override
	public void onMessageWritten(NodeMsg msg, Connection conn, long timestamp)
	{
		outboundStats.add(msg.getMessageSize(), timestamp);
		if (logTraffic)
			System.out.println("Wrote " + BoosterUtils.formatBytes(msg.getBuffer()));
	}

	@Override
	public void onRoundTrip(Connection conn, long timeStamp, long timeTaken)
	{
		// timeTaken is narrowed to int before it is added.
		latencyStats.add((int)timeTaken, timeStamp);
	}

	public RollingMax.RollingReport getInboundReport(int buckets)
	{
		return inboundStats.report(buckets);
	}
	public RollingMax.RollingReport getOutboundReport(int buckets)
	{
		return outboundStats.report(buckets);
	}
	public RollingMax.RollingReport getLatencyReport(int buckets)
	{
		return latencyStats.report(buckets);
	}

	/**
	 * Replaces the set used by later register and ack messages. Connections already made keep the
	 * capabilities they were sent.
	 */
	public void setCapabilities(Set<String> caps)
	{
		this.capabilities = caps;
	}

	public String getBoosterName()
	{
		return boosterName;
	}

    public void setLogTraffic(boolean flag)
    {
        logTraffic = flag;
    }

    // The names the booster node (001) calls this manager by.

    public VNodeAddress listen(Properties config) throws IOException
    {
        return configure(config);
    }

    public void close()
    {
        stop();
    }

    public Connection connect(VNodeAddress address, boolean allowBackward) throws IOException,
            InterruptedException
    {
        return connectAllowBackward(address, allowBackward);
    }

    public void dropAllConnections()
    {
        startListening();
    }

    public RollingMax.RollingReport readReport(int buckets)
    {
        return getInboundReport(buckets);
    }

    public RollingMax.RollingReport writeReport(int buckets)
    {
        return getOutboundReport(buckets);
    }

    public RollingMax.RollingReport latencyReport(int buckets)
    {
        return getLatencyReport(buckets);
    }

    public InetAddress getInetAddress()
    {
        return getBindAddress();
    }

    /**
     * Same as onClosed: notifies the policy and removes the connection from the table without
     * closing it.
     */
    public void onConnectionLost(Connection connection)
    {
        onClosed(connection);
    }

    public void setDebug(boolean flag)
    {
        setLogTraffic(flag);
    }

    public String getGuid()
    {
        return getBoosterName();
    }

    /**
     * Runs the inbound half of the register handshake on sockets the transport hands over.
     * checkAccept forwards to the policy with this manager as context.
     */
    private class ConnectionAcceptor implements AcceptListener
    {
        public AcceptResult checkAccept(VNodeAddress address, Set<String> tags, String key,
                                        boolean outgoing, String otherPartyName)
        {
            return policy.checkAccept(ConnectionManager.this, address, tags, key, outgoing, otherPartyName);
        }

        /**
         * Handshake failures end here and are not rethrown; each closes the socket. The specific
         * catches must stay before IOException.
         */
        @Override
        public void onAccept(ConnectionImpl connection)
        {
            try
            {
                handleAccepted(connection);
            }
            catch (SocketTimeoutException exc)
            {
                logger.log(Level.INFO, localName + " - Accept failed. Timeout.");
                connection.close();
            }
            catch (SocketException exc)
            {
                logger.log(Level.INFO, localName + " - Accept failed. Connection reset.");
                connection.close();
            }
            catch (EOFException exc)
            {
                logger.log(Level.INFO, localName + " - Accept failed. End of stream.");
                connection.close();
            }
            catch (IOException exc)
            {
                logger.log(Level.WARNING, localName + " - Accept failed", exc);
                connection.close();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Reads the peer's RegisterMsg and decides between two branches. If the peer sent highTie,
         * or its name sorts strictly before ours, its socket is kept and registered. Otherwise the
         * socket is acked but not registered, and a ringback is started.
         */
        private void handleAccepted(ConnectionImpl connection) throws IOException,
                InterruptedException
        {
            byte[] bytes = connection.readMessage();

            RegisterMsg msg = new RegisterMsg(bytes, connection);
            VNodeAddress address;
            // With NAT handling, the tracked address is taken from the socket's remote end rather
            // than from the message. Either way, the message's address is stored as the advertised
            // address and is what a ringback dials.
            if (natHandling)
                address = connection.getRemoteVNodeAddress();
            else
                address = msg.getAddress();
            VNodeAddress advAddress = msg.getAddress();
            connection.setAdvertisedAddress(advAddress);
            Set<String> tags = msg.getTags();
            boolean remoteHighTie = tags.contains("highTie");
            checkProtocolVersion(address, msg.getName());

            String bn = msg.getToken();
            Connection oldc = connections.findByGuid(bn);

            // cmp is 1 only when the peer's name sorts strictly before ours, mirroring the dialing
            // side. Peer "a" reaching local "b" gives cmp 1 and is accepted. Peer "b" reaching
            // local "a" gives cmp 0 and, without highTie, takes the ringback branch.
            int cmp = bn.compareTo(boosterName) < 0 ? 1 : 0;
            if (remoteHighTie || (cmp == 1))
            {
                // Any connection already tracked under the same peer name is closed and removed
                // first, so the new socket replaces it.
                if (oldc != null)
                    shutdownBroken(oldc);
                String localAddress = describeLocalAddress(connection);
                AcceptResult acceptResult = checkAccept(address, tags, msg.getRealm(), false, bn);
                // On refusal, an ack carrying CONNECT_ERROR_MESSAGE set to "reject:" plus the
                // policy message is sent only when the peer's tags have the CAP_CONNECT_ERROR key.
                // It is built on a copy of capabilities, so the shared set is not changed.
                if (!acceptResult.isAccepted()){
                    if(KeyValueSets.hasKey(tags, "CAP_CONNECT_ERROR")){
                        Set<String> caps = new HashSet<>(capabilities);
                        KeyValueSets.putValue(caps, "CONNECT_ERROR_MESSAGE", "reject:" + acceptResult.getMessage());
                        connection.writeMessage(new RegisterAckMsg(localAddressFor(connection),
                                boosterName, localAddress, caps));
                    }
                    logger.info(localName + " - Accept: rejecting connection from " + address + " due to allowed/denied settings");
                    connection.close();
                    return;
                }
                // The ack is sent before acceptConnection, matching the dialer, which reads it
                // before calling startSession.
                connection.writeMessage(new RegisterAckMsg(localAddressFor(connection),
                        boosterName, localAddress, capabilities));
                try
                {
                    connection.acceptConnection(address, msg, securityLevel);
                } catch (ConnectException e)
                {
                    String peerName = KeyValueSets.getValue(tags, "BoosterName=");
                    policy.rejectPeer(peerName, e.getMessage());
                    throw e;
                }
                connection.setCapabilities(tags);
                // Throws if the connection left state CONNECTED during acceptConnection.
                registerConnection(address, connection);
            }
            else
            {
                // This policy check guards the ringback about to be made. Its rejection reply is
                // the same as in the branch above.
                if (!dontVerifyRingback)
                {
                    logger.info(localName + " - Checking remote before initiating ringback");
                    AcceptResult acceptResult = checkAccept(address, tags, msg.getRealm(), false, bn);
                    if (!acceptResult.isAccepted()){
                        if(KeyValueSets.hasKey(tags, "CAP_CONNECT_ERROR")){
                            Set<String> caps = new HashSet<>(capabilities);
                            KeyValueSets.putValue(caps, "CONNECT_ERROR_MESSAGE", "reject:" + acceptResult.getMessage());
                            String localAddress = describeLocalAddress(connection);
                            connection.writeMessage(new RegisterAckMsg(localAddressFor(connection),
                                    boosterName, localAddress, caps));
                        }
                        logger.info(localName + " - Accept: rejecting backward connection from " + address + ". " + acceptResult.getMessage());
                        connection.close();
                        return;
                    }
                }
                // The ack lets the dialer finish its read. The dialer then drops its socket and
                // waits in waitForRingback for the connection started below.
                String localAddress = describeLocalAddress(connection);
                connection.writeMessage(new RegisterAckMsg(localAddressFor(connection),
                                boosterName, localAddress, capabilities));
                // No ringback is made when a connection to that peer name is already tracked.
                if (oldc != null)
                    logger.info(localName + " - Accept found existing connection");
                else
                {
                    if (natHandling)
                    {
                        logger.info(localName + " - Accept: "
                                + "Ringback may fail with NAT handling enabled");
                    }
                    logger.info(
                            localName + " - Accept: Initiating ringback to "
                                    + "advertised address " + advAddress + "");
                    if (!disableRingback)
                        acceptor.startRingback(address, advAddress);
                }
            }
        }

        private void shutdownBroken(Connection oldc)
        {
            logger.info(localName + " - Shutting down broken connection");
            oldc.close();
            connections.remove(oldc);
        }

        /**
         * Dials the advertised address on a new thread so the accept handler returns at once. The
         * dial goes through connect and its per-address lock. When our name sorts before the
         * peer's, it passes the tie-break and registers the link the peer is waiting for.
         */
        private void startRingback(VNodeAddress address,
                                   final VNodeAddress advAddress)
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        connect(advAddress);
                    }
                    catch (IOException exc)
                    {
                        // Ringback failures are ignored
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }
}
