/*
 * Sets up and tracks peer connections for a node: listen binds a transport from properties,
 * connect runs the outgoing handshake, and the inner IncomingConnectionHandler answers handshakes
 * on accepted sockets. Established connections are kept in one map, looked up by the resolved
 * address and by the remote identity from the handshake. Both sides compare their identities to
 * decide which single connection survives; the other side drops its socket and relies on a
 * ringback connection made in the opposite direction. Transport callbacks pass connection loss to
 * the policy, and message sizes and round-trip times to rolling statistics. The handshake code
 * reads the local identity and addresses that listen sets.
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
import se.zalvivex.booster.impl.messages.PeerQueryRequest;
import se.zalvivex.booster.impl.messages.PeerQueryResponse;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.BoosterUtils;
import se.zalvivex.booster.util.ConnectionHeaders;
import se.zalvivex.booster.util.KeyedLock;
import se.zalvivex.booster.util.PortRange;
import se.zalvivex.booster.util.RollingMax;

/**
 * Implements both listener interfaces so the transport it builds in the constructor can report
 * messages, losses and traffic back here.
 */
class ConnectionManager implements ConnectionListener, MessageHandler {
	
	private static final Logger log = Logger.getLogger(ConnectionManager.class.getName());
	private String name;
	/**
	 * Stays NO_ADDRESS until listen replaces it with the address the transport bound.
	 */
	private VNodeAddress localAddress = VNodeAddress.NO_ADDRESS;
	/**
	 * Created at field initialisation so it already exists when the constructor hands it to
	 * SocketTransport for accepted sockets.
	 */
	private final IncomingConnectionHandler acceptHandler = new IncomingConnectionHandler();
	
	private final ConnectionPolicy policy;
	/**
	 * Read both by address (getByAddress) and by remote identity (getById); the identity lookup is
	 * what detects duplicates and ringbacks.
	 */
	private final ConnectionMap connections = new ConnectionMap();
	private final NodeEndpoint transport;
	private final boolean relayOnly;
	/**
	 * Combined with relayOnly in createConnection, so a change only affects connections created
	 * afterwards.
	 */
	private boolean relayRequested;
	private VNodeAddress boundAddress;
	private String localIdentity;
	private final boolean natHandling;
	private final Lock lock = new ReentrantLock();
	private final RollingMax readStats = new RollingMax(61, 1000);
	private final RollingMax writeStats = new RollingMax(61, 1000);
	private final RollingMax roundTripStats = new RollingMax(61, 1000);
	/**
	 * Per-target lock: concurrent connect calls to one address run one at a time, and a later call
	 * finds the earlier connection in the map instead of opening a second.
	 */
	private final KeyedLock addressLocks = new KeyedLock();
	private VNodeAddress advertisedAddress;
	private int sendBufferSize;
	private int queueLength;
	private boolean autoRetry;
	private Set<String> capabilities;
	private final ConnectionImpl.ConnectionFactory connectionFactory;
	private boolean debug;
	/**
	 * Read once when the class loads; when true, processIncoming skips the accept check it
	 * otherwise runs before answering a peer it will ring back.
	 */
	private static final boolean skipRingbackVerify = Boolean.getBoolean("se.zalvivex.booster.dontVerifyRingback");
	private final SecurityLevel securityLevel;
	/**
	 * When true, processIncoming still answers the handshake but starts no ringback.
	 */
	private final boolean noRingback;

	/**
	 * Delegates with SecurityLevel.OPEN and ringback enabled.
	 */
	ConnectionManager(ConnectionPolicy policy, boolean relayOnly, boolean natHandling, boolean useUdp, String name, Set<String> capabilities,
					  boolean allowIncoming, boolean debug,
					  ConnectionImpl.ConnectionFactory connectionFactory) {
		this(policy, relayOnly, natHandling, useUdp, name, capabilities, allowIncoming, debug, connectionFactory, SecurityLevel.OPEN, false);
	}

	ConnectionManager(ConnectionPolicy policy, boolean relayOnly, boolean natHandling, boolean useUdp, String name, Set<String> capabilities,
					  boolean allowIncoming, boolean debug,
					  ConnectionImpl.ConnectionFactory connectionFactory, SecurityLevel securityLevel, boolean noRingback) {

		this.policy = policy;
		this.relayOnly = relayOnly;
		this.securityLevel = securityLevel;
		this.noRingback = noRingback;
		this.relayRequested = false;
		this.natHandling = natHandling;
		this.capabilities = capabilities;
		this.debug = debug;
		this.connectionFactory = connectionFactory;
		// The transport gets the accept handler for incoming sockets; addListener then subscribes
		// this manager to its connection events.
		transport = new SocketTransport(acceptHandler, this, relayOnly, natHandling, useUdp, name, allowIncoming, this.connectionFactory);
		transport.addListener(this);
	}

