/*
 * Runs a leaf node that joins a booster over a ConnectionManager, keeps a registry of the
 * endpoints it owns or has learned of, and routes endpoint messages either to local sinks or over
 * the connections of remote endpoints. init reads the config, starts the transport, connects to
 * the booster, blocks until a welcome message completes welcomeFuture, and then schedules a
 * periodic ping. Incoming bytes arrive through onBytesReceived. Endpoint messages are built, by a
 * registered factory for their protocol if there is one, and delivered. Control messages are
 * dispatched by numeric code to handlers that fill or prune the registry and notify every
 * registered sink. Registration sends an endpoint description to the booster and blocks on a
 * PendingRegistration latch, keyed by a fresh guid, until a discovery or failure reply for that
 * guid counts it down. Messages for local endpoints whose sink is not known yet are parked in
 * pendingMessages and retried at the start of each later receive.
 */
package se.zalvivex.booster.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.zalvivex.booster.ConnectionInfo;
import se.zalvivex.booster.EndpointMessage;
import se.zalvivex.booster.EndpointMessageFactory;
import se.zalvivex.booster.EndpointSink;
import se.zalvivex.booster.EndpointSink2;
import se.zalvivex.booster.LeafNode;
import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.config.BoosterConfig;
import se.zalvivex.booster.exceptions.UnsupportedCapabilityException;
import se.zalvivex.booster.impl.message.AddressedTextMsg;
import se.zalvivex.booster.impl.message.Capabilities;
import se.zalvivex.booster.impl.message.ChannelMsg;
import se.zalvivex.booster.impl.message.FeatureMsg;
import se.zalvivex.booster.impl.message.IntArrayMsg;
import se.zalvivex.booster.impl.message.NamedBlobMsg;
import se.zalvivex.booster.impl.message.NodeAddressMsg;
import se.zalvivex.booster.impl.message.NodeInfoMsg;
import se.zalvivex.booster.impl.message.NodeListMsg;
import se.zalvivex.booster.impl.message.NodeRequestMsg;
import se.zalvivex.booster.impl.message.NodeSetPropertiesMsg;
import se.zalvivex.booster.impl.message.PingMsg;
import se.zalvivex.booster.impl.message.SetNameMsg;
import se.zalvivex.booster.impl.message.SetTextMsg;
import se.zalvivex.booster.types.EndpointAddress;
import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.ConfigProperties;
import se.zalvivex.booster.util.DebugLog;
import se.zalvivex.booster.util.KeyedLock;
import se.zalvivex.booster.util.PropertiesCodec;
import se.zalvivex.booster.util.ReadyFuture;
import se.zalvivex.booster.util.Schedulers;
import se.zalvivex.booster.util.UuidGenerator;
import se.zalvivex.booster.util.Uuids;

/**
 * Serves both as the leaf API and as the ConnectionAcceptor that the transport calls back with
 * received bytes, lost connections and accept checks.
 */
public class LeafNodeImpl implements LeafNode, ConnectionAcceptor {

    private static final Logger logger = Logger.getLogger(LeafNodeImpl.class.getName());

    /**
     * Created in init and set to null by shutdown; getConnections reports no connections while it
     * is null.
     */
    private ConnectionManager transport;
    /**
     * Parsed from the booster.address property by readConfig, which throws IOException when that
     * property is absent.
     */
    private VNodeAddress boosterAddress;
    /**
     * The address the booster connection is bound to. buildEndpoint stamps it into new endpoints,
     * and resolveConnection treats endpoints at this address as local.
     */
    private VNodeAddress lanAddress;
    private Properties config;

    /**
     * These fixed values go to the transport's configure call in startTransport. The configured
     * values of the same names, read in init, go to the connection options instead.
     */
    private final int sendBufferSize = 32768;
    private final int sendQueueLength = 50;

    /**
     * Holds every endpoint known to this leaf, local or remote, and is looked up by id, guid or
     * nickname.
     */
    private final EndpointRegistry endpointRegistry = new EndpointRegistryImpl();
    /**
     * Sinks of endpoints registered by this leaf, keyed by endpoint id. An entry is added only
     * when a registration reply reaches handleDiscoveredEndpoint and is removed by
     * destroyEndpoint. Every entry is told about new, lost and updated endpoints.
     */
    private final Map<Integer, EndpointSink2> endpointSinks = new ConcurrentHashMap<>();

    /**
     * Keyed by the protocol number that onBytesReceived derives from a message's type code.
     */
    private final Map<Integer, EndpointMessageFactory> messageFactories = new ConcurrentHashMap<>();

    /**
     * Opened in connectToBooster. Registration, lookup, update and removal requests, as well as
     * pings, all go out on it.
     */
    private Connection boosterConnection;
    /**
     * Shared marker that resolveConnection returns for endpoints at this leaf's own address.
     * routeMessage compares against it by identity and hands such messages to a sink instead of
     * sending them.
     */
    private static final Connection localConnection = new NullConnection();
    /**
     * Cache of resolved connections per endpoint id, filled by resolveConnection. Entries are
     * dropped by destroyEndpoint, by removal messages and by lost connections.
     */
    private final Map<Integer, Connection> connectionsByEndpoint = new ConcurrentHashMap<>();

    /**
     * Empty until handleWelcome replaces it with the properties carried in the welcome message.
     */
    private Properties boosterProperties = new Properties();
    /**
     * Completed with true by handleWelcome, or with false when the booster connection is lost.
     * Only the first completion counts. connectToBooster waits on it for up to 120 seconds.
     */
    private final CompletableFuture<Boolean> welcomeFuture = new CompletableFuture<>();

    /**
     * Empty properties used by the overloads that take no Properties argument.
     */
    private static final Properties defaultProperties = new Properties();
    /**
     * Guarded by synchronizing on the list itself, both where messages are added in routeMessage
     * and where they are drained in dispatchPendingMessages.
     */
    private final List<PendingMessage> pendingMessages = new ArrayList<>();
    /**
     * Keyed by the guid generated for each registration. The reply handlers remove the entry and
     * count down its latch.
     */
    private final Map<String, PendingRegistration> pendingRegistrations = new ConcurrentHashMap<>();
    /**
     * Per-endpoint lock used by lookupConnection, so that concurrent lookups of the same receiver
     * resolve and cache one connection between them.
     */
    private final KeyedLock receiverLocks = new KeyedLock();
    private final Set<String> defaultCapabilities = Capabilities.allCapabilities;
    private String leafName;
    /**
     * Set from the booster's CAP_LAN_UNIQUE_ENDPOINTS capability and checked by
     * registerUniqueEndpoint.
     */
    private boolean uniqueEndpointsSupported;

