/*
 * Runs a leaf node that connects to one booster, registers this process's endpoints with it,
 * learns about other endpoints from its messages, and routes endpoint messages either to local
 * sinks or over connections to other nodes. init loads the config, builds the connection factory
 * and the BoosterNode2 connector, opens the boss connection, blocks until a welcome message fills
 * the registry, and then schedules periodic pings. Incoming bytes arrive through onData, which
 * either decodes endpoint messages with registered factories and routes them, or dispatches
 * control codes to handlers. Those handlers update the shared registry, the per-endpoint sinks,
 * the route cache and the pending registrations. Registration calls send a request to the booster
 * and block on a latch that a discovery or failure handler later releases.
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.zalvivex.booster.ConnectionInfo;
import se.zalvivex.booster.EndpointMessage;
import se.zalvivex.booster.EndpointMessageFactory;
import se.zalvivex.booster.EndpointSink;
import se.zalvivex.booster.EndpointSink2;
import se.zalvivex.booster.LeafNode;
import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.config.BoosterConfig;
import se.zalvivex.booster.exceptions.UnsupportedCapabilityException;
import se.zalvivex.booster.impl.msgs.BinaryDataMsg;
import se.zalvivex.booster.impl.msgs.Capabilities;
import se.zalvivex.booster.impl.msgs.EmptyMsg;
import se.zalvivex.booster.impl.msgs.EndpointQueryMsg;
import se.zalvivex.booster.impl.msgs.IntArrayMsg;
import se.zalvivex.booster.impl.msgs.NodeAddMsg;
import se.zalvivex.booster.impl.msgs.NodeAssignIdMsg;
import se.zalvivex.booster.impl.msgs.NodeListMsg;
import se.zalvivex.booster.impl.msgs.NodeRemoveMsg;
import se.zalvivex.booster.impl.msgs.NodeUpdateMsg;
import se.zalvivex.booster.impl.msgs.NodesWithPropsMsg;
import se.zalvivex.booster.impl.msgs.PingMsg;
import se.zalvivex.booster.impl.msgs.StringMsg;
import se.zalvivex.booster.impl.msgs.StringReplyMsg;
import se.zalvivex.booster.types.EndpointAddress;
import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.BackgroundExecutors;
import se.zalvivex.booster.util.CompletedFuture;
import se.zalvivex.booster.util.ConfigProperties;
import se.zalvivex.booster.util.DebugLog;
import se.zalvivex.booster.util.KeyedLocks;
import se.zalvivex.booster.util.PropertiesSerializer;
import se.zalvivex.booster.util.SystemUuid;
import se.zalvivex.booster.util.Uuid;

/**
 * Implements both the network callback side (ConnectionListener) and the application-facing
 * LeafNode API, and both sides share the same registry, sink map and route cache; the maps are
 * ConcurrentHashMaps so that API lookups and updates made from onData can overlap.
 */
public class BoosterLeaf implements ConnectionListener, LeafNode {

    //----------------------
    // Static Values
    //----------------------

    private final static Logger LOG = Logger.getLogger(BoosterLeaf.class.getName());

    //----------------------
    // Members
    //----------------------

    private VNodeAddress boosterAddress;
    /**
     * Bound local address of the boss connection, set in connectToBooster; endpoints whose address
     * matches it are treated as local, and it becomes the home address and node address of every
     * endpoint registered here.
     */
    private VNodeAddress leafAddress;
    /**
     * Layered copy of the init properties built in loadConfig; startConnector reads the connector
     * settings from it.
     */
    private Properties config;
    /**
     * init overwrites both values with configured ones before use, with defaults of 32768 and 400.
     */
    private int sendBufferSize = 32768;
    private int queueLength = 50;
    /**
     * Registry of all known endpoints, local and remote, looked up by booster-assigned id, label
     * or guid; filled by the welcome, discovery and link handlers.
     */
    private final BoosterRegistry endpoints = new RegistrationTable();
    /**
     * Sinks of endpoints registered by this leaf, keyed by booster-assigned id; an entry appears
     * only once the booster confirms a registration, and destroyEndpoint removes it.
     */
    private final Map<Integer, EndpointSink2> endpointSinks = new ConcurrentHashMap<>();
    /**
     * Decoders for endpoint message types, keyed by the type part of the message code; types
     * without a factory are delivered as a plain EndpointMessage.
     */
    private final Map<Integer, EndpointMessageFactory> messageFactories = new ConcurrentHashMap<>();
    private BoosterNode2  connector;
    private Connection bossConnection;
    /**
     * Marker route for endpoints living on this leaf: resolveConnection returns it, and
     * groupByConnection compares against it by identity to deliver in-process instead of sending.
     */
    private static final Connection localConnection = new NoOpConnection();
    /**
     * Cache from endpoint id to the connection that reaches it; entries are dropped when an
     * endpoint is destroyed or its connection goes away, so the next send resolves the route
     * again.
     */
    private final Map<Integer, Connection> connectionRoutes = new ConcurrentHashMap<>();
    private Properties   boosterProperties = new Properties();
    /**
     * Released once by handleWelcome; connectToBooster waits on it for up to 120 seconds.
     */
    private CountDownLatch welcomeLatch = new CountDownLatch(1);
    private static final Properties emptyProperties = new Properties();
    /**
     * Messages for local endpoint ids that have no sink yet; guarded by synchronizing on the list
     * itself and drained at the start of every onData call.
     */
    private List<PosteRestante> postRestante = new ArrayList<PosteRestante>();
    /**
     * Registrations awaiting the booster's answer, keyed by the guid generated for each request.
     */
    private Map<String,PendingRegistration> pendingRegistrations = new ConcurrentHashMap<String,PendingRegistration>();
    /**
     * Per-id locks so that two threads resolving the same endpoint id do not both look up and
     * cache a route at once.
     */
    private KeyedLocks lockManager = new KeyedLocks();
    /**
     * Advertised to the connector when it is created in init.
     */
    private Set<String> capabilities = Capabilities.allCapabilities;
    private String leafName;
    /**
     * Set from the boss connection's capabilities after the welcome; registerUniqueEndpoint
     * refuses to run while it is false.
     */
    private boolean uniqueEndpointsSupported;
    private ConnectionImpl.ConnectionFactory connectionFactory;
    /**
     * Periodic ping over the boss connection; shutdown cancels it.
     */
    protected TimerTask keepAliveTask;