	/**
	 * Port properties default to 0, and an unparsable range surfaces as UnknownHostException, an
	 * IOException, so callers handle one checked type.
	 */
	public VNodeAddress listen(Properties properties) throws IOException {
		name = properties.getProperty("Name");
		String port = properties.getProperty("IP.port", "0");
		String uPort = properties.getProperty("UDP.port-range", "0");
		PortRange tcpPorts = null;
		PortRange udpPorts = null;
		try {
			tcpPorts = new PortRange(port);
		} catch (NumberFormatException e) {
				throw new UnknownHostException("Invalid TCP port range: "+port);
		}
		try {
			udpPorts = new PortRange(uPort);
		} catch (NumberFormatException e) {
			throw new UnknownHostException("Invalid UDP port range: "+uPort);
		}
		String bindName = properties.getProperty("IP.host");
		// When the properties are missing, parseIntOrDefault falls back to 32768 and 50.
		sendBufferSize = BoosterUtils.parseIntOrDefault(properties.getProperty("Booster.sendBufferSize"), 32768);
		queueLength = BoosterUtils.parseIntOrDefault(properties.getProperty("Booster.queueLength"), 50);
		localAddress = transport.bind(bindName, tcpPorts, udpPorts, name, sendBufferSize);
		boundAddress = transport.getUdpEndpoint();
		localIdentity = transport.getNodeName();
		String advertised = properties.getProperty("Advertised.address", "");
		// An advertised address without a colon gets the bound port appended; for example "gw"
		// with a bound port of 4000 becomes "gw:4000".
		if (advertised.length() != 0) {
			if (advertised.lastIndexOf(':')==-1)
				advertised = advertised+":"+localAddress.getPort();
			advertisedAddress = VNodeAddress.createVNodeAddress(advertised);
		} else
			advertisedAddress = null;
		return localAddress;
	}

	public void setRelayRequested(boolean b) {
		this.relayRequested = b;
	}

	public void stop() {
		transport.stop();
	}
	
	/**
	 * Unlike stop, which only stops the transport, this also closes every mapped connection and
	 * empties the map.
	 */
	public void close() {
		transport.shutdown();
		for (Connection connection : connections.values())
			connection.close();
		connections.clear();
	}

	void dropAllConnections()
	{
		ConnectionMaps.dropAll(connections);
	}

	public Connection connect(VNodeAddress target) throws IOException, InterruptedException {
		return connect(target, false);
	}

	/**
	 * The address lock is held for the whole handshake, including a ringback wait of up to 20
	 * seconds, and the finally block releases it even when the attempt throws.
	 */
	public Connection connect(VNodeAddress target, boolean highTie) throws IOException, InterruptedException {
		addressLocks.lock(target);
		try {
			return connectWith(target, highTie, capabilities);
		} finally
		{
			addressLocks.unlock(target);
		}
	}