    /**
     * Set from the booster's CAP_ZIPPED_BUNDLES capability in connectToBooster.
     */
    private boolean zippedBundlesSupported;
    private ConnectionImpl.ConnectionFactory connectionConfig;
    /**
     * Periodic ping created in init after the booster has accepted this leaf, and cancelled by
     * shutdown.
     */
    protected TimerTask keepAliveTask;

    /**
     * Connects to a specified booster node
     *
     * @param properties the parameters to configure port and booster host
     */
    @Override
    public void init(Properties properties) throws IOException {
        // Stays false unless every step in the try block finishes, so the finally block shuts down
        // a node that was only partly started.
        boolean success = false;
        // The leaf guid comes from a JVM system property, not from the passed properties, and is
        // normalized before it is handed to ConnectionManager.
        final String leafGuid = Uuids.normalize(System.getProperty("se.zalvivex.booster.leafguid", ""));
        // Must run first: it sets leafName, used in log lines, and config, which startTransport
        // reads.
        readConfig(properties);
        logger.info("Leaf " + this.leafName + " initializing. Protocol version: " + "20");
        final ConfigProperties configProps = new ConfigProperties(properties);

        // These go into the connection options, not into the transport's configure call. For
        // example, with no Booster.queueLength set, the connection options get 400 while configure
        // receives the fixed 50.
        final Integer sendBufferSize = configProps.getBoxedInt("Booster.sendBufferSize", 32 * 1024);
        final Integer queueLength = configProps.getBoxedInt("Booster.queueLength", 400);
        final long simulatedLatency = configProps.getBoxedLong("se.zalvivex.booster.simulatedLatency", 0);

        final boolean tracePackets = configProps.getFlag("se.zalvivex.booster.tracePackets");
        final boolean enableNagle = configProps.getFlag("se.zalvivex.booster.enableNagle");
        // Keep-alive is on unless the disableKeepAlive flag is set.
        final boolean enableKeepAlive = !configProps.getFlag("se.zalvivex.booster.disableKeepAlive");
        final boolean disableRoundRobin = configProps.getFlag("se.zalvivex.booster.disableRoundRobin");

        // Defaults are 30,000 ms for the connection timeout and 300,000 ms (five minutes) for the
        // keepalive interval.
        final Integer connectionTimeout = configProps.getBoxedInt("se.zalvivex.booster.connectionTimeout", 30 * 1000);
        final long keepaliveInterval = configProps.getBoxedLong("se.zalvivex.booster.keepaliveInterval", 5 * 60 * 1000);

        final ConnectionOptionsBuilder connectionOptions =
                new ConnectionOptionsBuilder()
                        .setSendBufferSize(sendBufferSize)
                        .setQueueLength(queueLength)
                        .setSimulatedLatency(simulatedLatency)
                        .setEnableNagle(enableNagle)
                        .setKeepAlive(enableKeepAlive)
                        .setDisableRoundRobin(disableRoundRobin)
                        .setConnectionTimeout(connectionTimeout)
                        .setUseBufferedInputStream(configProps.getFlag("se.zalvivex.booster.setUseBufferedInputStream"))
                        .setInputBufferSize(configProps.getBoxedInt("se.zalvivex.booster.inputBufferSize", 32 * 1024))
                        .setUseBufferedOutputStream(configProps.getFlag("se.zalvivex.booster.setUseBufferedOutputStream"))
                        .setOutputBufferSize(configProps.getBoxedInt("se.zalvivex.booster.outputBufferSize", 32 * 1024))
                        .setZipLimit(configProps.getBoxedInt("se.zalvivex.booster.zipLimit", 1000));

        this.connectionConfig = new ConnectionImpl.ConnectionFactory(connectionOptions.build(), null);

        final boolean sendBestEffortAsReliable = configProps.getFlag("se.zalvivex.booster.sendBestEffortAsReliable");

        try {
            // Passing this as the acceptor makes the transport deliver onBytesReceived,
            // onConnectionLost and checkAccept calls to this object.
            this.transport = new ConnectionManager(this, sendBestEffortAsReliable, false, false, leafGuid,
                    this.defaultCapabilities, true, tracePackets, this.connectionConfig);
            // The transport is configured and started before connecting, because connectToBooster
            // opens its connection through it.
            startTransport();
            logger.info("Leaf " + this.leafName + " listening on " + this.transport.getLocalAddress());
            connectToBooster();

            // Scheduled only after connectToBooster has returned, so pings go out only on an
            // accepted booster connection.
            keepAliveTask = new TimerTask() {
                @Override
                public void run() {
                    sendKeepAlive();
                }
            };

            // The first ping comes after one interval and later pings come every interval. With
            // the default, that is at 5, 10 and 15 minutes, and so on.
            Schedulers.getSlowTimer().schedule(keepAliveTask, keepaliveInterval, keepaliveInterval);
            success = true;
        } finally {
            if (!success) {
                // shutdown checks each field for null, so it also copes with a failure before the
                // transport or connection exists.
                shutdown();
            }
        }
    }