    //----------------------
    // ConnectionListener
    //----------------------

    @Override
    public final void onData(@NotNull byte[] message, @NotNull BoosterNode2 node, @Nullable Connection source) {
        try {
            // Each incoming message first retries delivery of held messages, because a sink may
            // have been registered since the previous message arrived.
            deliverPostRestante();
            short code = NodeMsg.getMessageCode(message);
            // Endpoint messages are recognized from the code alone; the type part of the code then
            // selects a factory.
            if (EndpointMessage.isEndpointMessage(code)) {
                EndpointMessage data;
                short type = EndpointMessage.getMessageType(code);
                final EndpointMessageFactory factory = messageFactories.get((int) type);
                if (factory != null) {
                    data = factory.createMessage(message);
                    // Factory-built messages get the source connection set afterwards, while the
                    // fallback constructor takes it directly.
                    data.setSource(source);
                }
                else {
                    data = new EndpointMessage(message, source);
                }
                routeMessage(data);
            }
            else {
                // Anything that is not an endpoint message is a control message, handled by its
                // numeric code.
                dispatchMessage(message, node, source, code);
            }
        } catch(IOException ioe) {
            // Decode and routing failures are logged and the message is dropped; the exception is
            // not rethrown to the caller of onData.
            LOG.warning("Exception while handling message");
        } catch (InterruptedException o_O) {
            o_O.printStackTrace();
        }
    }

    /**
     * Walks the held messages in arrival order and hands each to its sink if one now exists,
     * removing it from the list; messages whose id still has no sink stay queued. The list lock is
     * held during sink callbacks, so threads adding new held messages wait until delivery
     * finishes.
     */
    private void deliverPostRestante() {
        synchronized (postRestante) {
            Iterator<PosteRestante> it = postRestante.iterator();
            while (it.hasNext()) {
                final PosteRestante msg = it.next();
                final EndpointSink2 sink = endpointSinks.get(msg.endpointId);
                if (sink != null) {
                    sink.receiveMessage(msg.message);
                    it.remove();
                }
            }
        }
    }

    /**
     * Maps control codes to handlers: code 2012 is dropped, 2001 and 2002 are only logged because
     * a leaf does not answer locate requests, and unknown codes are logged along with their raw
     * bytes.
     */
    private void dispatchMessage(byte[] message, BoosterNode2 node, Connection source, int code) throws IOException, InterruptedException {
        switch(code) {
            case 2006:
                handleLink(message, source);
                break;
            case 2004:
                handleEndpointDiscovered(message);
                break;
            case 2017:
                handleEndpointsDiscovered(message);
                break;
            case 2016:
                handleRegistrationFailed(message);
                break;
            case 2012:
                // just dropping
                break;
            case 2010:
                handleWelcome(message, source);
                break;
            case 2007:
                handleEndpointsDestroyed(message);
                break;
            case 2013:
                handleEndpointUpdated(message);
                break;

            case 2001:
                LOG.warning("Leaf received unexpected LOCATE_ENDPOINT_BY_NAME message through " + source);
                break;
            case 2002:
                LOG.warning("Leaf received unexpected LOCATE_ENDPOINT_BY_GUID message through " + source);
                break;
            default:
                LOG.warning("Unknown message type: " + code + " in " + Arrays.toString(message));
                break;
        }
    }

    /**
     * The payload is an array of endpoint ids; for each id found in the registry the cached route
     * is dropped and every sink is told the endpoint was lost, while ids not in the registry are
     * skipped.
     */
    private void handleEndpointsDestroyed(byte[] message) {
        final int[] endpointIds = new IntArrayMsg(message, null).getValues();
        for (int arrId : endpointIds) {
            final EndpointInfo endpoint = endpoints.findById(arrId);
            if (endpoint != null) {
                connectionRoutes.remove(endpoint.getId());
                notifyLostEndpoint2(endpoint);
            }
        }
    }

    /**
     * The message's kind carries the endpoint id, its key the nickname, its value the description
     * and its payload the serialized properties, which are merged into the existing entry before
     * sinks are notified.
     */
    private void handleEndpointUpdated(byte[] message) {
        final BinaryDataMsg updateData = new BinaryDataMsg(message, null);
        final int endpointId = updateData.getKind();
        final String label = updateData.getKey();
        final String description = updateData.getValue();
        final byte[] binaryData = updateData.getPayload();
        RegisteredEndpoint endpoint = endpoints.findByBoosterId(endpointId);
        if (endpoint == null) {
            LOG.warning("Cannot update unknown endpoint: " + endpointId);
        }
        else {
            endpoint.setNickname(label);
            endpoint.setDescription(description);
            endpoint.mergeProperties(binaryData);
            notifyUpdatedEndpoint2(endpoint);
        }
    }

    /**
     * Every registered sink is notified, not only the sink of the endpoint concerned.
     */
    private void notifyLostEndpoint2(EndpointInfo info) {
        for (EndpointSink2 sink : endpointSinks.values()) {
            sink.notifyLostEndpoint(info);
        }
    }