	private Connection connectWith(VNodeAddress target, boolean highTie, Set<String> additionalCapabilities) throws IOException, InterruptedException {
		// The address as given is kept for the version log and the policy check, while the map
		// lookup and the stored key use the resolved form.
		VNodeAddress requested = target;
		target = transport.resolveAddress(target);
		
		ConnectionImpl existingConnection = (ConnectionImpl) connections.getByAddress(target);
		// A mapped connection is reused without a new handshake; one already DISCONNECTED makes
		// the call fail instead of being replaced.
		if (existingConnection != null) {
			if (existingConnection.getState() == ConnectionInfo.State.DISCONNECTED)
				throw new ConnectException("Found DISCONNECTED connection");
			log.info(name + " - Using old connection for " + target);
			return existingConnection;
		}
		
		log.fine(name + " - Attempting connection to node " + target);
		ConnectionImpl newConnection = createConnection(target);
		PeerQueryResponse resp = null;
		try {
			PeerQueryRequest req = createRequest(highTie, additionalCapabilities, selfAddressFor(newConnection), advertisedAddressString(newConnection));
			newConnection.sendHandshake(req);
			byte[] rawResp = newConnection.readHandshake();
			resp = new PeerQueryResponse(rawResp, null);
		} catch (SocketTimeoutException e) {
			log.info(name + " - Timeout in connection attempt to " + target);
			newConnection.close();
			throw new ConnectException("Timeout in connection attempt to " + target);
		} catch (EOFException e) {
			log.info(name + " - Connection attempt rejected by " + target);
			newConnection.close();
			throw new ConnectException("Connection attempt rejected by " + target);
		} catch (IOException e) {
			log.info(name + " - Connection attempt failed to " + target);
			newConnection.close();
			throw new ConnectException("Connection attempt failed to " + target);
		}

		// A version mismatch is only logged; the connection still proceeds.
		checkProtocolVersion(requested, resp.getName());
		
		// The value from getAllowedRanges serves as the peer's identity for map lookups and the
		// tie-break.
		String remoteId = resp.getAllowedRanges();
		Set<String> capabilities = resp.getCapabilities();
		Connection existingForId = connections.getById(remoteId);
		// The same peer may already be connected under another address or through a ringback, so
		// the new socket is dropped and the existing connection returned.
		if ( existingForId != null ) {
			log.info(name + " - Found existing connection " + existingForId);
			newConnection.close();
			return existingForId;
		}
		// Equal identities mean the socket reached this node itself.
		if (remoteId.equals(localIdentity)) {
			newConnection.close();
			throw new ConnectBadConfigException(name + " - Connection to " + target + " failed due to invalid config. The connection was made to ourself, not the remote endpoint.");
		}

		// A non-empty CONNECT_ERROR_MESSAGE from the peer aborts the attempt; "reject:denied"
		// throws ConnectRejectedException with "denied", while "busy:x" or text with no colon
		// throws ConnectException with the whole text.
		String reject = ConnectionHeaders.getValue(capabilities, "CONNECT_ERROR_MESSAGE");
		if (reject != null && !reject.isEmpty()) {
			newConnection.close();
			String boosterErrorDelim = ":";
			int boosterDelimIndex = reject.indexOf(boosterErrorDelim);
			if (boosterDelimIndex != -1) {
				switch (reject.substring(0, boosterDelimIndex)) {
					case "reject":
						String reason = reject.substring(boosterDelimIndex + boosterErrorDelim.length());
						log.info(name + " - Connection to " + target + " rejected. " + reason);
						throw new ConnectRejectedException(name + " - Connection to " + target + " failed. " + reason);

					default:
						log.info(name + " - Connection to " + target + " failed. " + reject);
						throw new ConnectException(name + " - Connection to " + target + " failed. " + reject);
				}
			}
			log.info(name + " - Connection to " + target + " failed. " + reject);
			throw new ConnectException(name + " - Connection to " + target + " failed. " + reject);
		}

		// Passes true as the outgoing flag so the policy can tell this check from one on an
		// accepted socket.
		AcceptResult accepted = acceptHandler.checkAccept(requested, capabilities, resp.getDeniedRanges(), true, remoteId);
		if (!accepted.isAccepted()) {
			log.info(name + " - Connection attempt to unacceptable " + target + " aborted");
            newConnection.close();
            throw new ConnectException(name + " - Connection attempt to unacceptable " + target + " aborted");
        }

        Connection currentConnection = null;
		// The lower identity (or an explicit highTie request) keeps its outgoing connection; otherwise wait for ringback
		boolean higherTie = localIdentity.compareTo(remoteId) < 0;
		if (highTie || higherTie) {
			newConnection.setRemoteCapabilities(capabilities);
			try {
				// A failed verification is reported to the policy under the peer's BoosterName
				// header before the socket is closed.
				newConnection.verifyOutgoing(resp, securityLevel);
			} catch (ConnectException e) {
				String boosterName = ConnectionHeaders.getValue(capabilities, "BoosterName=");
				policy.reportConnectFailure(boosterName, e.getMessage());
				newConnection.close();
				throw e;
			}
			currentConnection = newConnection;
			try {
				// addConnection throws if the socket dropped during the handshake, so only live
				// connections enter the map.
				addConnection(target, currentConnection);
			} catch (ConnectException e) {
				newConnection.close();
				throw e;
			}
			log.info(name + " - Using new connection " + newConnection);
		} else {
			log.info(name + " - Connect: Dropping backwards outgoing connection");
			newConnection.close();
			// With NAT handling, the call fails right after the socket is closed, with no wait for
			// a ringback.
			if (natHandling)
			{
				log.info(name + " - Connect: Ringback not supported with NAT handling enabled");
				throw new ConnectException("Ringback not supported with NAT handling enabled");
			}
			currentConnection = waitForRingback(remoteId, target);
		}
		
		return currentConnection;
	}
	