    /**
     * Sends one PingMsg on the booster connection. A failed send is printed and not rethrown, so
     * the task stays scheduled for its next run.
     */
    private void sendKeepAlive() {
        try {
            this.boosterConnection.send(new PingMsg());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the booster connection and announces features. It then blocks for the welcome, records
     * the bound address, and reads the booster's capabilities to decide unique-endpoint support
     * and transport auto-connect.
     */
    private void connectToBooster() throws IOException {
        try {
            this.boosterConnection = this.transport.connectAllowBackward(this.boosterAddress, true);
            this.boosterConnection.send(new FeatureMsg());
        } catch (InterruptedException e) {
            throw new IOException("Cannot connect to booster at " + this.boosterAddress, e);
        }

        try {
            // The bound address becomes lanAddress, which later feeds buildEndpoint and the
            // local-versus-remote test in resolveConnection.
            this.lanAddress = this.boosterConnection.getBoundAddress();
            // A false result comes only from onConnectionLost on the booster connection before any
            // welcome; no reply within 120 seconds raises TimeoutException.
            boolean accepted = this.welcomeFuture.get(120, TimeUnit.SECONDS);
            if (!accepted) {
                throw new IOException("Connection rejected to booster at " + this.boosterAddress);
            }

            Set<String> capabilities = this.boosterConnection.getCapabilities();

            this.uniqueEndpointsSupported = capabilities.contains("CAP_LAN_UNIQUE_ENDPOINTS");
            this.zippedBundlesSupported = capabilities.contains("CAP_ZIPPED_BUNDLES");

            boolean brLeafAutoConnect = false;

            // The last BridgedMode=<value> entry in the set's iteration order wins.
            // BridgedMode=true enables auto-connect, while BridgedMode=yes or no entry at all
            // leaves it false, since Boolean.parseBoolean accepts only "true", ignoring case.
            for (final String capability : capabilities) {
                if (capability.startsWith("BridgedMode=")) {
                    brLeafAutoConnect = Boolean.parseBoolean(capability.substring("BridgedMode=".length()));
                }
            }

            this.transport.setAutoConnect(brLeafAutoConnect);

        } catch (InterruptedException e) {
            throw new IOException("Cannot connect to booster at " + this.boosterAddress, e);
        } catch (TimeoutException e) {
            throw new IOException("Connection timeout to " + this.boosterAddress, e);
        } catch (ExecutionException e) {
            // The wrapped cause, not the ExecutionException itself, becomes the cause of the
            // IOException.
            Throwable cause = e.getCause();
            throw new IOException("Unexpected exception connection to " + this.boosterAddress, cause);
        }
    }

    /**
     * Builds the transport's own settings from the leaf config, with " Leaf" appended to the node
     * name. IP.host and IP.port must be present, because Properties.setProperty rejects a null
     * value with NullPointerException. The UDP port range and advertised address have defaults.
     */
    private void startTransport() throws IOException {
        final Properties properties = new Properties();
        properties.setProperty("Name", config.getProperty("Name") + " Leaf");
        properties.setProperty("IP.host", config.getProperty("IP.host"));
        properties.setProperty("IP.port", config.getProperty("IP.port"));
        properties.setProperty("UDP.port-range", config.getProperty("UDP.port-range", "0"));
        properties.setProperty("Advertised.address", config.getProperty("Advertised.address", ""));
        properties.setProperty("Booster.sendBufferSize", String.valueOf(sendBufferSize));
        properties.setProperty("Booster.queueLength", String.valueOf(sendQueueLength));

        this.transport.configure(properties);
        this.transport.start();
    }

    private void readConfig(Properties properties) throws IOException {
        // The caller's properties become defaults of a new Properties rather than being copied, so
        // lookups fall back to the caller's object.
        this.config = new Properties(properties);

        this.leafName = this.config.getProperty("Name");
        String boosterAddrStr = this.config.getProperty("booster.address");
        if (boosterAddrStr == null)
            throw new IOException("Missing booster address");
        this.boosterAddress = VNodeAddress.createVNodeAddress(boosterAddrStr);
    }

    @Override
    public void sendEndpointMessage(final EndpointMessage message) throws IOException {
        try {
            deliverMessage(message);
        } catch (InterruptedException e) {
            throw new IOException("Cannot send endpoint message", e);
        }
    }

    @Override
    public int registerEndpoint(final int type, final int protocol, final String nickname, final String description,
            final EndpointSink sink) throws IOException {
        // Delegates with the shared empty defaultProperties.
        return registerEndpoint(type, protocol, nickname, description, LeafNodeImpl.defaultProperties, sink);
    }

    @Override
    public int registerUniqueEndpoint(final int type, final int protocol, final String nickname,
            final String description, final EndpointSink sink) throws IOException, UnsupportedCapabilityException {
        return registerUniqueEndpoint(type, protocol, nickname, description, LeafNodeImpl.defaultProperties, sink);
    }

    /**
     * Announces a new endpoint to the booster as a NodeInfoMsg and waits up to 15 seconds for a
     * reply naming its guid. On success, the id comes from the registry entry that
     * handleDiscoveredEndpoint created. A failure reply raises an "in use" IOException, and no
     * reply raises a timeout IOException.
     */
    @Override
    public int registerEndpoint(final int type, final int protocol, final String nickname, final String description,
            final Properties properties, final EndpointSink sink) throws IOException {
        EndpointSink2 sink2;
        // Plain sinks are wrapped so that the rest of the class works only with EndpointSink2.
        if (sink instanceof EndpointSink2) {
            sink2 = (EndpointSink2) sink;
        } else {
            sink2 = new SinkAdapter(sink);
        }
        // A fresh guid both keys the pending registration and identifies the booster's reply.
        final String guid = new UuidGenerator().toString();
        final EndpointInfoImpl endpoint = buildEndpoint(type, protocol, nickname, description, properties, guid);
        final NodeInfoMsg message = new NodeInfoMsg(endpoint);
        try {
            final PendingRegistration pending = new PendingRegistration(sink2);
            // Put before sending, because the reply can arrive on a transport thread before send
            // returns; the reply handlers then always find the entry.
            this.pendingRegistrations.put(guid, pending);
            this.boosterConnection.send(message);
            if (pending.latch.await(15, TimeUnit.SECONDS)) {
                if (pending.succeeded) {
                    final EndpointInfoImpl registered = this.endpointRegistry.findByGuidInfo(guid);
                    return registered.getId();
                } else {
                    throw new IOException("Cannot register endpoint: Name '" + nickname + "' is in use");
                }
            } else {
                throw new IOException("Cannot register endpoint: Failed to get response from Booster");
            }
        } catch (InterruptedException e) {
            throw new IOException("Cannot register endpoint", e);
        } finally {
            // Removed in every outcome. A reply arriving after a timeout therefore finds no entry,
            // is treated as a plain discovery, and its sink is never added.
            this.pendingRegistrations.remove(guid);
        }
    }

    @Override
    public int registerUniqueEndpoint(final int type, final int protocol, final String nickname,
            final String description, final Properties properties, final EndpointSink sink)
            throws IOException, UnsupportedCapabilityException {
        if (!this.uniqueEndpointsSupported) {
            throw new UnsupportedCapabilityException("Booster doesn't support unique endpoints");
        }

        EndpointSink2 sink2;
        if (sink instanceof EndpointSink2) {
            sink2 = (EndpointSink2) sink;
        } else {
            sink2 = new SinkAdapter(sink);
        }
        final String guid = new UuidGenerator().toString();
        final EndpointInfoImpl endpoint = buildEndpoint(type, protocol, nickname, description, properties, guid);
        final NodeRequestMsg message = new NodeRequestMsg(endpoint);
        try {
            final PendingRegistration pending = new PendingRegistration(sink2);
            this.pendingRegistrations.put(guid, pending);
            this.boosterConnection.send(message);
            // A timeout and a failure reply both lead to -1, so callers cannot tell the two apart.
            if (pending.latch.await(15, TimeUnit.SECONDS) && pending.succeeded) {
                final EndpointInfoImpl registered = this.endpointRegistry.findByGuidInfo(guid);
                return registered.getId();
            } else {
                return -1;
            }
        } catch (InterruptedException e) {
            throw new IOException("Cannot register endpoint", e);
        } finally {
            this.pendingRegistrations.remove(guid);
        }
    }

    /**
     * Builds the endpoint description sent to the booster. putAll copies only the caller's own
     * entries, not its defaults. Booster.homeAddress and Booster.connectedSince (milliseconds
     * since the epoch, as a decimal string) are then set over any caller values, and the result is
     * encoded into the endpoint's data.
     */
    private EndpointInfoImpl buildEndpoint(final int type, final int protocol, final String nickname,
            final String description, final Properties properties, final String guid) {
        final Properties props = new Properties();
        props.putAll(properties);
        // Reads lanAddress, so endpoints can be built only after connectToBooster has set it.
        props.setProperty("Booster.homeAddress", getLanConnectionPointAddress());
        props.setProperty("Booster.connectedSince", "" + System.currentTimeMillis());
        final byte[] data = PropertiesCodec.encode(props);
        return new EndpointInfoImpl(type, protocol, nickname, guid, new EndpointAddress(this.lanAddress, -1),
                description, data);
    }

    @Override
    public void updateEndpoint(final int endpointId, final String nickname, final String description)
            throws IOException {
        updateEndpoint(endpointId, nickname, description, defaultProperties);
    }

    /**
     * An unknown id is ignored without any message. Given keys overwrite existing ones and other
     * existing keys are kept; for example, existing {a=1, b=2} updated with {b=3} encodes {a=1,
     * b=3}. The local entry is updated before the NamedBlobMsg is sent to the booster.
     */
    @Override
    public void updateEndpoint(final int endpointId, final String nickname, final String description,
            final Properties properties) throws IOException {
        final EndpointInfoImpl endpoint = this.endpointRegistry.findById(endpointId);
        if (endpoint != null) {
            endpoint.setNickname(nickname);
            endpoint.setDescription(description);
            final Properties props = endpoint.getProperties();
            for (String key : properties.stringPropertyNames()) {
                props.setProperty(key, properties.getProperty(key));
            }
            byte[] data = PropertiesCodec.encode(props);
            endpoint.mergeProperties(data);
            final NamedBlobMsg message = new NamedBlobMsg(endpointId, nickname, description, data);
            try {
                this.boosterConnection.send(message);
            } catch (InterruptedException e) {
                throw new IOException("Cannot update endpoint", e);
            }
        }
    }

    @Override
    public void destroyEndpoint(final int endpointId) throws IOException, InterruptedException {
        EndpointInfo ep = this.endpointRegistry.unregisterById(endpointId);
        if (ep == null) {
            throw new IllegalArgumentException("Invalid endpoint id: " + endpointId);
        }
        this.endpointSinks.remove(endpointId);
        this.connectionsByEndpoint.remove(endpointId);
        final int[] values = new int[] { endpointId };
        final IntArrayMsg message = new IntArrayMsg(values);
        this.boosterConnection.send(message);

    }

    @Override
    public Properties getBoosterProperties() {
        return this.boosterProperties;
    }

    @Override
    public Collection<ConnectionInfo> getConnections() {
        if (this.transport != null) {
            return Collections.unmodifiableCollection(this.transport.getConnections());
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public Collection<EndpointInfo> getEndpoints() {
        return Collections.unmodifiableCollection(this.endpointRegistry.getAll());
    }

    @Override
    public Collection<EndpointInfo> getEndpoints(final int type) {
        final Collection<EndpointInfoImpl> all = this.endpointRegistry.getAll();
        final Collection<EndpointInfo> filtered = new ArrayList<>();
        for (EndpointInfoImpl e : all) {
            if (e.getType() == type) {
                filtered.add(e);
            }
        }
        return filtered;
    }

    @Override
    public Collection<EndpointInfo> getEndpoints(final int type, final int protocol) {
        final Collection<EndpointInfoImpl> all = this.endpointRegistry.getAll();
        final Collection<EndpointInfo> filtered = new ArrayList<>();
        for (EndpointInfoImpl e : all) {
            if (e.getProtocol() == protocol && e.getType() == type) {
                filtered.add(e);
            }
        }
        return filtered;
    }

    @Override
    public EndpointInfo findEndpoint(final String nickname) throws IOException {
        try {
            return locateEndpoint(nickname);
        } catch (InterruptedException e) {
            throw new IOException("Cannot find endpoint", e);
        }
    }

    @Override
    public Future<EndpointInfo> getEndpointFuture(final String nickname) throws IOException {
        final EndpointInfoImpl ep = this.endpointRegistry.findByNickname(nickname);
        if (ep != null) {
            return new ReadyFuture<>(ep);
        }
        try {
            requestLocate(nickname);
        } catch (InterruptedException e) {
            throw new IOException("Cannot find endpoint", e);
        }
        // Re-sends the locate request every 500 ms and checks the registry every 100 ms. There is
        // no deadline, so the loop ends only when the nickname is found, the future is cancelled
        // (which interrupts the sleep) or an exception is thrown.
        final FutureTask<EndpointInfo> future = new FutureTask<>(new Callable<EndpointInfo>() {
            // Example: the first request goes out at t=0 and nextSend is about 500. The registry
            // is polled roughly every 100 ms, and the first poll after 500 ms sends again and
            // moves nextSend 500 ms past that moment. An endpoint registered at 320 ms is returned
            // at the next poll, with no resend.
            public EndpointInfo locate() throws Exception {
                final long timeout = 500;
                long nextSend = System.currentTimeMillis() + timeout;
                for (;;) {
                    final EndpointInfoImpl result = endpointRegistry.findByNickname(nickname);
                    if (result != null) {
                        return result;
                    }
                    final long now = System.currentTimeMillis();
                    // Strictly later than nextSend, so a poll landing exactly on it waits for the
                    // next one.
                    if (now > nextSend) {
                        try {
                            requestLocate(nickname);
                            nextSend = now + timeout;
                        } catch (InterruptedException e) {
                            throw new IOException("Cannot find endpoint", e);
                        }
                    }
                    Thread.sleep(100);
                }
            }

            @Override
            public EndpointInfo call() throws Exception {
                return locate();
            }
        });
        // locate runs on a daemon thread of its own, so this method returns at once.
        final Thread locator = new Thread(future, "Locate " + nickname);
        locator.setDaemon(true);
        locator.start();
        return future;
    }

    @Override
    public EndpointInfo getEndpoint(final String nickname, final long timeout, final TimeUnit unit)
            throws IOException, TimeoutException {
        final Future<EndpointInfo> future = getEndpointFuture(nickname);
        try {
            return future.get(timeout, unit);
        } catch (InterruptedException e) {
            // An interrupt is reported as a timeout, with the interrupt flag restored.
            Thread.currentThread().interrupt();
            throw new TimeoutException("Interrupted before completion");
        } catch (ExecutionException e) {
            DebugLog.logUnexpected("getEndpoint", e);
            return null;
        } finally {
            // Stops the locate loop on a timeout or an interrupt; a done future is left as it is.
            future.cancel(true);
        }
    }

    @Override
    public EndpointInfo getEndpoint(final String nickname) throws IOException {
        final Future<EndpointInfo> future = getEndpointFuture(nickname);
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            DebugLog.logUnexpected("getEndpointNow", e);
            return null;
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Registry lookup by nickname; on a miss it sends a locate request and returns null without
     * waiting for the reply.
     */
    private EndpointInfo locateEndpoint(final String nickname) throws IOException, InterruptedException {
        final EndpointInfoImpl ep = this.endpointRegistry.findByNickname(nickname);
        if (ep != null) {
            logger.info("Leaf " + this.leafName + " Locate succeeded: " + ep);
            return ep;
        } else {
            requestLocate(nickname);
            logger.info("Leaf " + this.leafName + " Locate failed: " + nickname);
            return null;
        }
    }

    /**
     * Only sends a SetTextMsg carrying the nickname; the reply is not awaited here.
     */
    private void requestLocate(final String nickname) throws IOException, InterruptedException {
        final SetTextMsg message = new SetTextMsg(nickname);
        this.boosterConnection.send(message);
    }

    /**
     * Only sends a SetNameMsg carrying the guid; the reply is not awaited here.
     */
    private void requestLocateByGuid(final String guid) throws IOException, InterruptedException {
        final SetNameMsg message = new SetNameMsg(guid);
        this.boosterConnection.send(message);
    }

    @Override
    public EndpointInfo findEndpointByGuid(final String guid) throws IOException {
        try {
            return locateEndpointByGuid(guid);
        } catch (InterruptedException e) {
            throw new IOException("Cannot find endpoint", e);
        }
    }

    @Override
    public EndpointInfo findEndpointById(final int id) throws IOException {
        return this.endpointRegistry.findById(id);
    }

    private EndpointInfo locateEndpointByGuid(final String guid) throws IOException, InterruptedException {
        final EndpointInfoImpl ep = this.endpointRegistry.findByGuidInfo(guid);
        if (ep != null) {
            logger.info("Leaf " + this.leafName + " Locate succeeded: " + ep);
            return ep;
        } else {
            requestLocateByGuid(guid);
            logger.info("Leaf " + this.leafName + " Locate failed: " + guid);
            return null;
        }
    }

    @Override
    public void link(final int from, final int to) throws IOException {
        final EndpointInfoImpl endpoint = this.endpointRegistry.findById(to);
        if (endpoint == null) {
            throw new IllegalArgumentException("Unknown source id " + to);
        }
        final EndpointInfoImpl target = this.endpointRegistry.findById(from);
        if (target == null) {
            throw new IllegalArgumentException("Unknown target id " + from);
        }
        try {
            final Connection connection = lookupConnection(from);
            final ChannelMsg message = new ChannelMsg(from, endpoint);
            connection.send(message);
        } catch (InterruptedException e) {
            throw new IOException("Cannot link to endpoint", e);
        }
    }

    /**
     * Registers the endpoint carried in the request only if its guid is not known yet. Sinks are
     * not notified here, and to is used only in the log line.
     */
    private void handleLinkRequest(final byte[] message, final Connection source) {
        final ChannelMsg link = new ChannelMsg(message, null);
        final int to = link.getCount();
        final EndpointInfoImpl endpoint = link.getPeer();
        final String guid = endpoint.getGuid();
        final Integer existingId = this.endpointRegistry.idForGuid(guid);
        if (existingId == null) {
            registerRemoteEndpoint(endpoint, source);
            logger.info("Leaf " + this.leafName + " Link request from " + source + " to " + to);
        }
    }

    /**
     * Registers the endpoint under its own id, after any address rewrite by resolveAddress.
     */
    private EndpointInfoImpl registerRemoteEndpoint(final EndpointInfoImpl ep, final Connection connection) {
        final EndpointInfoImpl resolved = resolveAddress(ep, connection);
        this.endpointRegistry.register(resolved.getId(), resolved, false);
        return resolved;
    }

    /**
     * An endpoint whose address is the SEND_TO_ME_ADDRESS instance, compared by identity, is
     * replaced by a copy carrying the remote address of the connection it came through. Others
     * pass through unchanged.
     */
    private EndpointInfoImpl resolveAddress(EndpointInfoImpl ep, final Connection connection) {
        if (ep.getAddress() == VNodeAddress.SEND_TO_ME_ADDRESS) {
            final VNodeAddress remote = connection.getRemoteAddress();
            ep = EndpointInfoImpl.withAddress(ep, remote);
        }
        return ep;
    }

    /**
     * Notifies every registered sink, including that of an endpoint just registered by this leaf,
     * because handleDiscoveredEndpoint adds the sink before calling this.
     */
    private void fireNewEndpoint(final EndpointInfo info) {
        final Collection<EndpointSink2> sinks = this.endpointSinks.values();
        final String name = info.getNickname();
        final String guid = info.getGuid();
        final int id = info.getId();
        for (EndpointSink2 sink : sinks) {
            sink.notifyNewEndpoint(info);
        }
    }

    /**
     * A single endpoint, handled as a discovery.
     */
    private void handleLocateResponse(final byte[] message, final ConnectionManager transport,
            final Connection connection) throws IOException, InterruptedException {
        final NodeAddressMsg addressMsg = new NodeAddressMsg(message, null);
        final EndpointInfoImpl ei = addressMsg.getNode();
        handleDiscoveredEndpoint(ei, connection);
    }

    /**
     * Each listed endpoint is handled in turn as a discovery.
     */
    private void handleEndpointList(final byte[] message, final ConnectionManager transport,
            final Connection connection) throws IOException, InterruptedException {
        final NodeListMsg listMsg = new NodeListMsg(message, null);
        final Collection<EndpointInfoImpl> endpoints = listMsg.getNodes();
        for (EndpointInfoImpl ei : endpoints) {
            handleDiscoveredEndpoint(ei, connection);
        }
    }

    /**
     * Registers the endpoint, then checks whether it answers one of this leaf's registrations. If
     * so, the sink is attached under the resolved id and succeeded is set before countDown, so the
     * waiting registrar reads true and finds the registry entry. Removing the pending entry means
     * a second reply for the same guid counts only as a discovery.
     */
    private void handleDiscoveredEndpoint(final EndpointInfoImpl endpoint, final Connection connection) {
        final EndpointInfoImpl resolved = registerRemoteEndpoint(endpoint, connection);
        final PendingRegistration pending = this.pendingRegistrations.remove(resolved.getGuid());
        if (pending != null) {
            this.endpointSinks.put(resolved.getId(), pending.sink);
            pending.succeeded = true;
            pending.latch.countDown();
            logger.info("Leaf " + this.leafName + " registered " + resolved);
        } else {
            logger.info("Leaf " + this.leafName + " discovered " + resolved);
        }
        fireNewEndpoint(resolved);
    }

    /**
     * Marks the matching pending registration as failed and releases its waiter. A reply for an
     * unknown guid is only logged.
     */
    private void handleRegistrationFailed(final byte[] message, final ConnectionManager transport)
            throws IOException, InterruptedException {
        final AddressedTextMsg err = new AddressedTextMsg(message, null);
        final EndpointInfoImpl ep = err.getNode();
        final String nickname = err.getText();
        final int id = ep.getId();
        final PendingRegistration pending = this.pendingRegistrations.remove(ep.getGuid());
        if (pending != null) {
            pending.succeeded = false;
            pending.latch.countDown();
        }
        logger.info("Leaf " + this.leafName + " Registration failed " + ep);
    }

    @Override
    public void registerEndpointMessageFactory(final int protocol, final EndpointMessageFactory factory) {
        this.messageFactories.put(protocol, factory);
    }

    @Override
    public void onBytesReceived(final byte[] message, final ConnectionManager transport, final Connection connection) {
        try {
            dispatchPendingMessages();
            final short messageType = NodeMsg.getMessageCode(message);
            if (EndpointMessage.isEndpointMessage(messageType)) {
                // The protocol is derived from the type code and selects a factory. Without a
                // factory, a generic EndpointMessage is built with the connection as its source.
                final short protocol = EndpointMessage.getMessageType(messageType);
                EndpointMessage res;
                final EndpointMessageFactory factory = this.messageFactories.get((int) protocol);
                if (factory != null) {
                    res = factory.createMessage(message);
                    res.setSource(connection);
                } else {
                    res = new EndpointMessage(message, connection);
                }
                deliverMessage(res);
            } else {
                dispatchMessage(message, transport, connection, messageType);
            }

        } catch (IOException e) {
            logger.warning("Leaf " + this.leafName + " Exception while handling message");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivers each parked message whose sink now exists and removes only those; the rest wait for
     * the next receive. Sinks are called while the list lock is held, so routeMessage cannot park
     * new messages until this finishes.
     */
    private void dispatchPendingMessages() {
        synchronized (this.pendingMessages) {
            final Iterator<PendingMessage> iter = this.pendingMessages.iterator();
            while (iter.hasNext()) {
                final PendingMessage pending = iter.next();
                final EndpointSink2 endpoint = this.endpointSinks.get(pending.endpointId);
                if (endpoint != null) {
                    endpoint.receiveMessage(pending.message);
                    iter.remove();
                }
            }
        }

    }

    /**
     * Control codes 2001 and 2002 are only logged as unexpected. Any code without a case is logged
     * together with a dump of the whole message.
     */
    private void dispatchMessage(final byte[] message, final ConnectionManager transport, final Connection connection,
            final int messageType) throws IOException, InterruptedException {
        switch (messageType) {
        case 2001:
            logger.warning("Leaf " + this.leafName + " received unexpected LOCATE_ENDPOINT_BY_NAME message through "
                    + connection);
            break;
        case 2002:
            logger.warning("Leaf " + this.leafName + " received unexpected LOCATE_ENDPOINT_BY_GUID message through "
                    + connection);
            break;
        case 2004:
            handleLocateResponse(message, transport, connection);
            break;
        case 2006:
            handleLinkRequest(message, connection);
            break;
        case 2007:
            handleEndpointsRemoved(message, transport);
            break;
        case 2010:
            handleWelcome(message, connection);
            break;
        case 2012:
            handleNoOp(message, connection);
            break;
        case 2013:
            handleEndpointUpdate(message, transport, connection);
            break;
        case 2016:
            handleRegistrationFailed(message, transport);
            break;
        case 2017:
            handleEndpointList(message, transport, connection);
            break;
        default:
            logger.warning("Leaf " + this.leafName + " Unknown message type: " + messageType + " in "
                    + Arrays.toString(message));
        }
    }

    /**
     * Ids not in the registry are skipped. Each removed endpoint loses its cached connection and
     * is reported to every sink, but its sink entry is left in place.
     */
    private void handleEndpointsRemoved(final byte[] message, final ConnectionManager transport) {
        final IntArrayMsg iam = new IntArrayMsg(message, null);
        final int[] values = iam.getValues();
        for (int id : values) {
            final EndpointInfo ep = this.endpointRegistry.unregisterById(id);
            if (ep != null) {
                this.connectionsByEndpoint.remove(ep.getId());
                fireLostEndpoint(ep);
            }
        }
    }

    /**
     * The endpoint id is read with getSize. An unknown id only produces a warning; a known one
     * gets its new name, description and merged properties before sinks are notified.
     */
    private void handleEndpointUpdate(final byte[] message, final ConnectionManager transport,
            final Connection connection) {
        final NamedBlobMsg msg = new NamedBlobMsg(message, null);
        final int id = msg.getSize();
        final String nickname = msg.getFirstString();
        final String description = msg.getSecondString();
        final byte[] properties = msg.getData();
        final EndpointInfoImpl ep = this.endpointRegistry.findById(id);
        if (ep == null) {
            logger.warning("Leaf " + this.leafName + " Cannot update unknown endpoint: " + id);
        } else {
            ep.setNickname(nickname);
            ep.setDescription(description);
            ep.mergeProperties(properties);

            fireUpdatedEndpoint(ep);
        }
    }

    /**
     * Notifies every registered sink that the endpoint is gone.
     */
    private void fireLostEndpoint(final EndpointInfo info) {
        for (EndpointSink2 sink : this.endpointSinks.values()) {
            sink.notifyLostEndpoint(info);
        }
    }

    /**
     * Notifies every registered sink of the endpoint's new state.
     */
    private void fireUpdatedEndpoint(final EndpointInfo info) {
        for (EndpointSink2 sink : this.endpointSinks.values()) {
            sink.notifyUpdatedEndpoint(info);
        }
    }

    /**
     * Notifies every registered sink that the booster is gone; SinkAdapter ignores this call.
     */
    private void fireLostBooster() {
        for (EndpointSink2 sink : this.endpointSinks.values()) {
            sink.notifyLostBooster();
        }
    }

    /**
     * Registers every endpoint listed in the welcome without notifying sinks, and replaces
     * boosterProperties. welcomeFuture is completed last, so connectToBooster is released only
     * once the registry and properties are in place.
     */
    private void handleWelcome(final byte[] message, final Connection source) {
        final NodeSetPropertiesMsg wiam = new NodeSetPropertiesMsg(message, null);
        logger.log(Level.INFO, "Leaf " + this.leafName + " Welcome message from " + source);
        final Set<EndpointInfoImpl> eps = wiam.getNodes();
        for (EndpointInfoImpl ep : eps) {
            final EndpointInfoImpl resolved = registerRemoteEndpoint(ep, source);
            logger.info(
                    "Leaf " + this.leafName + " Welcome: " + ep + " resolved to " + resolved.getAddress());
        }
        this.boosterProperties = wiam.getProperties();
        this.welcomeFuture.complete(true);
    }

    /**
     * Message code 2012 needs no action.
     */
    private void handleNoOp(final byte[] message, final Connection source) {
        // NO_OP
    }

    @Override
    public void onConnectionLost(final ConnectionManager transport, final Connection connection) {
        logger.info("Leaf " + this.leafName + " Connection lost: " + connection);
        final VNodeAddress remote = connection.getRemoteAddress();
        final Set<EndpointInfoImpl> remoteEndpoints = removeEndpointsAt(this.endpointRegistry, remote);
        for (EndpointInfo ep : remoteEndpoints) {
            this.connectionsByEndpoint.remove(ep.getId());
        }
        for (EndpointInfo ep : remoteEndpoints) {
            fireLostEndpoint(ep);
        }
        if (connection == this.boosterConnection) {
            fireLostBooster();
            this.welcomeFuture.complete(false);
        }
    }

    @Override
    public AcceptResult checkAccept(final ConnectionManager manager, final VNodeAddress remoteAddress,
            final Set<String> capabilities, final String leafGuid, final boolean leafConnected, final String location) {
        return AcceptResult.accept();
    }

    @Override
    public void rejectPeer(final String peerName, final String reason) {
    }

    /**
     * Unregisters, by guid, each endpoint whose address matches according to
     * VNodeAddress.isSameAddress, and returns the removed entries.
     */
    private Set<EndpointInfoImpl> removeEndpointsAt(final EndpointRegistry registry, final VNodeAddress address) {
        final Collection<EndpointInfoImpl> endpoints = registry.getAll();
        final Set<EndpointInfoImpl> removed = new HashSet<>();
        for (EndpointInfoImpl ep : endpoints) {
            if (VNodeAddress.isSameAddress(ep.getAddress(), address)) {
                registry.unregisterByGuid(ep.getGuid());
                removed.add(ep);
            }
        }
        return removed;
    }

    /**
     * Works in two phases. Routing delivers to local sinks at once and groups remote receivers by
     * connection; sending then makes one send or queue call per connection.
     */
    private void deliverMessage(final EndpointMessage msg) throws IOException, InterruptedException {
        final Map<Connection, Set<Integer>> routes = routeMessage(msg);
        sendToConnections(msg, routes);
    }

    private Map<Connection, Set<Integer>> routeMessage(final EndpointMessage msg)
            throws IOException, InterruptedException {
        // Keys are compared by identity, so each distinct connection object gets one group,
        // whatever its equals says.
        final Map<Connection, Set<Integer>> routes = new IdentityHashMap<>();
        final int[] receivers = msg.getReceivers();
        for (Integer receiverValue : receivers) {
            final Integer receiver = receiverValue;
            // Receiver id 0 is skipped.
            if (receiver != 0) {
                final Connection connection = lookupConnection(receiver);
                // With a sink present, delivery is a direct call on the caller's thread. With no
                // sink yet, the message is parked until a later receive finds one.
                if (connection == localConnection) {
                    final EndpointSink2 endpoint = this.endpointSinks.get(receiver);
                    if (endpoint != null) {
                        endpoint.receiveMessage(msg);
                    } else {
                        synchronized (this.pendingMessages) {
                            this.pendingMessages.add(new PendingMessage(receiver, msg));
                        }
                    }
                } else {
                    // Example: receivers [5, 7, 9], where 5 and 9 resolve to connection A and 7 to
                    // B, give A:{5, 9} and B:{7}.
                    Set<Integer> group = routes.get(connection);
                    if (group == null) {
                        group = new HashSet<>();
                        routes.put(connection, group);
                    }
                    group.add(receiver);
                }
            }
        }
        return routes;
    }

    private void sendToConnections(final EndpointMessage msg, final Map<Connection, Set<Integer>> routes)
            throws InterruptedException {
        for (final Map.Entry<Connection, Set<Integer>> entry : routes.entrySet()) {
            final Connection conn = entry.getKey();
            // The same message object goes to every connection, with smashReceivers called with
            // that connection's receiver set just before it is sent.
            msg.smashReceivers(entry.getValue());
            try {
                // Reliable messages, and anything for the booster, are sent at once; other
                // messages are queued. A failed send is logged and the remaining connections are
                // still tried.
                boolean sendNow = msg.isReliable() || conn == this.boosterConnection;
                if (sendNow) {
                    conn.send(msg);
                } else {
                    conn.queue(msg);
                }
            } catch (IOException e) {
                logger.log(Level.WARNING, "Leaf " + this.leafName + " Failed to send endpoint message", e);
            }
        }
    }

    /**
     * The per-endpoint lock makes concurrent callers for the same id share one resolution and one
     * cached connection. It is released in finally, even when resolution throws.
     */
    private Connection lookupConnection(final Integer endpoint) throws IOException, InterruptedException {
        this.receiverLocks.lock(endpoint);
        try {
            return resolveConnection(endpoint);
        } finally {
            this.receiverLocks.unlock(endpoint);
        }
    }

    /**
     * Uses the cache first. An id missing from the registry is polled every 100 ms for about a
     * second, roughly ten tries; for example, an endpoint appearing at 350 ms is found at the 400
     * ms poll. Still unknown afterwards means IOException. A local address yields localConnection,
     * otherwise the transport connects, and the result is cached.
     */
    private Connection resolveConnection(final Integer endpoint) throws IOException, InterruptedException {
        Connection connection = this.connectionsByEndpoint.get(endpoint);
        if (connection == null) {
            EndpointInfo ep = this.endpointRegistry.findById(endpoint);
            if (ep == null) {
                final long timeout = System.currentTimeMillis() + 1000;
                while (ep == null && System.currentTimeMillis() <= timeout) {
                    Thread.sleep(100);
                    ep = this.endpointRegistry.findById(endpoint);
                }
            }
            if (ep == null) {
                throw new IOException("Message cannot be addressed to unknown endpoint "
                        + BoosterConfig.formatEndpointId(endpoint));
            }

            final VNodeAddress epAddress = ep.getAddress();
            if (VNodeAddress.isSameAddress(epAddress, this.lanAddress)) {
                connection = LeafNodeImpl.localConnection;
            } else {
                connection = this.transport.connectTo(epAddress);
                if (connection == null) {
                    throw new IllegalStateException("Endpoint " + ep + " is not connected");
                }
            }
            this.connectionsByEndpoint.put(endpoint, connection);
        }
        return connection;
    }

    @Override
    public String getLanConnectionPointAddress() {
        return this.lanAddress.toString();
    }

    @Override
    public void shutdown() {
        if (this.keepAliveTask != null) {
            this.keepAliveTask.cancel();
        }
        if (this.boosterConnection != null) {
            this.boosterConnection.close();
            this.boosterConnection = null;
        }
        if (this.transport != null) {
            this.transport.stop();
            this.transport = null;
        }
    }

    @Override
    public String getEndpointGuid(final int endpointId) {
        final EndpointInfoImpl endpoint = this.endpointRegistry.findById(endpointId);
        return endpoint.getGuid();
    }

    /**
     * A message addressed to a local endpoint id whose sink was not registered when the message
     * was routed.
     */
    private class PendingMessage {
        private final Integer endpointId;
        private final EndpointMessage message;

        public PendingMessage(final Integer endpointId, final EndpointMessage message) {
            this.endpointId = endpointId;
            this.message = message;
        }
    }

    /**
     * One-shot reply slot for a registration. The reply handler writes succeeded before countDown,
     * and the registering thread reads it after await.
     */
    private class PendingRegistration {
        private final EndpointSink2 sink;
        private final CountDownLatch latch = new CountDownLatch(1);
        private volatile boolean succeeded;

        public PendingRegistration(final EndpointSink2 sink) {
            this.sink = sink;
        }
    }

    /**
     * Forwards every callback to the wrapped EndpointSink except notifyLostBooster, which it
     * ignores.
     */
    private class SinkAdapter extends EndpointSink2.Adapter {

        private final EndpointSink wrappedSink;

        SinkAdapter(final EndpointSink sink) {
            this.wrappedSink = sink;
        }

        @Override
        public void notifyNewEndpoint(final EndpointInfo endpoint) {
            this.wrappedSink.notifyNewEndpoint(endpoint);
        }

        @Override
        public void notifyLostEndpoint(final EndpointInfo endpoint) {
            this.wrappedSink.notifyLostEndpoint(endpoint);
        }

        @Override
        public void notifyUpdatedEndpoint(final EndpointInfo endpoint) {
            this.wrappedSink.notifyUpdatedEndpoint(endpoint);
        }

        @Override
        public void notifyLostBooster() {
        }

        @Override
        public void receiveMessage(final EndpointMessage message) {
            this.wrappedSink.receiveMessage(message);
        }
    }
}