    private void notifyUpdatedEndpoint2(EndpointInfo info) {
        for (EndpointSink2 sink : endpointSinks.values()) {
            sink.notifyUpdatedEndpoint(info);
        }
    }

    private void notifyLostBooster2() {
        for (EndpointSink2 sink : endpointSinks.values()) {
            sink.notifyLostBooster();
        }
    }

    /**
     * Seeds the registry with the endpoints the booster already knows and stores its properties;
     * the latch is released last, so connectToBooster resumes only after the registry is filled.
     */
    private void handleWelcome(byte[] message, Connection source) {
        NodesWithPropsMsg welcome = new NodesWithPropsMsg(message, null);
        LOG.log(Level.INFO, leafName + " Welcome message from " + source);
        for (RegisteredEndpoint endpoint : welcome.getNodes()) {
            LOG.info(leafName + " Welcome: " + endpoint);
            endpoints.register(endpoint.getId(), endpoint, false);
        }
        boosterProperties = welcome.getProperties();
        welcomeLatch.countDown();
    }

    @Override
    public final boolean onRoute(BoosterNode2 node, VNodeAddress address, Set<String> capabilities, String nodeGuid, boolean isTheBoss) {
        return true;
    }

    @Override
    public final void onConnect(BoosterNode2 node, Connection connection) {
        LOG.info("Connection " + connection + " lost");
        // Drops cached routes to all endpoints at the connection's remote address and reports each
        // as lost to every sink; if the connection is the boss connection, sinks are also told the
        // booster is gone.
        final VNodeAddress address = connection.getRemoteAddress();
        // This local set shadows the registry field, which is why the field is passed explicitly
        // as this.endpoints.
        final Set<RegisteredEndpoint> endpoints = findEndpointsAt(this.endpoints, address);
        Iterator<RegisteredEndpoint> it = endpoints.iterator();
        while (it.hasNext()) {
            final RegisteredEndpoint ep = it.next();
            connectionRoutes.remove(ep.getId());
        }
        for (RegisteredEndpoint endpoint : endpoints) {
            notifyLostEndpoint2(endpoint);
        }
        if (connection == bossConnection) {
            notifyLostBooster2();
        }
    }

    /**
     * Linear scan comparing each registered endpoint's address with VNodeAddress.isSameAddress;
     * the HashSet keeps each endpoint once.
     */
    private static Set<RegisteredEndpoint> findEndpointsAt(BoosterRegistry registry, VNodeAddress whereabouts) {
        final Set<RegisteredEndpoint> affectedEndpoints = new HashSet<>();
        for (RegisteredEndpoint entry : registry.getAll()) {
            if (VNodeAddress.isSameAddress(entry.getAddress(), whereabouts)) {
                registry.findByName(entry.getGuid());
                affectedEndpoints.add(entry);
            }
        }
        return affectedEndpoints;
    }

    //----------------------
    // BoosterLeaf API
    //----------------------

    // Leaf API

    @Override
    public void init(Properties properties) throws IOException {
        // The leaf guid is read through SystemUuid from a system property and handed to the
        // connector.
        String leafGuid = SystemUuid.fromProperty("se.zalvivex.booster.leafguid");
        LOG.info("Leaf initializing. Protocol version: 20");
        // loadConfig must run first: it throws when booster.address is missing and sets
        // boosterAddress and leafName for the later steps.
        loadConfig(properties);
        final ConfigProperties configProps = new ConfigProperties(properties);
        // The configured values are stored in the fields, so both ConnectionImpl.Config and
        // startConnector use them.
        sendBufferSize = configProps.getInteger("Booster.sendBufferSize", 32768);
        // Both values are stored in the fields before startConnector copies them into the
        // connector's own properties.
        queueLength = configProps.getInteger("Booster.queueLength", 400);
        long simulatedLatency = configProps.getLong("se.zalvivex.booster.simulatedLatency", 0L);
        boolean tracePackets = configProps.isSet("se.zalvivex.prti1516.tracePackets");
        boolean enableNagle = configProps.isSet("se.zalvivex.booster.enableNagle");
        // Keep-alive is on unless explicitly disabled, while Nagle, packet tracing and disabling
        // round robin are opt-in flags.
        boolean keepAlive = !configProps.isSet("se.zalvivex.booster.disableKeepAlive");
        boolean disableRoundRobin = configProps.isSet("se.zalvivex.booster.disableRoundRobin");
        int connectionTimeout = configProps.getInteger("se.zalvivex.booster.connectionTimeout", 30000);
        // keepaliveInterval serves as both the first delay and the period of the ping task
        // scheduled below.
        long keepaliveInterval = configProps.getLong("se.zalvivex.booster.keepaliveInterval", 300000L);
        ConnectionImpl.Config config = new ConnectionImpl.Config(
                sendBufferSize,
                queueLength,
                simulatedLatency,
                tracePackets,
                enableNagle,
                keepAlive,
                disableRoundRobin,
                connectionTimeout
        );
        connectionFactory = new ConnectionImpl.ConnectionFactory(config);
        // Passes this leaf as the connector's ConnectionListener, along with the capabilities and
        // the connection factory.
        this.connector = new BoosterNode2(this, false, false, false, leafGuid, capabilities, connectionFactory);
        // Order matters: the connector is started, then the boss connection is opened and the
        // welcome awaited, and only then is the keep-alive scheduled, because sendKeepAlive uses
        // bossConnection.
        startConnector();
        connectToBooster();
        keepAliveTask = new TimerTask() {
            @Override
            public final void run() {
                sendKeepAlive();
            }
        };
        BackgroundExecutors.slowTimer().schedule(keepAliveTask, keepaliveInterval, keepaliveInterval);
    }