	/**
	 * Works on a copy, so the shared capability set is never changed; with highTie the set gains
	 * "highTie", which processIncoming checks, and identity "n1" is sent as "!n1".
	 */
	private PeerQueryRequest createRequest(boolean highTie, Set<String> additionalCapabilities, VNodeAddress selfAddress, String advertised) {
		Set<String> caps = new HashSet<>(capabilities);
		String name = localIdentity;
		if (highTie) {
			caps.add("highTie");
			name = "!"+name;
		}
		caps.addAll(additionalCapabilities);
		PeerQueryRequest req = new PeerQueryRequest(selfAddress, name, advertised, caps);
		return req;
	}
	
	/**
	 * Polls the map every 100 ms for a connection that the accept path registers under remoteId,
	 * and gives up with ConnectException after 20000 ms; an interrupt during the sleep propagates.
	 */
	private Connection waitForRingback(String remoteId, VNodeAddress target) throws ConnectException, InterruptedException {
		log.info(name + " - Waiting for ringback connection from " + target);
		long startTime = System.currentTimeMillis();
		while (true) {
			Connection existingForId = connections.getById(remoteId);
			if (existingForId != null) {
				log.info(name + " - Using ringback connection " + existingForId);
				return existingForId;
			}
			if (System.currentTimeMillis() > startTime + 20000)
				throw new ConnectException("Ringback timeout");
			Thread.sleep(100);
		}
	}
	
	/**
	 * A configured advertised address takes precedence over the connection's bound address.
	 */
	private VNodeAddress selfAddressFor(Connection newConnection) {
		if (advertisedAddress != null)
			return advertisedAddress;
		else 
			return newConnection.getBoundAddress();
	}

	/**
	 * Returns an empty string without a local endpoint; otherwise, with an advertised address,
	 * combines its host with the connection's local port, e.g. host "gw" and local port 5123.
	 */
	private String advertisedAddressString(Connection newConnection) {
		VNodeAddress addr = newConnection.getLocalEndpoint();
		if (addr == null)
			return "";
		
		if (advertisedAddress == null)
			return addr.toString();
		else
			return VNodeAddress.createVNodeAddress(advertisedAddress.getHost(), addr.getPort()).toString();
	}

	/**
	 * Only logs at SEVERE; the caller continues whatever the remote value is.
	 */
	private void checkProtocolVersion(VNodeAddress address, String remoteVersion) {
		if (!remoteVersion.equals("20"))
			log.severe("Protocol version " + remoteVersion +
					" from " + address +
					" doesn't match local protocol version " +
					"20");
	}
	
	private ConnectionImpl createConnection(VNodeAddress target) throws IOException, InterruptedException {
		// Relaying applies when either the fixed relayOnly flag or the runtime request is set.
		boolean relaying = relayOnly || relayRequested;
		ConnectionImpl newConnection = connectionFactory.create(this, localAddress, boundAddress, transport, relaying, autoRetry);
		newConnection.connect(target);
		return newConnection;
	}

	@Override
	public void onMessageReceived(byte[] msg, Connection con) {
		policy.handleMessage(msg, this, con);
	}

	/**
	 * Same bookkeeping as onConnectionLost, but closes the connection first for removals started
	 * on this side.
	 */
	public void removeConnection(Connection con) {
		con.close();
		policy.connectionLost(this, con);
		connections.remove(con);
	}

	@Override
	public void onConnectionLost(Connection con) {
		policy.connectionLost(this, con);
		connections.remove(con);
	}

	public VNodeAddress getLocalAddress() {
		return localAddress;
	}
	
	public InetAddress getInetAddress() {
		return transport.getBindAddress();
	}
	
	public Collection<Connection> getConnections() {
		return connections.values();
	}

	public Connection connectTo(VNodeAddress adr) throws IOException, InterruptedException {
		// Compares by reference with the NO_ADDRESS sentinel and returns null instead of throwing,
		// so callers must handle a null result.
		if (adr == VNodeAddress.NO_ADDRESS) {
			log.severe(name + " - Attempting connection to invalid address");
			return null;
		}
		return connect(adr);
	}

	/**
	 * The key is the resolved target for outgoing connections and the handshake address for
	 * incoming ones.
	 */
	private void addConnection(VNodeAddress connectedTo, Connection c) throws ConnectException {
		if (c.getState() != ConnectionInfo.State.CONNECTED)
			throw new ConnectException("Connection lost in the connect phase");
		log.info(name + " - Adding connection for node " + connectedTo);
		connections.put(connectedTo, c);
	}
	
	public void disconnectAll() {
		for (Connection c : connections.values())
			c.disconnect();
	}

	public VNodeAddress resolveAddress(VNodeAddress addrSpec) throws UnknownHostException {
		return transport.resolveAddress(addrSpec);
	}

	@Override
	public void onMessageRead(NodeMsg msg, Connection connection, long time) {
		int size = msg.getMessageSize();
		readStats.add(size, time);	
		if (debug)
			System.out.println("Read "+BoosterUtils.formatBuffer(msg.getBuffer()));
	}

	@Override
	public void onMessageWritten(NodeMsg msg, Connection connection, long time) {
		int size = msg.getMessageSize();
		writeStats.add(size, time);
		if (debug)
			System.out.println("Wrote "+BoosterUtils.formatBuffer(msg.getBuffer()));
	}

	@Override
	public void onRoundTrip(Connection connection, long when, long millis) {
		// Round-trip milliseconds are narrowed to int to fit RollingMax.add.
		roundTripStats.add((int)millis, when);
	}

	/**
	 * The window is passed straight to RollingMax.report; the same holds for the write and latency
	 * reports below.
	 */
	public RollingMax.RollingReport readReport(int window)
	{
		return readStats.report(window);
	}

	public RollingMax.RollingReport writeReport(int window)
	{
		return writeStats.report(window);
	}
	
	public RollingMax.RollingReport latencyReport(int window)
	{
		return roundTripStats.report(window);
	}

	/**
	 * Affects only later handshakes, since createRequest and the response builders read this field
	 * on each call.
	 */
	public void setCapabilities(Set<String> capabilitySet) {
		this.capabilities = capabilitySet;
	}

	public String getLocalIdentity() {
		return localIdentity;
	}

	public void setDebug(boolean b) {
		debug = b;
	}

	/**
	 * Handles sockets the transport accepts; its checkAccept is also used by connectWith, with the
	 * outgoing flag telling the policy which side is asking.
	 */
	private class IncomingConnectionHandler implements ConnectionAcceptor {
		
		public AcceptResult checkAccept(VNodeAddress remoteAddress, Set<String> capabilities, String reject, boolean outgoing, String remoteId) {
			return policy.checkAccept(ConnectionManager.this, remoteAddress, capabilities, reject, outgoing, remoteId);
		}
		