    /**
     * Sends one ping over the boss connection; failures are printed rather than rethrown, so the
     * timer task never throws.
     */
    private void sendKeepAlive() {
        try {
            bossConnection.send(new PingMsg());
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the boss connection, sends an empty message, records the bound address as this leaf's
     * address and waits up to 120 seconds for handleWelcome; every failure, the timeout included,
     * is rethrown as an IOException naming the booster address, with the original cause attached.
     */
    private void connectToBooster() throws IOException {
        try {
            bossConnection = connector.connect(boosterAddress, true);
            bossConnection.send(new EmptyMsg());
            // leafAddress must be set before any registration, because registered endpoint
            // addresses and the home address property are built from it.
            leafAddress = bossConnection.getBoundAddress();
            boolean result = welcomeLatch.await(120, TimeUnit.SECONDS);
            if (!result) {
                throw new TimeoutException();
            }
            // Capabilities are read only after the welcome has arrived.
            uniqueEndpointsSupported = bossConnection.getCapabilities().contains("CAP_LAN_UNIQUE_ENDPOINTS");
            final boolean zippedBundleSupport = bossConnection.getCapabilities().contains("CAP_ZIPPED_BUNDLES");
        } catch (IOException all) {
            IOException o_O = new IOException("Cannot connect to booster at " + boosterAddress);
            o_O.initCause(all);
            throw o_O;
        } catch (InterruptedException oops) {
            IOException o_O = new IOException("Cannot connect to booster at " + boosterAddress);
            o_O.initCause(oops);
            throw o_O;
        } catch (TimeoutException oops) {
            IOException o_O = new IOException("Connection timeout to " + boosterAddress );
            o_O.initCause(oops);
            throw o_O;
        }
    }

    /**
     * Builds the connector's own Properties from selected config keys, appending " Leaf" to Name;
     * IP.host, IP.port and booster.address are copied without defaults, and Properties.setProperty
     * rejects null values, so each of them must be present, while Advertised.address falls back to
     * empty.
     */
    private void startConnector() throws IOException {
        Properties bossConfig = new Properties();
        bossConfig.setProperty("Name", config.getProperty("Name") + " Leaf");
        bossConfig.setProperty("IP.host", config.getProperty("IP.host"));
        bossConfig.setProperty("IP.port", config.getProperty("IP.port"));
        bossConfig.setProperty("booster.address", config.getProperty("booster.address"));
        bossConfig.setProperty("Advertised.address", config.getProperty("Advertised.address", ""));
        bossConfig.setProperty("Booster.sendBufferSize", String.valueOf(sendBufferSize));
        bossConfig.setProperty("Booster.queueLength", String.valueOf(queueLength));
        connector.start2(bossConfig);
        connector.stop();
    }

    private void loadConfig(Properties properties) throws IOException {
        // The caller's properties become defaults of a new Properties object, so getProperty still
        // sees them while the caller's object is never written to.
        config = new Properties(properties);
        leafName = config.getProperty("Name");
        final String address = config.getProperty("booster.address");
        if (address == null) {
            throw new IOException("Missing booster address");
        }
        boosterAddress = VNodeAddress.createVNodeAddress(address);
    }

    @Override
    public void sendEndpointMessage(EndpointMessage message) throws IOException {
        try {
            routeMessage(message);
        } catch (InterruptedException o_O) {
            IOException ioe = new IOException("Cannot send endpoint message");
            ioe.initCause(o_O);
            throw ioe;
        }
    }

    // Registry

    @Override
    public int registerEndpoint(int protocol, int type, String label, String description, EndpointSink callback) throws IOException {
        // Delegates with an empty property set.
        return registerEndpoint(protocol, type, label, description, emptyProperties, callback);
    }

    @Override
    public int registerUniqueEndpoint(int protocol, int type, String label, String description, EndpointSink callback) throws IOException, UnsupportedCapabilityException {
        return registerUniqueEndpoint(protocol, type, label, description, emptyProperties, callback);
    }

    @Override
    public int registerEndpoint(int protocol, int type, String label, String description, Properties extraData, EndpointSink callback) throws IOException {
        // Registers synchronously: a fresh guid identifies the request, the booster answers with a
        // discovery or failure message, and the matching handler stores the sink under the
        // assigned id and releases the latch this call waits on.
        final EndpointSink2 sink = wrapSink(callback);
        final String guid = new Uuid().toString();
        final int id = -1;            // assigned by booster
        Properties properties = new Properties();
        // Caller properties are copied first, so the two Booster.* keys set next override any
        // caller values with the same names.
        properties.putAll(extraData);
        properties.setProperty("Booster.homeAddress", getLanConnectionPointAddress());
        properties.setProperty("Booster.connectedSince", ""+System.currentTimeMillis());
        byte[] binaryData = PropertiesSerializer.serialize(properties);
        RegisteredEndpoint ep = new RegisteredEndpoint(protocol, type, label, guid, new EndpointAddress(leafAddress, id), description, binaryData);
        NodeAddMsg register = new NodeAddMsg(ep);
        boolean result;
        try {
            final PendingRegistration pending = new PendingRegistration(sink);
            // The pending entry must be in the map before sending, or a fast reply could find no
            // match and leave this call waiting until the timeout.
            pendingRegistrations.put(guid, pending);
            bossConnection.send(register);
            // Waits at most 15 seconds; a timeout and a refusal produce different IOException
            // messages.
            result = pending.latch.await(15, TimeUnit.SECONDS);
            if (!result) {
                throw new IOException("Cannot register endpoint: Failed to get response from Booster");
            }
            else if (!pending.succeeded) {
                throw new IOException("Cannot register endpoint: Name '" + label + "' is in use");
            }
            // The discovery handler registers the entry under this guid before it releases the
            // latch, so the lookup here finds it.
            return endpoints.findByHost(guid).getId();
        } catch (InterruptedException o_O) {
            IOException ioe = new IOException("Cannot register endpoint");
            ioe.initCause(o_O);
            throw ioe;
        }
        finally {
            // Removal in finally clears the entry on timeout or interruption; after a reply the
            // handler has already removed it.
            pendingRegistrations.remove(guid);
        }
    }

    /**
     * Sinks that already implement EndpointSink2 are used as they are; any other sink is wrapped
     * in an adapter.
     */
    private EndpointSink2 wrapSink(EndpointSink sink) {
        final EndpointSink2 sink2;
        if (sink instanceof EndpointSink2) {
            sink2 = (EndpointSink2) sink;
        }
        else {
            sink2 = new V1Adapter(sink);
        }
        return sink2;
    }

    @Override
    public int registerUniqueEndpoint(int protocol, int type, String label, String description, Properties extraData, EndpointSink callback) throws IOException, UnsupportedCapabilityException {
        if (!uniqueEndpointsSupported) {
            throw new UnsupportedCapabilityException("Booster doesn't support unique endpoints");
        }
        final EndpointSink2 sink = wrapSink(callback);
        final String guid = new Uuid().toString();
        final int id = -1;            // assigned by booster
        Properties properties = new Properties();
        properties.putAll(extraData);
        properties.setProperty("Booster.homeAddress", getLanConnectionPointAddress());
        properties.setProperty("Booster.connectedSince", ""+System.currentTimeMillis());
        byte[] binaryData = PropertiesSerializer.serialize(properties);
        RegisteredEndpoint ep = new RegisteredEndpoint(protocol, type, label, guid, new EndpointAddress(leafAddress, id), description, binaryData);
        NodeRemoveMsg register = new NodeRemoveMsg(ep);
        boolean result;
        try {
            final PendingRegistration pending = new PendingRegistration(sink);
            pendingRegistrations.put(guid, pending);
            bossConnection.send(register);
            result = pending.latch.await(15, TimeUnit.SECONDS);
            if (!result || !pending.succeeded) {
                return -1;
            }
            return endpoints.findByHost(guid).getId();
        } catch (InterruptedException o_O) {
            IOException ioe = new IOException("Cannot register endpoint");
            ioe.initCause(o_O);
            throw ioe;
        }
        finally {
            pendingRegistrations.remove(guid);
        }
    }

    @Override
    public void updateEndpoint(int id, String name, String description) throws IOException {
        updateEndpoint(id, name, description, emptyProperties);
    }

    @Override
    public void updateEndpoint(int endpointId, String nickname, String description, Properties properties) throws IOException {
        final RegisteredEndpoint registeredEndpoint = endpoints.findByBoosterId(endpointId);
        if(registeredEndpoint != null) {
            registeredEndpoint.setNickname(nickname);
            registeredEndpoint.setDescription(description);
            final Properties entryProps = registeredEndpoint.getProperties();
            final Set<String> propertyNames = properties.stringPropertyNames();
            // Given properties overwrite same-named keys of the entry's properties, and the whole
            // set is then serialized, not only the changed keys.
            for (String key : propertyNames) {
                String value = properties.getProperty(key);
                entryProps.setProperty(key, value);
            }
            byte[] serialized = PropertiesSerializer.serialize(entryProps);
            registeredEndpoint.mergeProperties(serialized);
            BinaryDataMsg updateMsg = new BinaryDataMsg(endpointId, nickname, description, serialized);
            try {
                bossConnection.send(updateMsg);
            } catch (InterruptedException oops) {
                IOException ioe = new IOException("Cannot update endpoint");
                ioe.initCause(oops);
                throw ioe;
            }
        }
    }

    @Override
    public void destroyEndpoint(int id) throws IOException, InterruptedException {
        RegisteredEndpoint target = endpoints.findById(id);
        if (target == null) {
            throw new IllegalArgumentException("Invalid endpoint id: " + id);
        }
        endpointSinks.remove(id);
        final int[] arr = new int[] { id };
        IntArrayMsg removeMsg = new IntArrayMsg(arr);
        bossConnection.send(removeMsg);
    }

    @Override
    public Properties getBoosterProperties() {
        return boosterProperties;
    }

    @Override
    public Collection<ConnectionInfo> getConnections() {
        // Read-only view over the connector's connection collection.
        return Collections.unmodifiableCollection(connector.getConnections());
    }

    //----------------------
    // Registry API
    //----------------------

    @Override
    public Collection<EndpointInfo> getEndpoints() {
        // Read-only view over the registry's collection.
        return Collections.unmodifiableCollection(endpoints.getAll());
    }

    @Override
    public Collection<EndpointInfo> getEndpoints(int protocol) {
        // Filtered results are new ArrayLists, so callers may change them without touching the
        // registry.
        Collection<RegisteredEndpoint> all = endpoints.getAll();
        Collection<EndpointInfo> filtered = new ArrayList<>();
        for (RegisteredEndpoint ep : all) {
            if (ep.getProtocol() == protocol) {
                filtered.add(ep);
            }
        }
        return filtered;
    }

    @Override
    public Collection<EndpointInfo> getEndpoints(int protocol, int msgtype) {
        Collection<RegisteredEndpoint> all = endpoints.getAll();
        Collection<EndpointInfo> filtered = new ArrayList<>();
        for (RegisteredEndpoint ep : all) {
            if (ep.getProtocol() == protocol && ep.getType() == msgtype) {
                filtered.add(ep);
            }
        }
        return filtered;
    }

    @Override
    public EndpointInfo findEndpoint(String label) throws IOException {
        // Non-blocking lookup: returns the cached entry, or null after sending a locate request to
        // the booster, so a later call may succeed once an answer is registered.
        try {
            return locateByName(label);
        } catch (InterruptedException o_O) {
            IOException ioe = new IOException("Cannot find endpoint");
            ioe.initCause(o_O);
            throw ioe;
        }
    }

    @Override
    public Future<EndpointInfo> getEndpointFuture(final String name) throws IOException {

        RegisteredEndpoint ep = endpoints.findByLabel(name);
        if (ep != null) {
            return new CompletedFuture<>(ep);
        }
        try {
            requestLocateByName(name);
        } catch (InterruptedException o_O) {
            IOException ioe = new IOException("Cannot find endpoint");
            ioe.initCause(o_O);
            throw ioe;
        }
        FutureTask<EndpointInfo> task = new FutureTask<>(new Callable<EndpointInfo>(){
            @Override
            public EndpointInfo call() throws Exception {
                // Example: the first request goes out at t=0; about five polls later the clock
                // passes t=500, so a second request is sent and the next one becomes due 500 ms
                // after that.
                long timeToRetry = System.currentTimeMillis() + 500;
                for (;;) {
                    final RegisteredEndpoint ep = endpoints.findByLabel(name);
                    if (ep != null) {
                        return ep;
                    }
                    long now = System.currentTimeMillis();
                    if (now > timeToRetry) {
                        try {
                            requestLocateByName(name);
                        } catch (InterruptedException o_O) {
                            IOException ioe = new IOException("Cannot find endpoint");
                            ioe.initCause(o_O);
                            throw ioe;
                        }
                        timeToRetry = now + 500;
                    }
                    // Thread.sleep responds to interruption, so cancel(true) on the returned
                    // future ends the poll loop.
                    Thread.sleep(100);
                }
            }
        });
        // The poll loop runs on a separate thread, so the returned future completes once the
        // endpoint is found or the loop throws.
        final Thread poller = new Thread(task, "Endpoint lookup " + name);
        // A daemon thread, so a lookup that never resolves does not keep the JVM running.
        poller.setDaemon(true);
        poller.start();
        return task;
    }

    @Override
    public EndpointInfo getEndpoint(String name, long timeout, TimeUnit unit) throws IOException, TimeoutException {
        try {
            final Future<EndpointInfo> future = getEndpointFuture(name);
            try {
                return future.get(timeout, unit);
            } finally {
                future.cancel(true);
            }
        } catch (InterruptedException o_O) {
            throw new TimeoutException("Interrupted before completion");
        } catch (ExecutionException noep) {
            DebugLog.reportUnexpected("getEndpoint", noep);
            return null;
        }
    }

    @Override
    public EndpointInfo getEndpoint(String name) throws IOException {
        try {
            final Future<EndpointInfo> future = getEndpointFuture(name);
            return future.get();
        } catch (InterruptedException o_O) {
            return null;
        } catch (ExecutionException noep) {
            DebugLog.reportUnexpected("getEndpointNow", noep);
            return null;
        }
    }

    private EndpointInfo locateByName(String name) throws IOException, InterruptedException {
        final RegisteredEndpoint ep = endpoints.findByLabel(name);
        EndpointInfo info;
        if (ep != null) {
            info = ep;
            LOG.info("Locate succeeded: " + ep);
        }
        else {
            info = null;
            requestLocateByName(name);
            LOG.info("Locate failed: " + name);
        }
        return info;
    }

    /**
     * Name lookups are sent as StringMsg and guid lookups as StringReplyMsg; nothing here waits
     * for an answer.
     */
    private void requestLocateByName(String name) throws IOException, InterruptedException {
        StringMsg request = new StringMsg(name);
        bossConnection.send(request);
    }

    private void requestLocateByGuid(String guid) throws IOException, InterruptedException {
        StringReplyMsg request = new StringReplyMsg(guid);
        bossConnection.send(request);
    }

    @Override
    public EndpointInfo findEndpointByGuid(String guid) throws IOException {
        try {
            return locateByGuid(guid);
        } catch (InterruptedException o_O) {
            IOException ioe = new IOException("Cannot find endpoint");
            ioe.initCause(o_O);
            throw ioe;
        }
    }

    @Override
    public EndpointInfo findEndpointById(int id) throws IOException {
        // Plain registry lookup: unlike the name and guid variants it sends no request, and it
        // returns null for an unknown id.
        return endpoints.findByBoosterId(id);
    }

    /**
     * Guids are looked up with findByHost, the same call registration uses for its generated guid.
     */
    private EndpointInfo locateByGuid(String guid) throws IOException, InterruptedException {
        final RegisteredEndpoint ep = endpoints.findByHost(guid);
        EndpointInfo info;
        if (ep != null) {
            info = ep;
            LOG.info("Locate succeeded: " + ep);
        }
        else {
            info = null;
            requestLocateByGuid(guid);
            LOG.info("Locate failed: " + guid);
        }
        return info;
    }

    @Override
    public void link(int targetId, int endpointId) throws IOException {
        final RegisteredEndpoint source = endpoints.findByBoosterId(endpointId);
        if (source == null) {
            throw new IllegalArgumentException("Unknown source id " + endpointId);
        }
        else {
            final RegisteredEndpoint target = endpoints.findByBoosterId(targetId);
            if (target == null) {
                throw new IllegalArgumentException("Unknown target id " + targetId);
            }
            else {
                try {
                    Connection conn = connectionFor(targetId);
                    conn.send(new NodeAssignIdMsg(targetId,source));
                } catch (InterruptedException o_O) {
                    IOException ioe = new IOException("Cannot link to endpoint");
                    ioe.initCause(o_O);
                    throw ioe;
                }
            }
        }
    }

    //----------------------
    // Internals
    //----------------------

    private void handleLink(byte[] bytes, Connection source) {
        // Registers the advertised endpoint only when no entry exists for its guid, so a repeated
        // link message leaves the registry unchanged; the id carried in the message is only
        // logged.
        final NodeAssignIdMsg nodeAssignId = new NodeAssignIdMsg(bytes, null);
        int id = nodeAssignId.getId();
        RegisteredEndpoint advertisedEndpoint = nodeAssignId.getNode();
        final String guid = advertisedEndpoint.getGuid();

        Integer assignedId = endpoints.findIdByName(guid);
        if (assignedId == null) {
            endpoints.register(advertisedEndpoint.getId(), advertisedEndpoint, false);
            LOG.info("Link request from " + source + " to " + id);
        }
    }

    private void notifyNewEndpoint2(EndpointInfo e) {
        // Iterates the map's live values view, whose iterator does not throw if sinks are added or
        // removed during the loop.
        Collection<EndpointSink2> copy = endpointSinks.values();
        final String nickname = e.getNickname();
        final String guid = e.getGuid();
        final Integer id = e.getId();
        for (EndpointSink2 sink : copy) {
            sink.notifyNewEndpoint(e);
        }
    }

    /**
     * Every discovered endpoint is registered and announced to all sinks; if its guid matches a
     * pending registration of this leaf, the sink is stored under the booster-assigned id and the
     * waiting caller is released.
     */
    private void handleEndpointDiscovered(byte[] bytes) throws IOException, InterruptedException {
        NodeUpdateMsg update = new NodeUpdateMsg(bytes, null);
        RegisteredEndpoint info = update.getNode();
        int id = info.getId();
        endpoints.register(id, info, false);
        final PendingRegistration match = pendingRegistrations.remove(info.getGuid());
        if (match != null) {
            // The sink is stored before countDown, so the registering caller can receive messages
            // as soon as it wakes; the latch also makes the succeeded write visible to it.
            endpointSinks.put(info.getId(), match.sink);
            match.succeeded = true;
            match.latch.countDown();
        }
        // Sinks are notified after the pending match, so a newly registered endpoint's own sink
        // also hears about that endpoint.
        notifyNewEndpoint2(info);
        LOG.info(leafName + " discovered " + info);

    }

    private void handleEndpointsDiscovered(byte[] bytes) throws IOException, InterruptedException {
        // Batch form of handleEndpointDiscovered, applying the same steps to each listed endpoint
        // in order.
        NodeListMsg update = new NodeListMsg(bytes, null);
        for (RegisteredEndpoint info : update.getNodes()) {
            int id = info.getId();
            endpoints.register(id, info, false);
            final PendingRegistration match = pendingRegistrations.remove(info.getGuid());
            if (match != null) {
                endpointSinks.put(info.getId(), match.sink);
                match.succeeded = true;
                match.latch.countDown();
            }
            notifyNewEndpoint2(info);
            LOG.info(leafName + " discovered " + info);
        }
    }

    /**
     * Releases the waiting registration with succeeded left false, so registerEndpoint reports the
     * name as in use and registerUniqueEndpoint returns -1; nothing is added to the registry.
     */
    private void handleRegistrationFailed(byte[] bytes) throws IOException, InterruptedException {
        EndpointQueryMsg msg = new EndpointQueryMsg(bytes, null);
        final RegisteredEndpoint info = msg.getNode();
        final String label = msg.getLabel();
        final int id = info.getId();
        final PendingRegistration pending = pendingRegistrations.remove(info.getGuid());
        if (pending != null) {
            pending.succeeded = false;
            pending.latch.countDown();
        }
        LOG.info(leafName + " Registration failed " + info);
    }

    /**
     * Registers a factory used to decode incoming endpoint messages of the given type.
     */
    @Override
    public void registerEndpointMessageFactory(int messageType, @NotNull EndpointMessageFactory factory) {
        // A later call for the same type replaces the earlier factory; onData looks factories up
        // by the message's short type widened to int.
        messageFactories.put(messageType, factory);
    }

    /**
     * Local receivers are served while grouping, then one send is made per remote connection.
     */
    private void routeMessage(@NotNull EndpointMessage data) throws IOException, InterruptedException {

        final Map<Connection, Set<Integer>> receiversByConnection = groupByConnection(data);
        sendGrouped(data, receiversByConnection);
    }

    /**
     * Uses an identity map so that each Connection object gets its own group whatever its equals
     * does, and skips receiver id 0. Example: receivers 5, 7 and 9, with 5 local and 7 and 9
     * behind one peer connection: 5 goes straight to its sink, and the result maps that connection
     * to {7, 9}. An unknown receiver makes connectionFor throw, which stops grouping for the whole
     * message.
     */
    private Map<Connection, Set<Integer>> groupByConnection(EndpointMessage data) throws IOException, InterruptedException {
        final Map<Connection, Set<Integer>> receiversByConnection = new IdentityHashMap<>();
        for (int addr : data.getReceivers()) {
            final Integer receiver = addr;
            if (receiver != 0) {
                Connection conn = connectionFor(receiver);
                if (conn == localConnection) {
                    // local endpoint - deliver directly, or keep until its sink is registered
                    final EndpointSink2 sink = endpointSinks.get(receiver);
                    if (sink != null) {
                        // Local delivery runs synchronously on the calling thread, before any
                        // remote send.
                        sink.receiveMessage(data);
                    }
                    else {
                        // Held until deliverPostRestante finds a sink for this id.
                        synchronized (postRestante) {
                            postRestante.add(new PosteRestante(receiver, data));
                        }
                    }
                }
                else {
                    Set<Integer> receivers = receiversByConnection.get(conn);
                    if (receivers == null) {
                        receivers = new HashSet<Integer>();
                        receiversByConnection.put(conn, receivers);
                    }
                    receivers.add(receiver);
                }
            }
        }
        return receiversByConnection;
    }

    private void sendGrouped(final EndpointMessage data, Map<Connection, Set<Integer>> receiversByConnection) throws InterruptedException {
        for (Map.Entry<Connection, Set<Integer>> entry : receiversByConnection.entrySet()) {
            Connection connection = entry.getKey();
            // The same message object is reused for every group, and its receivers are set to that
            // group's ids just before each send.
            data.smashReceivers(entry.getValue());
            try {
                // Messages to the booster and reliable messages go through send; all others go
                // through enqueue.
                final boolean guaranteedDelivery = data.isReliable() || connection == bossConnection;
                if (guaranteedDelivery) {
                    connection.send(data);
                }
                else {
                    connection.enqueue(data);
                }
            } catch (IOException all) {
                LOG.log(Level.WARNING, "Failed to send endpoint message", all);
            }
        }
    }

    private Connection connectionFor(Integer id) throws IOException, InterruptedException {
        // Resolution is serialized per endpoint id through KeyedLocks, and unlock sits in finally
        // so a throw does not leave the id locked.
        lockManager.lock(id);
        final Connection existing;
        try {
            existing = resolveConnection(id);
        } finally {
            lockManager.unlock(id);
        }
        return existing;
    }

    private Connection resolveConnection(Integer id) throws IOException, InterruptedException {
        // Uses the cached route when present. Otherwise it waits for the endpoint to appear in the
        // registry, picks localConnection when its address equals this leaf's, and else asks the
        // connector for a connection to that address, then caches the choice. An unknown id ends
        // in IOException and an unreachable address in IllegalStateException.
        Connection existing = connectionRoutes.get(id);
        if (existing == null) {
            EndpointInfo registered = endpoints.findByBoosterId(id);
            if (registered == null) {
                // Example: an id missing at time t is polled every 100 ms, about ten times, until
                // t+1000 before the call gives up.
                long deadline = System.currentTimeMillis() + 1000;
                while (registered == null && System.currentTimeMillis() <= deadline) {
                    Thread.sleep(100);
                    registered = endpoints.findByBoosterId(id);
                }
            }
            if (registered == null) {
                throw new IOException("Message cannot be addressed to unknown endpoint " + BoosterConfig.formatEndpointId(id));
            }
            final VNodeAddress address = registered.getAddress();
            if (VNodeAddress.isSameAddress(address, leafAddress)) {
                existing = localConnection;
            }
            else {
                existing = connector.connectTo(address);
                if (existing == null) {
                    throw new IllegalStateException("Endpoint " + registered + " is not connected");
                }
            }
            // Only successful resolutions are cached, so a failed id is resolved again on the next
            // send.
            connectionRoutes.put(id, existing);
        }
        return existing;
    }

    @Override
    public String getLanConnectionPointAddress() {
        // Valid only after connectToBooster has set leafAddress.
        return leafAddress.toString();
    }

    @Override
    public void shutdown() {
        // Both steps are guarded, so shutdown also works after init failed before creating the
        // task or the connector.
        if (keepAliveTask != null) {
            keepAliveTask.cancel();
        }
        if (connector != null) {
            connector.shutdown();
        }
    }

    @Override
    public String getEndpointGuid(int id) {
        // Throws NullPointerException for an id not in the registry, because the lookup result is
        // used directly.
        return endpoints.findByBoosterId(id).getGuid();
    }

    //----------------------
    // Embedded Types
    //----------------------

    private final class PendingRegistration {
        /**
         * One-shot handshake between a registering caller and the network handlers: the sink to
         * install on success, a latch released once, and the outcome; each handler removes the
         * entry from pendingRegistrations before touching it, so only one handler can release it.
         */
        private final EndpointSink2 sink;
        private final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Volatile because the network handler writes it and the waiting caller reads it.
         */
        private volatile boolean succeeded;

        public PendingRegistration(EndpointSink2 sink) {
            this.sink = sink;
        }
    }

    private final class PosteRestante {
        /**
         * Pairs a message with the local endpoint id it waits for until that id has a sink.
         */
        private final Integer endpointId;
        private final EndpointMessage message;

        public PosteRestante(Integer endpointId, EndpointMessage message) {
            this.endpointId = endpointId;
            this.message = message;
        }
    }

    /**
     * Lets a plain EndpointSink serve where an EndpointSink2 is needed by forwarding each
     * callback; booster loss is not forwarded.
     */
    private final class V1Adapter extends EndpointSink2.Adapter {
        private final EndpointSink legacySink;

        V1Adapter(EndpointSink sink) {
            legacySink = sink;
        }

        @Override
        public final void notifyNewEndpoint(EndpointInfo target) {
            legacySink.notifyNewEndpoint(target);
        }

        @Override
        public final void notifyLostEndpoint(EndpointInfo target) {
            legacySink.notifyLostEndpoint(target);
        }

        @Override
        public final void notifyUpdatedEndpoint(EndpointInfo target) {
            legacySink.notifyUpdatedEndpoint(target);
        }

        @Override
        public final void notifyLostBooster() {
            /* no-op */
        }

        @Override
        public final void receiveMessage(EndpointMessage message) {
            legacySink.receiveMessage(message);
        }
    }
}