		@Override
		public void accept(ConnectionImpl con) {
			try {
				processIncoming(con);
			} catch (SocketTimeoutException e) {
				log.log(Level.INFO, name + " - Accept failed. Timeout.");
				con.close();
			} catch (SocketException e) {
				log.log(Level.INFO, name + " - Accept failed. Connection reset.");
				con.close();
			} catch (EOFException e) {
				log.log(Level.INFO, name + " - Accept failed. End of stream.");
				con.close();
			} catch (IOException e) {
				log.log(Level.WARNING, name + " - Accept failed", e);
				con.close();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		private void processIncoming(ConnectionImpl con) throws IOException, InterruptedException {
			byte[] rawReq = con.readHandshake();
			PeerQueryRequest req = new PeerQueryRequest(rawReq, con);
			VNodeAddress address;
			// With NAT handling the socket's real remote address is trusted over the one the peer
			// claims in its request.
			if (natHandling)
				address = con.getRemoteAddress();
			else
				address = req.getAddress();
			VNodeAddress advertized = req.getAddress();
			// The peer's claimed address is stored on the connection and used as the ringback
			// target.
			con.setAdvertisedAddress(advertized);
			Set<String> reqCap = req.getCapabilities();
			boolean highTie = reqCap.contains("highTie");
			checkProtocolVersion(address, req.getName());
			String remoteId = req.getAllowedRanges();
			Connection existingConnection = connections.getById(remoteId);
			// Mirrors the outgoing rule: with local "b" and remote "a", "a".compareTo("b") < 0
			// keeps this incoming socket; with local "a" and remote "b" and no highTie, this side
			// answers and rings back.
			final boolean higherTie = remoteId.compareTo(localIdentity)<0;
			if (!highTie && !higherTie) {
				// Checking first means a peer the policy refuses is never rung back.
				if (!skipRingbackVerify) {
					log.info(name + " - Checking remote before initiating ringback");
					AcceptResult accepted = checkAccept(address, reqCap, req.getDeniedRanges(), false, remoteId);
					if (!accepted.isAccepted()) {
						// Only peers that list CAP_CONNECT_ERROR get an error response; the
						// "reject:" prefix is what connectWith parses into
						// ConnectRejectedException.
						if (ConnectionHeaders.hasCapability(reqCap, "CAP_CONNECT_ERROR")) {
							Set<String> capabilities = new HashSet<>(ConnectionManager.this.capabilities);
							ConnectionHeaders.setValue(capabilities, "CONNECT_ERROR_MESSAGE", "reject:" + accepted.getReason());

							String boosterAdvertisedAddress = advertisedAddressString(con);
							PeerQueryResponse response = new PeerQueryResponse(selfAddressFor(con), localIdentity, boosterAdvertisedAddress, capabilities);
							con.sendHandshake(response);
						}
						log.info(name + " - Accept: rejecting backward connection from " + address + ". " + accepted.getReason());
						con.close();
						return;
					}
				}

				// The response lets the peer's readHandshake finish so it can run its own
				// tie-break and wait for the ringback.
				String boosterAdvertisedAddress = advertisedAddressString(con);
				PeerQueryResponse response = new PeerQueryResponse(selfAddressFor(con), localIdentity, boosterAdvertisedAddress, capabilities);
				con.sendHandshake(response);
				// A connection already registered for this identity means no ringback is started.
				if (existingConnection != null) {
					log.info(name + " - Accept found existing connection");
				} else {
					if (natHandling)
					{
						log.info(name + " - Accept: Ringback may fail with NAT handling enabled");
					}
					log.info(name + " - Accept: Initiating ringback to advertised address " + advertized + "");
					if (!noRingback)
						acceptHandler.ringbackAsync(address, advertized);
				}
			} else {
				// On this branch a connection already mapped for the same identity is treated as
				// broken and replaced by the new socket.
				if (existingConnection != null)
					shutdownBroken(existingConnection);

				String boosterAdvertisedAddress = advertisedAddressString(con);
				AcceptResult accepted = checkAccept(address, reqCap, req.getDeniedRanges(), false, remoteId);
				if (!accepted.isAccepted()) {
					if (ConnectionHeaders.hasCapability(reqCap, "CAP_CONNECT_ERROR")) {
						Set<String> capabilities = new HashSet<>(ConnectionManager.this.capabilities);
						ConnectionHeaders.setValue(capabilities, "CONNECT_ERROR_MESSAGE", "reject:" + accepted.getReason());
						PeerQueryResponse response = new PeerQueryResponse(selfAddressFor(con), localIdentity, boosterAdvertisedAddress, capabilities);
						con.sendHandshake(response);
					}

					log.info(name + " - Accept: rejecting connection from " + address + " due to allowed/denied settings");
					con.close();
					return;
				}

				// The response goes out before verifyIncoming; on a verification failure the
				// exception reaches accept, which closes the socket.
				PeerQueryResponse response = new PeerQueryResponse(selfAddressFor(con), localIdentity, boosterAdvertisedAddress, capabilities);
				con.sendHandshake(response);
				try {
					con.verifyIncoming(address, req, securityLevel);
				} catch (ConnectException e) {
					String boosterName = ConnectionHeaders.getValue(reqCap, "BoosterName=");
					policy.reportConnectFailure(boosterName, e.getMessage());
					throw e;
				}
				con.setRemoteCapabilities(reqCap);
				// Throws if the socket dropped meanwhile, leaving accept to close it.
				addConnection(address, con);
			}
		}

		private void shutdownBroken(Connection con) {
			log.info(name + " - Shutting down broken connection");
			con.close();
			connections.remove(con);
		}

		/**
		 * Each ringback runs on its own thread through connect, so it takes the per-address lock
		 * and runs the full outgoing handshake without blocking the thread that accepted the
		 * socket.
		 */
		private void ringbackAsync(VNodeAddress address, VNodeAddress advertized) {
			new Thread() {
				@Override
				public void run() {
					try {
						connect(advertized);
					} catch (IOException e) {
						// ringback failures are ignored
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
}
