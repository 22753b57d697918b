/*
 * Runs one booster node: it accepts leaf connections on an internal listener and peer-booster
 * connections on an external listener, keeps two endpoint registries (addresses as leaves see them
 * and as peers see them), and routes endpoint and control messages between the two sides.
 * Construction reads the configuration and builds the two connection managers; init() validates
 * the node and booster lists, opens both listeners and registers the node's own endpoint; start()
 * launches periodic tasks that connect peers, send booster updates and check timeouts; shutdown()
 * cancels them and clears state. Incoming bytes arrive through ConnectionHandler.onBytesReceived,
 * where endpoint messages and peer hellos are handled on the receiving thread and every other
 * control message is queued on a single-thread executor and dispatched by routeMessage. Registry
 * changes happen under endpointLock, while the connection and connected-peer lists are immutable
 * snapshots replaced on each change.
 */
package se.zalvivex.booster.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

import se.zalvivex.booster.BoosterEventListener;
import se.zalvivex.booster.BoosterFactory;
import se.zalvivex.booster.BoosterInfo;
import se.zalvivex.booster.BoosterNode;
import se.zalvivex.booster.CommandExecutor;
import se.zalvivex.booster.ConnectionInfo;
import se.zalvivex.booster.EndpointMessage;
import se.zalvivex.booster.ImmutableBoosterStatus;
import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.PeerBooster;
import se.zalvivex.booster.PeerTrafficReport;
import se.zalvivex.booster.apps.ServiceAnnouncer;
import se.zalvivex.booster.config.BoosterConfig;
import se.zalvivex.booster.config.SecurityLevel;
import se.zalvivex.booster.decoder.ProtocolDecoder;
import se.zalvivex.booster.decoder.ProtocolDecoderManager;
import se.zalvivex.booster.exceptions.BoosterConfigurationException;
import se.zalvivex.booster.exceptions.BoosterConfigurationRequiresRestartException;
import se.zalvivex.booster.exceptions.ConnectBadConfigException;
import se.zalvivex.booster.exceptions.ConnectRejectedException;
import se.zalvivex.booster.impl.message.AddressedTextMsg;
import se.zalvivex.booster.impl.message.Capabilities;
import se.zalvivex.booster.impl.message.ChannelMsg;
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
import se.zalvivex.booster.impl.msgs.BoosterPongMsg;
import se.zalvivex.booster.impl.msgs.ExtendedInfoMsg;
import se.zalvivex.booster.impl.msgs.PeerListMsg;
import se.zalvivex.booster.impl.msgs.PeerSetMsg;
import se.zalvivex.booster.impl.msgs.PongMsg;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValueFactory;
import se.zalvivex.booster.options.BoosterKeyStore;
import se.zalvivex.booster.options.CertificateTools;
import se.zalvivex.booster.security.GeneratedKeyStore;
import se.zalvivex.booster.types.EndpointAddress;
import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.booster.types.PeerInfo;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.AddressFilter;
import se.zalvivex.booster.util.BoosterUtils;
import se.zalvivex.booster.util.ConfigProperties;
import se.zalvivex.booster.util.KeyValueSets;
import se.zalvivex.booster.util.ExecutorWrapper;
import se.zalvivex.booster.util.Handlers;
import se.zalvivex.booster.util.UuidGenerator;
import se.zalvivex.booster.util.Uuids;
import se.zalvivex.booster.util.SequenceCounter;
import se.zalvivex.booster.util.KeyedLock;
import se.zalvivex.booster.util.LicenseManager;
import se.zalvivex.booster.util.Log;
import se.zalvivex.booster.util.PropertiesCodec;
import se.zalvivex.booster.util.RingBuffer;
import se.zalvivex.booster.util.RollingMax;
import se.zalvivex.booster.util.IoUtils;
import se.zalvivex.booster.util.Schedulers;
import se.zalvivex.booster.util.net.LocalAddresses;

/**
 * The node also acts as the throwable handler of its own task executor: the ExecutorWrapper built
 * below is given this instance, so anything a queued task throws ends up in handle(Throwable),
 * which only logs it.
 */
public class BoosterNodeImpl
        implements BoosterNode, ExecutorWrapper.ThrowableHandler, Handlers.ExceptionHandler {

    /**
     * Endpoint table as leaves see it: the address of each entry is the address a leaf should use,
     * which is this node's LAN side (localAddress()) for anything reached through a peer, or the
     * leaf's own address for local endpoints. Keyed by endpoint id; every compound read or change
     * is made while holding endpointLock.
     */
    private final EndpointRegistry internalEndpoints = new EndpointRegistryImpl();
    /**
     * Endpoint table as peers see it: locally registered endpoints carry this node's WAN listening
     * address, and remote endpoints carry the remote address of the peer connection they were
     * learned from, which is what detachConnection later uses to drop them. Same id keys as the
     * internal table and guarded by the same endpointLock.
     */
    private final EndpointRegistry externalEndpoints = new EndpointRegistryImpl();
    /**
     * Single monitor for both registries, so a lookup in one and an update in the other are seen
     * together by other threads; the registries themselves are only touched inside it.
     */
    private final Object endpointLock = new Object();
    /**
     * Cache from endpoint id to the connection last used to reach it, filled lazily by
     * lookupCachedConnection and trimmed wherever endpoints are removed; a stale entry here would
     * keep routing messages to a connection the endpoint no longer sits behind.
     */
    private final Map<Integer, Connection> endpointConnections = new ConcurrentHashMap<Integer, Connection>();

    private static final Logger LOG = Logger.getLogger(BoosterNodeImpl.class.getName());

    /**
     * Milliseconds without a booster update before a peer is flagged; the 20000 default is
     * overwritten from booster.Booster.Timeout in loadNodeConfig, and the check for updates the
     * peer has not received from us uses twice this value.
     */
    private long peerTimeout = 20000;

    private static final long DEFAULT_FATAL_TIMEOUT = TimeUnit.MINUTES.toMillis(5);
    /**
     * Milliseconds without any booster update before a peer is declared dead and removed with
     * removeActions; a configured value of 0 switches the check off (see isFatalTimeoutDisabled).
     */
    private long fatalTimeout = DEFAULT_FATAL_TIMEOUT;

    /**
     * Stays -1 until loadNodeConfig parses booster.Booster.Id, which must then lie between 0 and
     * BoosterConfig.MAX_BOOSTER_ID; it is the booster part of every endpoint id this node hands
     * out.
     */
    private int boosterId = -1;
    /**
     * Supplies the per-node sequence part that nextEndpointId combines with boosterId, bounded by
     * BoosterConfig.MAX_ENDPOINT_ID.
     */
    private final SequenceCounter idSequence = new SequenceCounter(BoosterConfig.MAX_ENDPOINT_ID);

    /**
     * Periodic tasks created by start(), kept so shutdown() can cancel them; the one-shot task
     * from scheduleUpdateSoon is not added here.
     */
    private final Collection<TimerTask> timerTasks = new ArrayList<TimerTask>();

    /**
     * One worker thread, so every queued control message and own-endpoint delivery runs one at a
     * time in submission order; with DiscardPolicy a task submitted after the executor has shut
     * down is silently dropped instead of throwing.
     */
    private final ExecutorService timerExecutor = new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.DiscardPolicy());
    /**
     * All task submission goes through this wrapper so exceptions from tasks reach
     * handle(Throwable) rather than vanishing inside a Future.
     */
    private final ExecutorService taskExecutor = new ExecutorWrapper(timerExecutor, this);

    /**
     * Connection manager for peer boosters (the external or WAN side); its guid is what acceptPeer
     * compares to detect a connection back to itself.
     */
    private final ConnectionManager externalConnections;
    /**
     * Connection manager for leaf nodes (the internal or LAN side); handlers compare the manager
     * they are given against this field to tell a leaf message from a peer message.
     */
    final ConnectionManager internalConnections;

    private String boosterName;

    /**
     * Leaf hosts refused on the internal listener; checked before allowedNodes, so an address in
     * both filters is refused.
     */
    private final AddressFilter deniedNodes = new AddressFilter();
    /**
     * Leaf hosts admitted on the internal listener; an empty configured range is widened to the
     * whole IPv4 range in applyNetworkSettings.
     */
    private final AddressFilter allowedNodes = new AddressFilter();

    /**
     * Known peer boosters keyed by name, whether preconfigured, learned from other peers or added
     * at runtime; concurrent because timer tasks, the task executor and receiving threads all
     * iterate and modify it.
     */
    private final Map<String, PeerState> peers = new ConcurrentHashMap<String, PeerState>();

    /**
     * Copy-on-write so the notifier runnables can iterate listeners on a scheduler thread while
     * listeners are being added or removed.
     */
    private final List<BoosterEventListener> eventListeners = new CopyOnWriteArrayList<BoosterEventListener>();

    /**
     * Single callback object shared by both connection managers; it receives bytes, lost
     * connections and accept decisions for leaves and peers alike.
     */
    private final ConnectionHandler connectionHandler = new ConnectionHandler();

    /**
     * Created with new String so it is a distinct object and not the interned literal, which other
     * code could also lock on; ping() waits on it and handlePongNotify notifies it.
     */
    private final Object pongMonitor = new String("Pong event");

    /**
     * Time of the last pong seen by handlePongNotify, read and written only under pongMonitor;
     * ping() resets it to 0, and 0 means no pong has arrived yet.
     */
    private long lastPongTime;

    private BoosterEndpoint boosterEndpoint;

    /**
     * Volatile because it is switched through the public API and read on connection threads when
     * deciding whether to trace endpoint messages.
     */
    private volatile boolean traceEnabled;
    private final boolean reliableDefault = true;
    /**
     * Period of the repeating booster update task in milliseconds; start() reads it when
     * scheduling, so a later change has no effect on a running node.
     */
    private long updatePeriod = 10000;
    /**
     * Field value is overwritten from configuration in loadNodeConfig and then passed to the
     * listeners in configureInternal and configureExternal.
     */
    private int sendBufferSize = 32768;
    private int queueLength = 50;
    /**
     * Set by shutdown() only.
     */
    private boolean shuttingDown;
    /**
     * How long a peer may stay in Handshaking before connectPeers disconnects it and starts over;
     * overwritten from booster.Connection.Timeout.
     */
    private long connectionTimeout = 20000;
    /**
     * A peer connection with no received data for longer than this is closed by
     * checkConnectionTimeouts; overwritten from booster.Connection.KeepAlive.Timeout.
     */
    private long connectionKeepAlive = 60000;
    private static final byte[] ZERO_BYTES = {0, 0, 0, 0};

    /**
     * Bounded event history of 10000 entries shown through getEvents; appends happen under its own
     * monitor in logEvent.
     */
    private final RingBuffer<LogEvent> eventLog;
    /**
     * Per-endpoint-id lock used by lookupConnection so concurrent routing to the same endpoint
     * resolves and caches its connection only once.
     */
    private final KeyedLock endpointLocks = new KeyedLock();

    /**
     * Capability strings offered during connection handshakes; the same Set object is given to
     * both connection managers, and init() adds the key=value entries (BoosterId=, BoosterName=,
     * SecurityLevel=, and so on) that acceptPeer reads on the other side.
     */
    private final Set<String> handshakeInfo;
    private final SystemClock clock = new SystemClock();
    private boolean initialized;
    /**
     * Decided in the constructor with OPEN as fallback for choosing SSL setup, then parsed again
     * strictly in loadNodeConfig, where an unknown level is an error.
     */
    private SecurityLevel securityLevel;
    /**
     * Peer connections this node sends node messages to; never mutated in place, only replaced by
     * a fresh list from appendUnique or withoutElement, so readers iterate a stable snapshot
     * without locking.
     */
    private volatile List<Connection> connections = Collections.emptyList();
    /**
     * Peers with an attached connection, replaced wholesale like connections; sendHelloTo uses it
     * to find the owner of each endpoint by booster id.
     */
    private volatile List<PeerBooster> connectedPeers = Collections.emptyList();

    /**
     * True when booster.isChild is set; a child node skips the saved master list in init() and
     * passes the flag when connecting to peers.
     */
    private boolean childBooster = false;

    /**
     * Keeps only child connections; sendNodeMessage uses it so a message that arrived from a
     * non-child peer is relayed only to children.
     */
    public static final EndpointPredicate<Connection> childFilter = new EndpointPredicate<Connection>() {
        @Override
        public boolean test(Connection connection) {
            return connection.isChild();
        }
    };
    /**
     * Checked on every leaf join and every new connection; without an available licence both
     * leaves and peers are turned away.
     */
    private final Availability licenseChecker;
    private final ServiceAnnouncer bonjour;
    /**
     * Runs the command lines passed to runRemoteCommand.
     */
    private final CommandExecutor commandExecutor;
    /**
     * Address this node advertises to peers; when empty, master list entries for this node fall
     * back to the external listener's host and port.
     */
    private String advertisedAddress;
    /**
     * When true, acceptPeer refuses a peer whose id equals this node's id or the id of a known
     * peer; when false it only logs a warning and accepts.
     */
    private final boolean rejectDuplicateIds;

    protected String adminName;

    protected String adminPhone;

    protected String adminEmail;
    /**
     * Name and address pairs forming the master list; replaced by loadMasterList or
     * handleMasterList and turned into peer changes by applyMasterList.
     */
    private Set<PeerInfo> masterList = new HashSet<PeerInfo>();

    /**
     * Actions applied to a peer that checkPeerDead declares dead; the default is overwritten from
     * booster.Booster.fatalTimeoutActions in the constructor.
     */
    private EnumSet<RemoveActions> removeActions = EnumSet.of(RemoveActions.Disconnect, RemoveActions.Remove);

    /**
     * Relative file name built in init() from the booster id and name; it stays null before
     * init(), and saveMasterList and loadMasterListFile refuse to run while it is null.
     */
    private String masterListPath = null;

    // Set this system property to True in order to trace the merge
    // of endpoint tables.
    private final boolean traceMerge = Boolean.getBoolean("se.zalvivex.booster.traceMerge");
    /**
     * When true, sendHelloTo gives a non-child peer only this node's own endpoints and those owned
     * by its child boosters; child connections always get everything.
     */
    private boolean sendOnlyOwnEndpoints = false;
    private Config config;
    private Config boosterConfig;
    private Config childBoosterConfig;
    /**
     * Final and filled in place, so init(Properties) clears and refills the same object; its
     * contents go to peers in every booster update and hello and to leaves on join.
     */
    private final Properties nodeProperties;
    private boolean bridgedMode;
    /**
     * When set from booster.Int.advertisedAddress, localAddress() returns it instead of the
     * internal listening address, so leaves are told to use this address.
     */
    private VNodeAddress advertisedLanAddress;
    private SSLSocketFactory sslSocketFactory;
    private final BoosterKeyStore certificateStore;

    /**
     * Only these configuration keys are copied into nodeProperties and sent to peers; the
     * receiving node reads several of them back through peerConfigOf, so removing one here removes
     * it from what peers can show.
     */
    private static final String[] NODE_PROPERTY_KEYS = {
            "booster.Name",
            "booster.Booster.Id",
            "booster.Admin.name",
            "booster.Admin.email",
            "booster.Admin.phone",
            "booster.isChild",
            "booster.Booster.version",
            "booster.Advertised.address",
            "booster.Ext.IP.addr",
            "booster.Ext.IP.port",
            "booster.Int.IP.addr",
            "booster.Int.IP.port",
            "booster.LeafIP.allow",
            "booster.LeafIP.deny",
            "booster.Booster.licenseInfo",
            "booster.Booster.timezone"};

    /**
     * Reads and validates configuration and builds the connection factories and managers, but
     * opens no sockets; init() and start() must follow in that order. A configuration that fails
     * validation, or an SSL setup failure, surfaces as an exception from here.
     */
    public BoosterNodeImpl(ServiceAnnouncer bonjour,
                           Config config,
                           Config boosterConfig,
                           Config childBoosterConfig,
                           CommandExecutor commandExecutor,
                           BoosterKeyStore certificateStore,
                           Availability licenseChecker) {
        this.bonjour = bonjour;
        // Version, licence description and default time zone are added to the node configuration
        // so they become part of nodeProperties and reach peers, which store them in
        // handleBoosterUpdate.
        this.config = config
                .withValue("booster.Booster.version", ConfigValueFactory.fromAnyRef(BoosterConfig.VERSION))
                .withValue("booster.Booster.licenseInfo", ConfigValueFactory.fromAnyRef(LicenseManager.describe()))
                .withValue("booster.Booster.timezone", ConfigValueFactory.fromAnyRef(TimeZone.getDefault().getID()));
        this.boosterConfig = boosterConfig;
        this.childBoosterConfig = childBoosterConfig;
        this.certificateStore = certificateStore;
        this.licenseChecker = licenseChecker;
        // Validates the booster subtree against the library's default reference configuration,
        // throwing if a key is missing or has the wrong type, so the many getX calls below can
        // rely on the keys existing.
        this.config.checkValid(ConfigFactory.defaultReference(), "booster");
        // Built after the augmented config is assigned so the version, licence and time zone
        // entries are included.
        nodeProperties = nodePropertiesOf(this.config);

        this.commandExecutor = commandExecutor;
        // Created before the first logEvent call on the next line, which would otherwise fail on a
        // null buffer.
        eventLog = new RingBuffer<LogEvent>(10000);
        logEvent(LogEvent.Level.INFO, "Event logging started", 0);

        // Identifiers of the internal and external managers; an incoming peer presenting the
        // external guid is this node itself and is refused in acceptPeer.
        String intGuid = Uuids.normalize(config.getString("booster.se.pitch.booster.intguid"));
        String extGuid = Uuids.normalize(config.getString("booster.se.pitch.booster.extguid"));
        rejectDuplicateIds = config.getBoolean("booster.se.pitch.booster.rejectDuplicateId");


        // This local shadows the field of the same name, so the field keeps its 32768 default
        // until loadNodeConfig assigns it.
        int sendBufferSize = config.getInt("booster.Booster.sendBufferSize");
        config.getInt("booster.Booster.queueLength");
        int intQueueLength = config.getInt("booster.Booster.intQueueLength");
        int extQueueLength = config.getInt("booster.Booster.extQueueLength");

        boolean intWildcard = config.getBoolean("booster.Int.alwaysListenToWildcard");
        boolean extWildcard = config.getBoolean("booster.Ext.alwaysListenToWildcard");

        long simulatedLatency = config.getLong("booster.se.pitch.booster.simulatedLatency");
        boolean tracePackets = config.getBoolean("booster.se.pitch.booster.tracePackets");
        boolean enableNagle = config.getBoolean("booster.se.pitch.booster.enableNagle");
        // The configuration flag disables keep-alive, so the setting passed on is its negation.
        boolean keepAlive = !config.getBoolean("booster.se.pitch.booster.disableKeepAlive");
        boolean disableRoundRobin = config.getBoolean("booster.se.pitch.booster.disableRoundRobin");
        long connectionTimeoutMs = config.getDuration("booster.se.pitch.booster.connectionTimeout", TimeUnit.MILLISECONDS);
        // Parsed from a comma separated list, for example "Disconnect, Remove" gives {Disconnect,
        // Remove}; unknown names are dropped by parseRemoveActions.
        removeActions = RemoveActions.parseRemoveActions(config.getString("booster.Booster.fatalTimeoutActions"));

        // Internal (leaf side) connection settings; they differ from the external ones only in
        // queue length and the absence of an SSL handshake timeout.
        ConnectionImpl.ConnectionConfig intSettings = new ConnectionOptionsBuilder()
                .sendBufferSize(sendBufferSize)
                .queueLength(intQueueLength)
                .simulatedLatency(simulatedLatency)
                .enableNagle(enableNagle)
                .keepAlive(keepAlive)
                .disableRoundRobin(disableRoundRobin)
                .connectionTimeout(connectionTimeoutMs)
                .useBufferedInputStream(config.getBoolean("booster.se.pitch.booster.userBufferedInputStream"))
                .inputBufferSize(config.getInt("booster.se.pitch.booster.inputBufferSize"))
                .useBufferedOutputStream(config.getBoolean("booster.se.pitch.booster.userBufferedOutputStream"))
                .outputBufferSize(config.getInt("booster.se.pitch.booster.outputBufferSize"))
                .zipLimit(config.getInt("booster.se.pitch.booster.zipLimit"))
                .build();
        ConnectionImpl.ConnectionFactory intFactory = new ConnectionImpl.ConnectionFactory(intSettings, sslSocketFactory);
        // Lenient parse used only to decide the SSL setup below; an unrecognised value becomes
        // OPEN here but is rejected later by loadNodeConfig.
        securityLevel = SecurityLevel.find(config.getString("booster.Security.level"),
                SecurityLevel.OPEN);
        // Only the two encrypted levels need an SSL socket factory; the other levels leave it
        // null. Any key store or I/O failure aborts construction as a configuration error.
        if (securityLevel == SecurityLevel.ENCRYPTED ||
                securityLevel == SecurityLevel.AUTHENTICATED) {
            try {
                initSslSocketFactory();
            } catch (GeneralSecurityException | IOException e) {
                throw new BoosterConfigurationException(e);
            }
        }
        // External (peer side) settings add an SSL handshake timeout, converted from a duration to
        // milliseconds and narrowed to int.
        ConnectionImpl.ConnectionConfig extSettings = new ConnectionOptionsBuilder()
                .sendBufferSize(sendBufferSize)
                .queueLength(extQueueLength)
                .simulatedLatency(simulatedLatency)
                .enableNagle(enableNagle)
                .keepAlive(keepAlive)
                .disableRoundRobin(disableRoundRobin)
                .connectionTimeout(connectionTimeoutMs)
                .useBufferedInputStream(config.getBoolean("booster.se.pitch.booster.userBufferedInputStream"))
                .inputBufferSize(config.getInt("booster.se.pitch.booster.inputBufferSize"))
                .useBufferedOutputStream(config.getBoolean("booster.se.pitch.booster.userBufferedOutputStream"))
                .outputBufferSize(config.getInt("booster.se.pitch.booster.outputBufferSize"))
                .zipLimit(config.getInt("booster.se.pitch.booster.zipLimit"))
                .sslHandshakeTimeout((int) config.getDuration("booster.se.pitch.booster.sslHandshakeTimeout", TimeUnit.MILLISECONDS))
                .build();
        ConnectionImpl.ConnectionFactory extFactory = new ConnectionImpl.ConnectionFactory(extSettings, sslSocketFactory);

        // Starts from every capability this build knows; init() appends identity entries after the
        // node configuration is loaded.
        handshakeInfo = new HashSet<String>(Capabilities.allCapabilities);
        boolean intReliable;
        // In bridged mode the internal side always sends reliably; otherwise
        // booster.Int.sendBestEffortAsReliable decides.
        if (config.getBoolean("booster.Int.bridgedMode")) {
            intReliable = true;
        } else {
            intReliable = config.getBoolean("booster.Int.sendBestEffortAsReliable");
        }
        // Internal manager gets no security level and no ringback flag.
        internalConnections = new ConnectionManager(connectionHandler,
                intReliable,
                false,
                false,
                intGuid,
                handshakeInfo,
                intWildcard,
                tracePackets,
                intFactory);

        boolean disableRingback = config.getBoolean("booster.se.pitch.booster.disableRingbackOnExt");

        // External manager is the only one given the security level and the ringback switch read
        // above.
        externalConnections = new ConnectionManager(connectionHandler,
                true,
                true,
                true,
                extGuid,
                handshakeInfo,
                extWildcard,
                tracePackets,
                extFactory,
                securityLevel,
                disableRingback);
    }

    /**
     * AUTHENTICATED uses the supplied certificate store; ENCRYPTED uses a freshly generated key
     * store initialised by CertificateTools, and the context is then created with the testing flag
     * set for every level other than AUTHENTICATED.
     */
    private void initSslSocketFactory() throws GeneralSecurityException, IOException {
        boolean forTesting = securityLevel != SecurityLevel.AUTHENTICATED;
        BoosterKeyStore keyStore;
        if (securityLevel == SecurityLevel.AUTHENTICATED) {
            keyStore = certificateStore;
        } else {
            keyStore = new GeneratedKeyStore();
            CertificateTools.initialize(keyStore);
        }
        sslSocketFactory = keyStore.createSslContext(false, forTesting).getSocketFactory();
    }

    @Override
    public void addEventListener(BoosterEventListener listener) {
        // Listeners are notified asynchronously by the notify methods below, so a listener added
        // here may still miss a notification already scheduled.
        eventListeners.add(listener);
    }

    @Override
    public void removeEventListener(BoosterEventListener listener) {
        eventListeners.remove(listener);
    }

    @Override
    public void enableTrace() {
        // Takes effect on the next endpoint message; handleEndpointMessage and
        // deliverEndpointMessage read the flag per message.
        traceEnabled = true;
    }

    @Override
    public void disableTrace() {
        traceEnabled = false;
    }

    @Override
    public String getTypeName(EndpointInfo endpointInfo) {
        int protocol = endpointInfo.getProtocol();
        ProtocolDecoder proto = ProtocolDecoderManager.getInstance().getDecoder(protocol);
        if (proto == null) {
            return "Unknown protocol: " + protocol;
        }
        return proto.getTypeName(endpointInfo.getType());
    }

    /**
     * Package-visible so other classes can raise messages; the listener loop runs on the medium
     * scheduler, so the caller never waits on listener code.
     */
    void notifyMessageListeners(final String message) {
        Schedulers.runMedium(new Runnable() {
            @Override
            public void run() {
                for (BoosterEventListener listener : eventListeners) {
                    listener.notifyMessage(message);
                }
            }
        });
    }

    /**
     * Notifies listeners asynchronously that a peer was refused, with the name as known at that
     * moment, which may be "<Unknown>" or null when the peer sent none.
     */
    private void notifyPeerRejected(final String name, final String reason) {
        Schedulers.runMedium(new Runnable() {
            @Override
            public void run() {
                for (BoosterEventListener listener : eventListeners) {
                    listener.notifyPeerRejected(name, reason);
                }
            }
        });
    }

    /**
     * Each listener receives both the peer object and its name with current status; the status is
     * read when the runnable runs, not when the change happened.
     */
    private void notifyPeerStatusChanged(final PeerBooster source) {
        Schedulers.runMedium(new Runnable() {
            @Override
            public void run() {
                for (BoosterEventListener listener : eventListeners) {
                    listener.notifyPeerStatusChange(source);
                    listener.notifyPeerStatus(source.getName(), source.getStatus());
                }
            }
        });
    }

    /**
     * Logs the new endpoint synchronously with its nickname, formatted id, type name and owning
     * booster name, then notifies listeners on the medium scheduler.
     */
    private void notifyNewEndpoint(final EndpointInfo info) {
        String nickname = info.getNickname();
        String protocolName = describeEndpointType(info.getProtocol(),
                info.getType());
        int id = info.getId();
        // The owning booster is derived from the booster part of the endpoint id, for example an
        // id built by constructId(7, n) is attributed to booster 7.
        int boosterId = BoosterConfig.getBoosterPart(id);
        String boosterName = describeBoosterName(boosterId);

        logEvent(LogEvent.Level.INFO,
                "New endpoint " + nickname + "(" +
                        BoosterConfig.formatEndpointId(id) +
                        ") of type " + protocolName + " behind Booster " + boosterName,
                boosterId);

        Schedulers.runMedium(new Runnable() {
            @Override
            public void run() {
                for (BoosterEventListener listener : eventListeners) {
                    listener.notifyNewEndpoint(info);
                }
            }
        });
    }

    /**
     * Returns the decoder's type name, or "(Unknown protocol:N)" when no decoder is registered for
     * protocol N.
     */
    private String describeEndpointType(int protocol, int type) {
        ProtocolDecoder decoder = ProtocolDecoderManager.getInstance().getDecoder(protocol);
        String protocolName;
        if (decoder != null) {
            protocolName = decoder.getTypeName(type);
        } else {
            protocolName = "(Unknown protocol:" + protocol + ")";
        }
        return protocolName;
    }

    /**
     * Only notifies listeners; unlike new and lost endpoints nothing is written to the event log.
     */
    private void notifyUpdatedEndpoint(final EndpointInfo info) {
        Schedulers.runMedium(new Runnable() {
            @Override
            public void run() {
                for (BoosterEventListener listener : eventListeners) {
                    listener.notifyUpdatedEndpoint(info);
                }
            }
        });
    }

    /**
     * Mirror of notifyNewEndpoint for removals: synchronous event log entry, then asynchronous
     * listener calls.
     */
    private void notifyLostEndpoint(final EndpointInfo info) {
        String nickname = info.getNickname();
        String protocolName = describeEndpointType(info.getProtocol(),
                info.getType());
        int id = info.getId();
        int boosterId = BoosterConfig.getBoosterPart(id);
        String boosterName = describeBoosterName(boosterId);

        logEvent(LogEvent.Level.INFO,
                "Lost endpoint " + nickname + "(" +
                        BoosterConfig.formatEndpointId(id) +
                        ") of type " + protocolName + " behind Booster " + boosterName,
                boosterId);

        Schedulers.runMedium(new Runnable() {
            @Override
            public void run() {
                for (BoosterEventListener listener : eventListeners) {
                    listener.notifyLostEndpoint(info);
                }
            }
        });
    }

    /**
     * Own id gives this node's name; otherwise the first peer with that booster id wins, and
     * "Unknown" is returned when none matches, for example for an endpoint whose owner has not
     * sent a hello yet.
     */
    private String describeBoosterName(int boosterId) {
        if (boosterId == this.boosterId) {
            return boosterName;
        }
        Set<PeerBooster> boosters = getBoosterPeers();
        for (PeerBooster pb : boosters) {
            if (pb.getBoosterId() == boosterId) {
                return pb.getName();
            }
        }
        return "Unknown";
    }

    /**
     * Timestamp and decoded text are computed on the calling thread so the trace reflects the
     * moment of receipt; only listener calls are deferred. The line reads "#callId sender
     * receivers decoded".
     */
    private void traceReceivedMessage(final String channel, final EndpointMessage message) {
        final long time = currentTime();
        ProtocolDecoder decoder = ProtocolDecoderManager.getInstance().getDecoder(message.getMessageProtocol());
        String decoded = decoder == null ? "Unknown protocol: " + message.getMessageProtocol() : decoder.decode(message);
        final String messageText = "#" + message.getCallId() +
                " " + message.getSenderAsText() +
                " " + message.getReceiversAsText() +
                " " + decoded;
        Schedulers.runMedium(new Runnable() {
            @Override
            public void run() {
                for (BoosterEventListener listener : eventListeners) {
                    listener.traceReceivedEndpointMessage(time, channel, messageText);
                }
            }
        });
    }

    /**
     * Every time value in this class comes from this clock, so timeouts, nonces and log timestamps
     * all share one time source.
     */
    private long currentTime() {
        return clock.currentMillis();
    }

    /**
     * Same as traceReceivedMessage but for the sent direction; deliverEndpointMessage calls it
     * after narrowing the receivers, so the traced receivers are those for one connection.
     */
    private void traceSentMessage(final String channel, final EndpointMessage message) {
        final long time = currentTime();
        ProtocolDecoder decoder = ProtocolDecoderManager.getInstance().getDecoder(message.getMessageProtocol());
        String decoded = decoder == null ? "Unknown protocol: " + message.getMessageProtocol() : decoder.decode(message);
        final String messageText = "#" + message.getCallId() +
                " " + message.getSenderAsText() +
                " " + message.getReceiversAsText() +
                " " + decoded;
        Schedulers.runMedium(new Runnable() {
            @Override
            public void run() {
                for (BoosterEventListener listener : eventListeners) {
                    listener.traceSentEndpointMessage(time, channel, messageText);
                }
            }
        });
    }

    @Override
    public RollingMax.RollingReport getInReport(int timeWindowSecs) {
        return externalConnections.readReport(timeWindowSecs);
    }

    @Override
    public RollingMax.RollingReport getOutReport(int timeWindowSecs) {
        return externalConnections.writeReport(timeWindowSecs);
    }

    /**
     * Latency figures of the external side over the given window; getBoosterStatus passes 60.
     */
    public RollingMax.RollingReport getCombinedReport(int timeWindowSecs) {
        return externalConnections.latencyReport(timeWindowSecs);
    }

    /**
     * Order matters: applyConfig sets the name, id and peers that the handshake entries and
     * listeners depend on; peer addresses are resolved before the external listener opens; the
     * node's own endpoint is registered only after both listeners are up. I/O failures while
     * opening listeners are rethrown as configuration errors carrying only the exception text.
     */
    @Override
    public void init()
            throws BoosterConfigurationException {
        applyConfig(config);
        // These entries can only be added after applyConfig, because boosterId and boosterName are
        // unknown before it; acceptPeer on the remote node reads BoosterId=, BoosterName=,
        // SecurityLevel= and BoosterType=Child from them.
        handshakeInfo.add("BoosterId=" + boosterId);
        handshakeInfo.add("BoosterName=" + boosterName);
        handshakeInfo.add("BridgedMode=" + bridgedMode);
        handshakeInfo.add("SecurityLevel=" + securityLevel);
        handshakeInfo.add("AuthRole=" + getAuthRole());
        if (childBooster) {
            handshakeInfo.add("BoosterType=Child");
        }
        // Pushed to the external manager only after all identity entries are added, so peers never
        // see a handshake without them.
        externalConnections.setCapabilities(handshakeInfo);

        String versionString = "Booster " + boosterName + " - Initializing. " +
                "Protocol version: " + "20";
        LOG.info(versionString);

        try {
            bindPeersToExternal();
            configureInternal();
            LOG.info("Booster " + boosterName + " - Opened internal " +
                    getLanConnectionPointAddress());
            configureExternal();
        } catch (IOException e) {
            throw new BoosterConfigurationException(e.toString());
        }

        LOG.info("Booster " + boosterName + " - Opened external " +
                getWanConnectionPointAddress());
        // Created after the listeners are open; resolveReceivers calls boosterEndpoint on every
        // routed message, so endpoint messages cannot be routed before this assignment.
        boosterEndpoint = new BoosterEndpoint(this);
        boosterEndpoint.register();
        LOG.info("Booster " + boosterName + " - Registered Booster endpoint " + boosterEndpoint);
        // When this system property is set, every external connection is dropped right after
        // initialisation.
        if (Boolean.getBoolean("se.zalvivex.booster.enableReaper")) {
            externalConnections.dropAllConnections();
        }
        logAndNotify(LogEvent.Level.INFO, "Booster " + boosterName + " initialized");

        Runnable announcer = new Runnable() {
            @Override
            public void run() {
                announceWithBonjour();
            }
        };
        // Announcing runs on its own thread so init() does not wait for the announcer.
        new Thread(announcer, "Booster announcer").start();
        // For example id 7 and name "north" give "remote.7.north.masterlist", a path relative to
        // the process working directory.
        masterListPath = "remote." + boosterId + "." + boosterName + ".masterlist";
        initialized = true;

        // Only non-child nodes restore a saved master list; the list is loaded into masterList and
        // applied at once, which may add and remove peers before start().
        if (!childBooster) {
            Set<PeerInfo> savedList = loadMasterListFile();
            if (savedList != null) {
                loadMasterList(savedList);
                applyMasterList();
            }
        }
    }

    /**
     * The settings replace the configuration and booster list read at construction (the version,
     * licence and time zone entries stay); what the constructor built from them stays.
     */
    @Override
    public void init(Properties settings)
            throws BoosterConfigurationException {
        // The new node settings take precedence and the previous configuration fills any key they
        // omit.
        config = BoosterFactory.nodeConfigOf(settings).withFallback(config);
        boosterConfig = BoosterFactory.boosterListOf(settings);
        // Cleared and refilled rather than replaced because the field is final.
        nodeProperties.clear();
        nodeProperties.putAll(nodePropertiesOf(config));
        init();
    }

    /**
     * The settings the node sends its peers, keyed without the "booster." prefix.
     */
    private static Properties nodePropertiesOf(Config config) {
        // Keeps only NODE_PROPERTY_KEYS and strips the booster prefix, so "booster.Ext.IP.port"
        // becomes "Ext.IP.port", the form peerConfigOf expects when it nests the properties under
        // "booster" again.
        return ConfigProperties.toProperties(ConfigProperties.pick(config, NODE_PROPERTY_KEYS).getConfig("booster"));
    }

    /**
     * Announces the internal (leaf side) listening port under the node name; the announced
     * properties are the node properties plus version keys and the internal address as
     * LOCATION_KEY.
     */
    private void announceWithBonjour() {
        LOG.info("Booster " + boosterName + " - Announcing with Bonjour");
        int port = internalConnections.getLocalAddress().getPort();
        Properties properties = new Properties();
        properties.putAll(nodeProperties);
        properties.setProperty("VERSION_KEY", BoosterConfig.VERSION);
        properties.setProperty("PROTOCOL_VERSION_KEY", "20");
        properties.setProperty("LOCATION_KEY", internalConnections.getLocalAddress().toString());
        bonjour.announce(port, boosterName, properties);
        LOG.info("Booster " + boosterName + " - Bonjour announced " + boosterName + " on port " + port);
    }

    /**
     * Starts both managers, runs one connect and update pass at once on the slow scheduler, then
     * schedules connect every 1 s after 1 s, booster updates every updatePeriod after 10 s, and
     * the peer and connection timeout checks every 20 s after 20 s.
     */
    @Override
    public void start() {
        internalConnections.start();
        externalConnections.start();

        Schedulers.runSlow(new Runnable() {
            @Override
            public void run() {
                connectPeers();
                sendBoosterUpdate();
            }
        });

        Timer timer = Schedulers.getMediumTimer();
        Timer timer2 = Schedulers.getSlowTimer();

        TimerTask connectTask = new TimerTask() {
            @Override
            public void run() {
                // Every periodic task catches Throwable because an exception escaping
                // TimerTask.run ends the Timer thread and cancels all other tasks on that timer.
                try {
                    connectPeers();
                } catch (Throwable e) {
                    LOG.log(Level.WARNING, logPrefix() + "Unexpected exception", e);
                    Log.warn("Booster Reconnect", e);
                }
            }
        };
        // Runs every second, but reconnectBackoff inside connectPeers decides whether a given peer
        // is actually retried on this tick.
        timer.schedule(connectTask, 1000, 1 * 1000);
        timerTasks.add(connectTask);

        TimerTask boosterUpdateTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    sendBoosterUpdate();
                } catch (Throwable e) {
                    LOG.log(Level.WARNING, logPrefix() + "Unexpected exception", e);
                    Log.warn("Booster Update", e);
                }
            }
        };
        // Uses the updatePeriod read from configuration at this moment, so changing the period
        // requires a restart.
        timer2.schedule(boosterUpdateTask, 10000, updatePeriod);
        timerTasks.add(boosterUpdateTask);

        TimerTask timeoutCheckTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    checkPeerTimeouts();
                } catch (Throwable e) {
                    LOG.log(Level.WARNING, logPrefix() + "Unexpected exception", e);
                    Log.warn("Booster Timeout", e);
                }
            }
        };
        timer2.schedule(timeoutCheckTask, 20000, 20000);
        timerTasks.add(timeoutCheckTask);

        TimerTask connectionCheckTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    checkConnectionTimeouts();
                } catch (Throwable e) {
                    LOG.log(Level.WARNING, logPrefix() + "Unexpected exception", e);
                    Log.warn("Booster Timeout", e);
                }
            }
        };
        timer2.schedule(connectionCheckTask, 20000, 20000);
        timerTasks.add(connectionCheckTask);

        logAndNotify(LogEvent.Level.INFO, "Booster " + boosterName + " started");
    }

    /**
     * Resolves each configured peer's address against the external manager; an unresolvable host
     * aborts init() with UnknownHostException wrapped as IOException handling does not apply here.
     */
    private void bindPeersToExternal()
            throws UnknownHostException {
        for (PeerState peer : peers.values()) {
            peer.resolveAddress(externalConnections);
        }
    }

    @Override
    public void addPeerAtRuntime(String name, String addr)
            throws UnknownHostException {
        PeerState peer = new PeerState(name,
                VNodeAddress.createVNodeAddress(addr),
                clock,
                false,
                true);
        peer.resolveAddress(externalConnections);
        peers.put(name, peer);
    }

    /**
     * Runs the three checks for every peer in turn; the limit is computed only for the fine-level
     * log line.
     */
    private void checkPeerTimeouts() {
        long limit = currentTime() - peerTimeout;
        for (PeerState peer : peers.values()) {
            LOG.fine(logPrefix() + "Checking " + peer.getStatus() + " " +
                    peer.getName() + " " + peer.getLastBoosterUpdate() + " < " + limit + " " +
                    peer.isBoosterUpdatePending());
            checkBoosterUpdateTimeout(peer);
            checkRemoteUpdateTimeout(peer);
            checkPeerDead(peer);
        }
    }

    /**
     * Flags a peer once when its last booster update is older than peerTimeout, for example last
     * update at 100000 and now 125000 gives 25000 > 20000; the pending flag stops the message from
     * repeating on every 20 s check while it stays set.
     */
    private void checkBoosterUpdateTimeout(PeerState peer) {
        if (!peer.isOnline()) return;
        if ((currentTime() - peer.getLastBoosterUpdate()) > peerTimeout &&
                !peer.isBoosterUpdatePending()) {
            logBoosterUpdateTimeout(peer);
            peer.setBoosterUpdatePending(true);
        }
    }

    private void logBoosterUpdateTimeout(PeerState peer) {
        // The last update time is formatted as hours, minutes and seconds of the day, and the
        // delta is whole seconds.
        String time = String.format("%1$tH:%1$tM:%1$tS", peer.getLastBoosterUpdate());
        long delta = (currentTime() - peer.getLastBoosterUpdate()) / 1000;
        String msg = String.format("Booster update not received from %s since %s (%d s)",
                peer.getName(), time, delta);
        logAndNotify(LogEvent.Level.INFO, msg);
        LOG.info(logPrefix() + msg);
    }

    /**
     * Checks how long ago the peer last reported receiving our update, allowing twice peerTimeout,
     * for example 40000 ms with the default; the pending flag is set before logging so one message
     * is written per silent period.
     */
    private void checkRemoteUpdateTimeout(PeerState peer) {
        if (!peer.isOnline()) return;
        if ((currentTime() - peer.getLastRemoteBoosterUpdate()) > (2 * peerTimeout) &&
                !peer.isRemoteUpdatePending()) {
            peer.setRemoteUpdatePending(true);
            logRemoteUpdateTimeout(peer);
        }
    }

    private void logRemoteUpdateTimeout(PeerState peer) {
        String time = String.format("%1$tH:%1$tM:%1$tS", peer.getLastRemoteBoosterUpdate());
        long delta = (currentTime() - peer.getLastRemoteBoosterUpdate()) / 1000;
        String msg = String.format("Booster update not received by %s since %s (%d s)",
                peer.getName(), time, delta);
        logAndNotify(LogEvent.Level.INFO, msg);
        LOG.info(logPrefix() + msg);
    }

    /**
     * Skips offline peers and does nothing when fatalTimeout is 0; otherwise a peer silent for
     * longer than fatalTimeout (default five minutes) is logged as dead and passed to removePeer
     * with the configured actions.
     */
    private void checkPeerDead(PeerState peer) {
        if (isFatalTimeoutDisabled()) return;
        if (!peer.isOnline()) return;
        if ((currentTime() - peer.getLastBoosterUpdate()) > fatalTimeout) {
            declarePeerDead(peer);
            String msg = "Declaring peer booster " + peer.getName() + " dead.";
            logAndNotify(LogEvent.Level.INFO, msg);
            LOG.info(logPrefix() + msg);
            removePeer(peer, removeActions);
        }
    }

    private boolean isFatalTimeoutDisabled() {
        return fatalTimeout == 0;
    }

    /**
     * Writes two event log entries and two log lines: when the last update arrived, then the dead
     * declaration.
     */
    private void declarePeerDead(PeerState peer) {
        String time = String.format("%1$tH:%1$tM:%1$tS", peer.getLastBoosterUpdate());
        long delta = (currentTime() - peer.getLastBoosterUpdate()) / 1000;
        String msg = String.format("Booster update not received from %s since %s (%d s)",
                peer.getName(), time, delta);
        logAndNotify(LogEvent.Level.INFO, msg);
        LOG.info(logPrefix() + msg);

        msg = "Peer booster " + peer.getName() + " is declared dead";
        logAndNotify(LogEvent.Level.INFO, msg);
        LOG.info(logPrefix() + msg);
    }

    /**
     * Only peer connections are checked. Example: with a 60000 ms keep-alive, a last receive at
     * 1000 and now at 62000 gives 61000 < 62000, so the connection is closed and reported lost,
     * which detaches its peer and endpoints.
     */
    private void checkConnectionTimeouts() {
        Collection<Connection> connections = externalConnections.getConnections();
        long now = currentTime();
        for (Connection connection : connections) {
            if (connection.getLastReceiveTime() + connectionKeepAlive < now) {
                connection.close();
                externalConnections.onConnectionLost(connection);
                long timeLimitSeconds = TimeUnit.MILLISECONDS.toSeconds(connectionKeepAlive);
                String msg = "No data received from " + connection.getRemoteAddress() +
                        " for " + timeLimitSeconds + " seconds. " +
                        "Shutting down connection.";
                logAndNotify(LogEvent.Level.INFO, msg);
            }
        }
    }

    /**
     * Gathers booster ids and last update times of adjacent peers into parallel arrays, index i of
     * one matching index i of the other, then sends an ExtendedInfoMsg to every connection with a
     * 5 s send timeout. The current time doubles as a nonce that the receiver echoes back in a
     * BoosterPongMsg and uses to correct its timestamps.
     */
    private void sendBoosterUpdate() {
        LOG.log(Level.FINE, logPrefix() + "Sending booster update");
        List<Integer> adjacentPeers = new ArrayList<Integer>();
        List<Long> updateTimes = new ArrayList<Long>();
        for (PeerState p : peers.values()) {
            if (p.isAdjacent()) {
                adjacentPeers.add(p.getBoosterId());
                updateTimes.add(p.getLastBoosterUpdate());
            }
        }
        int[] adjacent = new int[adjacentPeers.size()];
        long[] lastUpdates = new long[adjacentPeers.size()];
        for (int i = 0; i < adjacentPeers.size(); i++) {
            adjacent[i] = adjacentPeers.get(i);
            lastUpdates[i] = updateTimes.get(i);
        }

        long pingNonce = currentTime();
        ExtendedInfoMsg update = new ExtendedInfoMsg(boosterName, boosterId, adjacent, lastUpdates, nodeProperties, pingNonce);
        sendNodeMessage(update, 5000, TimeUnit.MILLISECONDS, null);
    }

    /**
     * A timeout of 0 means a plain blocking send; otherwise each send may wait up to the given
     * time. A failure on one connection is logged and the loop continues with the next.
     */
    private void sendToConnections(Collection<Connection> targets, NodeMsg message, long timeout, TimeUnit unit) {
        for (Connection connection : targets) {
            try {
                if (timeout == 0) {
                    connection.send(message);
                } else {
                    connection.sendWithTimeout(message, timeout, unit);
                }
            } catch (IOException e) {
                LOG.log(Level.WARNING, logPrefix() + "Failed to send message to " + connection);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves join only through the internal listener: a join arriving on the external side is
     * refused, as is any join while no licence is available. An accepted leaf receives the current
     * endpoint table in leaf form.
     */
    private void handleJoin(byte[] data,
                            ConnectionManager connections,
                            Connection connection) {
        LOG.log(Level.FINE, logPrefix() + "Join message from " + connection);
        if (connections == externalConnections) {
            LOG.log(Level.WARNING, logPrefix() + "Rejecting Leaf connecting to external port");
            connection.close();
            externalConnections.onConnectionLost(connection);
            return;
        }
        if (!licenseChecker.isAvailable()) {
            String connectionAddressString = connection.getPeerAddress().toString();
            String msg = "Rejecting Leaf " + connectionAddressString + " due to no valid license";
            LOG.log(Level.WARNING, logPrefix() + msg);
            logAndNotify(LogEvent.Level.WARNING, msg);
            connection.close();
            externalConnections.onConnectionLost(connection);
            return;
        }
        sendEndpointsTo(connection);
    }

    /**
     * Replies at once with a pong carrying the sender's nonce, so the sender can measure
     * round-trip time in its own clock. An unknown sender becomes a new peer with the id and child
     * flag from the update and triggers an early update of our own. The update is then relayed,
     * the peer's adjacency and remote timestamps are recorded, and its advertised properties are
     * stored.
     */
    private void handleBoosterUpdate(byte[] data,
                                     ConnectionManager connections,
                                     Connection connection) {
        ExtendedInfoMsg update = new ExtendedInfoMsg(data, connection);
        long pingNonce = update.getTimestamp();
        try {
            connection.send(new BoosterPongMsg(boosterId, boosterName, pingNonce));
        } catch (IOException e) {
            Log.warn("handleBoosterUpdate", e);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String peerName = update.getLabel();
        LOG.log(Level.FINE, logPrefix() + "Booster update from " + peerName);
        PeerState peer = peers.get(peerName);
        if (peer == null) {
            LOG.log(Level.INFO, logPrefix() + "Adding unknown booster " + peerName + " with id " + update.getCount());
            peer = new PeerState(peerName,
                    null,
                    clock,
                    false,
                    false);
            // The id travels in the message field read by getCount.
            peer.setBoosterId(update.getCount());
            peer.setChild(peerConfigOf(update.getProperties()).getBoolean("booster.isChild"));
            peers.put(peerName, peer);
            scheduleUpdateSoon();
        }
        String oldStatus = peer.getStatus();
        if (!oldStatus.equals("Online")) {
            LOG.log(Level.WARNING, logPrefix() + "Update from " + oldStatus + " booster " + peerName);
        }

        long now = currentTime();
        // The relayed copy carries this node's receipt time instead of the sender's nonce.
        update.setTimestamp(now);
        sendNodeMessage(update, connection);
        // This is the time checkBoosterUpdateTimeout and checkPeerDead compare against.
        peer.setLastBoosterUpdate(now);

        int[] answerChain = update.getIds();
        long[] timestamps = update.getWeights();
        for (int id : answerChain) {
            // Entry 0 and this node's own id are skipped; adjacency to us is handled by the
            // timestamp loop below.
            if (id == boosterId || id == 0) {
                continue;
            }
            PeerState peerState = findPeerByBoosterId(id);
            if (peerState != null) {
                peer.addPeer(new PeerInfo(peerState.getName(), peerState.getAddressString()));
            }
        }
        // The peer's entry for this node says when it last received our update, in the peer's
        // clock; subtracting it from the peer's nonce gives the age of that record. Example: nonce
        // 50000, entry 45000, now 80000 gives 80000 - 5000 = 75000 in our clock.
        for (int i = 0; i < answerChain.length; i++) {
            if (answerChain[i] == boosterId) {
                // Adjust the remote timestamp by the ping nonce round trip.
                long correctedTimestamp = now - (pingNonce - timestamps[i]);
                peer.setLastRemoteBoosterUpdate(correctedTimestamp);
            }
        }
        setPeerStatus(peer, null, "Online");
        Properties props = update.getProperties();
        peer.setProperties(props);
        // Missing keys fall back to the defaults in peerConfigOf, so a peer that sends no Ext.IP
        // entries is shown as "localhost:0".
        Config config = peerConfigOf(props);
        String extAddress = config.getString("booster.Ext.IP.addr");
        String extPort = config.getString("booster.Ext.IP.port");
        peer.setExtAddress(extAddress + ":" + extPort);
        String intAddress = config.getString("booster.Int.IP.addr");
        String intPort = config.getString("booster.Int.IP.port");
        peer.setIntAddress(intAddress + ":" + intPort);
        peer.setAllowedRanges(config.getString("booster.LeafIP.allow"));
        peer.setDeniedRanges(config.getString("booster.LeafIP.deny"));
        peer.setVersion(config.getString("booster.Booster.version"));
        peer.setLicenseInfo(config.getString("booster.Booster.licenseInfo"));
        peer.setTimezone(config.getString("booster.Booster.timezone"));
        peer.markHasValues();
    }

    /**
     * Nests the received properties under "booster" and backs every key read in
     * handleBoosterUpdate with a default; booster.isChild has no default here, so reading it
     * throws the library's missing-key exception when the sender did not include it.
     */
    private Config peerConfigOf(Properties properties) {
        return ConfigFactory.empty()
                .withValue("booster", ConfigFactory.parseProperties(properties).root())
                .withFallback(ConfigFactory.empty()
                        .withValue("booster.Ext.IP.addr", ConfigValueFactory.fromAnyRef("localhost"))
                        .withValue("booster.Ext.IP.port", ConfigValueFactory.fromAnyRef(0))
                        .withValue("booster.Int.IP.addr", ConfigValueFactory.fromAnyRef("localhost"))
                        .withValue("booster.Int.IP.port", ConfigValueFactory.fromAnyRef(0))
                        .withValue("booster.LeafIP.allow", ConfigValueFactory.fromAnyRef(""))
                        .withValue("booster.LeafIP.deny", ConfigValueFactory.fromAnyRef(""))
                        .withValue("booster.Booster.version", ConfigValueFactory.fromAnyRef(""))
                        .withValue("booster.Booster.licenseInfo", ConfigValueFactory.fromAnyRef(""))
                        .withValue("booster.Booster.timezone", ConfigValueFactory.fromAnyRef("")));
    }

    /**
     * One-shot update 500 ms from now, used when a new peer appears so it learns about this node
     * without waiting for the next period; shutdown() does not cancel it.
     */
    private void scheduleUpdateSoon() {
        TimerTask boosterUpdateTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    sendBoosterUpdate();
                } catch (Throwable e) {
                    LOG.log(Level.WARNING, logPrefix() + "Unexpected exception", e);
                    Log.warn("Booster Update", e);
                }
            }
        };
        Schedulers.getSlowTimer().schedule(boosterUpdateTask, 500);
    }

    /**
     * Linear scan of the peer map; when two peers share an id, whichever the map yields first is
     * returned, and null means no match.
     */
    private PeerState findPeerByBoosterId(int peerBoosterId) {
        for (PeerState state : peers.values()) {
            if (state.getBoosterId() == peerBoosterId) {
                return state;
            }
        }
        return null;
    }

    /**
     * Answers a ping with a PongMsg on the same connection; an I/O failure is only logged, an
     * interrupt propagates to the caller.
     */
    private void handlePing(byte[] data,
                            ConnectionManager connections,
                            Connection connection)
            throws InterruptedException {
        new PingMsg(data, connection);
        try {
            connection.send(new PongMsg());
        } catch (IOException e) {
            Log.warn("handlePing", e);
        }
    }

    /**
     * Records when the pong arrived and wakes one thread waiting in ping(); the message body is
     * not read.
     */
    private void handlePongNotify(byte[] data,
                                  ConnectionManager connections,
                                  Connection connection) {
        synchronized (pongMonitor) {
            lastPongTime = currentTime();
            pongMonitor.notify();
        }
    }

    /**
     * The timestamp in the pong is the nonce this node sent in its own booster update, so the
     * round trip is measured in one clock, for example sent at 10000 and received at 10042 gives
     * 42 ms.
     */
    private void handlePong(byte[] data,
                            ConnectionManager connections,
                            Connection connection) {
        BoosterPongMsg msg = new BoosterPongMsg(data, connection);

        long rtt = currentTime() - msg.getTimestamp();

        String name = msg.getMessage();
        PeerState peer = peers.get(name);
        if (peer != null) {
            peer.setPingTime(rtt);
        } else {
            Log.note(logPrefix() + "Pong from unknown booster: " + name);
            LOG.warning(logPrefix() + "Pong from unknown booster: " + name);
        }

    }

    /**
     * Handles a peer's hello on the receiving thread. Leaves may not send it; unknown peers are
     * accepted only at PROMISCUOUS level and are then created from the connection's address. The
     * peer is marked online, bound to the connection, and its endpoint and peer lists are merged
     * by processHelloPeers.
     */
    private void handleBoosterHello(byte[] data,
                                    ConnectionManager connections,
                                    Connection connection) {
        if (connections == internalConnections) {
            LOG.warning(logPrefix() + "Unexpected booster message from leaf node");
            return;
        }
        PeerListMsg msg = new PeerListMsg(data, connection);
        String peerName = msg.getName();
        int peerId = msg.getVersion();
        Config config = peerConfigOf(msg.getProperties());
        boolean isChild = config.getBoolean("booster.isChild");
        LOG.log(Level.INFO, logPrefix() + "Booster hello from " + peerName + (isChild ? " (child)" : ""));
        PeerState peer = peers.get(peerName);
        if (peer == null) {
            if (securityLevel != SecurityLevel.PROMISCUOUS) {
                LOG.log(Level.WARNING, logPrefix() + "Unknown booster " + peerName);
                LOG.log(Level.WARNING, logPrefix() + "_peerBoosters = " + peers);
                return;
            }
            peer = new PeerState(peerName,
                    connection.getPeerAddress(),
                    clock,
                    false,
                    true);
            try {
                peer.resolveAddress(externalConnections);
            } catch (UnknownHostException e) {
                LOG.log(Level.WARNING, logPrefix() + "Cannot resolve address for unknown booster " + peerName);
                return;
            }
            peers.put(peerName, peer);
        }
        PeerState p = peer;
        boolean directPeer = p.isDirect();
        // A hello from a peer that is not direct but did not set isChild is reported, because
        // non-direct peers are expected to be children.
        if (!directPeer && !isChild) {
            logAndNotify(LogEvent.Level.WARNING, logPrefix() + "Child '" + peerName + "' didn't pass isChild flag");
        }
        String version = config.getString("booster.Booster.version");
        if (version == null) {
            LOG.log(Level.INFO, logPrefix() + "Peer " + peerName + " has unknown version");
        } else if (!version.equals(BoosterConfig.VERSION)) {
            LOG.log(Level.INFO, logPrefix() + "Peer " + peerName + " has different version (local: " + BoosterConfig.VERSION + ", remote: " + version);
        }
        p.setBoosterId(peerId);
        p.setChild(isChild);
        // The child flag is stored on the connection too, because sendNodeMessage and sendHelloTo
        // decide fan-out per connection.
        connection.setChild(isChild);
        attachConnection(connection, isChild, p);
        p.setLastBoosterUpdate(currentTime());
        setPeerStatus(p, null, "Online");
        p.incrementConnectCount();
        // The sink and peer listener are installed only when the peer had no connection before;
        // the tracker is fed the hello itself so sequence checking starts from this message.
        Connection oldConnection = p.swapConnection(connection);
        p.setPreconfigured(true);
        if (oldConnection == null) {
            ConnectionObserver observer = new PeerSequenceTracker(p);
            observer.onMessage(msg);
            connection.setMessageSink(observer);
            connection.addListener(p.getListener());
        }
        // Must come after attachConnection, since it sends node messages over the connection
        // snapshot that now includes this connection.
        processHelloPeers(connection, msg, peerName, p);

        submitTask(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void attachConnection(Connection connection, boolean isChild, PeerState peer) {
        // Both lists are replaced by new copies so concurrent readers keep iterating their old
        // snapshot.
        connections = appendUnique(connections, connection);
        connectedPeers = appendUnique(connectedPeers, peer);
    }

    /**
     * Copy-on-write append that skips an element already present by equals, for example [a, b]
     * plus b returns a new [a, b].
     */
    private <T> ArrayList<T> appendUnique(List<T> original, T modification) {
        ArrayList<T> copy = new ArrayList<T>(original);
        if (!copy.contains(modification)) {
            copy.add(modification);
        }
        return copy;
    }

    /**
     * Copy-on-write removal of the first element equal to the given one; the original list is left
     * untouched.
     */
    private <T> ArrayList<T> withoutElement(List<T> original, T removed) {
        ArrayList<T> copy = new ArrayList<T>(original);
        copy.remove(removed);
        return copy;
    }

    private void removeConnection(Connection connection) {
        connections = withoutElement(connections, connection);
    }

    /**
     * Records the peer's peers, merges its endpoints, sends our hello back if not yet sent, then
     * pushes the results: conflicting ids are purged at the peer's neighbours and leaves before
     * the replacement list is sent, so receivers drop a stale entry before its replacement with
     * the same id arrives. Orphans of this node found in the peer's table are purged last, to all
     * peers.
     */
    private void processHelloPeers(Connection connection,
                                   PeerListMsg msg,
                                   String peerName,
                                   PeerState p) {
        for (PeerInfo peerInfo : msg.getPeers()) {
            p.addPeer(peerInfo);
            // Only the PROMISCUOUS and ACQUAINTED levels learn new peers from another booster's
            // list.
            if (securityLevel == SecurityLevel.PROMISCUOUS ||
                    securityLevel == SecurityLevel.ACQUAINTED) {
                addUnknownPeer(peerName, peerInfo);
            }
        }
        Set<EndpointInfoImpl> endpoints = msg.getNodes();
        List<EndpointInfoImpl> filteredEndpoints = new ArrayList<EndpointInfoImpl>();
        List<Integer> endpointsToPurge = new ArrayList<Integer>();
        Set<EndpointInfoImpl> endpointsToForget = new HashSet<EndpointInfoImpl>();
        reconcileEndpoints(connection,
                endpoints,
                p,
                endpointsToPurge,
                filteredEndpoints,
                endpointsToForget);

        // getAndSetHelloSent marks the connection atomically, so a hello is sent at most once per
        // connection even when connectPeers races with this path.
        if (!connection.getAndSetHelloSent(true)) {
            sendHelloTo(connection, p);
        } else {
            LOG.fine(logPrefix() + "Deferred. Hello already sent");
        }

        // With a non-child source, sendNodeMessage relays only to child connections.
        IntArrayMsg purge = new IntArrayMsg(toIdArray(endpointsToForget));
        sendNodeMessage(purge, connection);
        broadcastToInternal(purge);

        sendNodeMessage(new NodeListMsg(filteredEndpoints), connection);
        // Leaves get the same new endpoints, with addresses masked when in bridged mode.
        Collection<EndpointInfoImpl> maskedEndpoints = maskForLeaves(filteredEndpoints);
        broadcastToInternal(new NodeListMsg(maskedEndpoints));

        int[] array = new int[endpointsToPurge.size()];
        int i = 0;
        for (int endpointId : endpointsToPurge) {
            array[i++] = endpointId;
        }
        sendEndpointPurge(array);
    }

    /**
     * Extracts ids in the collection's iteration order; an empty collection gives an empty array.
     */
    private int[] toIdArray(Collection<EndpointInfoImpl> endpointsToForget) {
        int[] array = new int[endpointsToForget.size()];
        int i = 0;
        for (EndpointInfoImpl endpointId : endpointsToForget) {
            array[i++] = endpointId.getId();
        }
        return array;
    }

    /**
     * Runs a command line and returns everything it printed; interactive features are disabled, so
     * confirmations always answer no with a hint to pass -y, prompts are dropped and readLine
     * gives null.
     */
    public String runRemoteCommand(String line) {
        final StringWriter sw = new StringWriter();
        final PrintWriter out = new PrintWriter(sw);
        commandExecutor.execute(line, new CommandContext() {
            @Override
            public boolean confirm(String s) {
                println("Interactive confirm not supported on remote invocation. " +
                        "Rerun command with '-y' switch.");
                return false;
            }

            @Override
            public void prompt(String s) {
                // Ignore prompts in remote invocation
            }

            @Override
            public PrintWriter getOutputStream() {
                return out;
            }

            @Override
            public void println() {
                out.println();
            }

            @Override
            public void println(String s) {
                out.println(s);
            }

            @Override
            public void print(String s) {
                out.print(s);
            }

            @Override
            public void printf(String s, Object... args) {
                out.printf(s, args);
            }

            @Override
            public String readLine() {
                // We can't read input on a remote invocation
                return null;
            }

            @Override
            public String toString() {
                return "Context<RemoteCommand>";
            }
        });
        return sw.toString();
    }

    /**
     * Merge outcomes recorded by reconcileEndpoints for the trace dump; each name pairs the
     * situation with the action taken, Unprocessed marks an entry before classification.
     */
    enum EndpointType {
        Orphan_Unreg,
        DuplicateMine_noop,
        RemoteStale_Ignore,
        New_AddAndForward,
        DuplicateRemote_noop,
        Stale_UnregAndForward,
        New3rd_AddAndForward,
        Detour_Ignore,
        NullRoute_Ignore,
        Shortcut_Reroute,
        Conflict_UseMine,
        Conflict_UseRemote,
        Unprocessed, InvalidHopCount_Ignore;
    }

    /**
     * Merges a peer's endpoint table into both registries, deciding per entry by who owns it
     * (booster part of the id): this node, the sending peer, or a third booster. Orphans of ours
     * go to purgeList, entries to forward go to filtered in leaf form, and entries whose stale
     * version was replaced go to conflicts. The same purgeList object is returned.
     */
    private List<Integer> reconcileEndpoints(Connection connection,
                                             Set<EndpointInfoImpl> endpoints,
                                             PeerState peerBooster,
                                             List<Integer> purgeList,
                                             Collection<EndpointInfoImpl> filtered,
                                             Set<EndpointInfoImpl> conflicts) {
        int peerBoosterId = peerBooster.getBoosterId();
        Map<EndpointInfo, EndpointType> traceLog = new HashMap<EndpointInfo, EndpointType>();

        // The whole merge holds endpointLock so other threads never see one registry updated and
        // the other not.
        synchronized (endpointLock) {
            for (EndpointInfoImpl newCandidate : endpoints) {
                traceLog.put(newCandidate, EndpointType.Unprocessed);
                int id = newCandidate.getId();
                int boosterId = BoosterConfig.getBoosterPart(id);
                EndpointInfoImpl previous = externalEndpoints.get(id);

                boolean isLocal = boosterId == this.boosterId;
                boolean isPeerOwned = boosterId == peerBoosterId;
                boolean notRegistered = previous == null;
                // Two entries with the same id are the same endpoint only if their guids match; a
                // different guid marks a stale or conflicting registration.
                boolean duplicate = !notRegistered &&
                        newCandidate.getGuid().equals(previous.getGuid());
                boolean nullRoute = newCandidate.getAddress().equals(VNodeAddress.NO_ADDRESS);

                // For our own ids our table is authoritative, so nothing from the peer is stored.
                if (isLocal) {
                    //I am OWNER
                    if (notRegistered) {
                        // Unknown to me although I own it: schedule a purge.
                        runRemoteCommandLog("Found orphan endpoint  %s\n", newCandidate);
                        purgeList.add(id);
                        traceLog.put(newCandidate, EndpointType.Orphan_Unreg);
                    } else if (duplicate) {
                        runRemoteCommandLog("Found duplicate endpoint(mine)  %s\n", newCandidate);
                        traceLog.put(newCandidate, EndpointType.DuplicateMine_noop);
                    } else {
                        //it's different than mine - ignore
                        runRemoteCommandLog("Found remoteStale endpoint  %s\n", newCandidate);
                        traceLog.put(newCandidate, EndpointType.RemoteStale_Ignore);
                    }
                } else if (isPeerOwned) {
                    // The peer owns these endpoints directly, so they are always one hop away.
                    int hopCount = 1;
                    if (notRegistered) {
                        traceLog.put(newCandidate, EndpointType.New_AddAndForward);
                        // The local copy is what leaves see (our LAN side address), the remote
                        // copy is what peers and routing use (the peer connection's address); both
                        // registries always get a matching pair.
                        EndpointInfoImpl local = EndpointInfoImpl.withAddressAndHopCount(
                                newCandidate,
                                localAddress(),
                                hopCount);
                        EndpointInfoImpl remote = EndpointInfoImpl.withAddressAndHopCount(
                                newCandidate,
                                connection.getRemoteAddress(),
                                hopCount);
                        externalEndpoints.put(id, remote, true);
                        internalEndpoints.put(id, local, true);
                        filtered.add(local);
                        runRemoteCommandLog("Adding new endpoint   %s\n", remote);
                        notifyNewEndpoint(newCandidate);
                    } else if (duplicate) {
                        runRemoteCommandLog("Found duplicate endpoint(remote) %s\n", newCandidate);
                        traceLog.put(newCandidate, EndpointType.DuplicateRemote_noop);
                        // update hop count and address
                        previous.setAddress(connection.getRemoteAddress());
                        previous.setHopCount(hopCount);
                        // Assumes the internal registry holds the same id whenever the external
                        // one does, which the paired puts above maintain.
                        internalEndpoints.get(id).setHopCount(hopCount);
                    } else {
                        // stale endpoint - remove & replace
                        traceLog.put(newCandidate, EndpointType.Stale_UnregAndForward);
                        // The stale id is collected for the purge sent before the replacement list
                        // in processHelloPeers.
                        conflicts.add(newCandidate);
                        externalEndpoints.remove(id);
                        internalEndpoints.remove(id);
                        EndpointInfoImpl local = EndpointInfoImpl.withAddressAndHopCount(
                                newCandidate,
                                localAddress(),
                                hopCount);
                        EndpointInfoImpl remote = EndpointInfoImpl.withAddressAndHopCount(
                                newCandidate,
                                connection.getRemoteAddress(),
                                hopCount);
                        externalEndpoints.put(id, remote, true);
                        internalEndpoints.put(id, local, true);
                        filtered.add(local);
                        runRemoteCommandLog("Replacing stale endpoint %s\n                    " +
                                "with %s\n", newCandidate, remote);
                        notifyNewEndpoint(newCandidate);
                    }
                } else {
                    //3rd party
                    int newHopCount = newCandidate.getHopCount();
                    // The peer's hop count plus one, for example 2 at the peer becomes 3 here.
                    int incomingHopCount = newHopCount + 1;
                    // A third booster's endpoint with hop count 0 would mean the sending peer owns
                    // it, which the owner check already ruled out, so the entry is dropped.
                    if (newHopCount == 0) {
                        traceLog.put(newCandidate, EndpointType.InvalidHopCount_Ignore);
                        runRemoteCommandLog("Ignoring endpoint %s, " +
                                "with hopCount=0, but not owned by %s\n",
                                newCandidate,
                                peerBoosterId);
                        continue;
                    } else if (notRegistered) {
                        if (nullRoute) {
                            //this endpoint has no address yet - skip it
                            traceLog.put(newCandidate, EndpointType.NullRoute_Ignore);
                            runRemoteCommandLog("Ignoring %s with null route", newCandidate);
                            continue;
                        }
                        traceLog.put(newCandidate, EndpointType.New3rd_AddAndForward);
                        EndpointInfoImpl local = EndpointInfoImpl.withAddressAndHopCount(
                                newCandidate,
                                localAddress(),
                                incomingHopCount);
                        EndpointInfoImpl remote = EndpointInfoImpl.withAddressAndHopCount(
                                newCandidate,
                                connection.getRemoteAddress(),
                                incomingHopCount);
                        externalEndpoints.put(id, remote, true);
                        internalEndpoints.put(id, local, true);
                        filtered.add(local);
                        runRemoteCommandLog("Adding new endpoint(3rd party)   %s\n", remote);
                        notifyNewEndpoint(newCandidate);
                    } else {
                        // Without an address the known entry always loses, whatever its hop count.
                        boolean hasAddress = previous.getAddress() != VNodeAddress.NO_ADDRESS;
                        // True when the known route is shorter than the incoming one.
                        boolean shouldForward = hasAddress ? previous.getHopCount() < incomingHopCount : false;
                        if (duplicate) {
                            // Example: known hop 2, incoming 3 keeps the known route; known 3,
                            // incoming 3 reroutes, so equal counts switch to the newer route.
                            if (shouldForward) {
                                // Known route is shorter; keep it.
                                traceLog.put(newCandidate, EndpointType.Detour_Ignore);
                                runRemoteCommandLog("Ignoring %s with higher hopcount\n" +
                                        "     for %s\n",
                                        newCandidate,
                                        previous);
                            } else {
                                //shortcut, reroute
                                traceLog.put(newCandidate, EndpointType.Shortcut_Reroute);
                                // A reroute updates both registries but is not added to filtered,
                                // so it is not forwarded to other boosters or leaves.
                                String ep = previous.toString();
                                EndpointInfoImpl local = EndpointInfoImpl.withAddressAndHopCount(
                                        newCandidate,
                                        localAddress(),
                                        incomingHopCount);
                                EndpointInfoImpl remote = EndpointInfoImpl.withAddressAndHopCount(
                                        newCandidate,
                                        connection.getRemoteAddress(),
                                        incomingHopCount);
                                externalEndpoints.put(id, remote, true);
                                internalEndpoints.put(id, local, true);
                                runRemoteCommandLog("Rerouting %s\n" +
                                        "       to %s with lower hopcount\n", ep, remote);
                            }
                            continue;
                        } else {
                            //guid check
                            if (shouldForward) {
                                //I am the source of truth!
                                traceLog.put(newCandidate, EndpointType.Conflict_UseMine);
                                runRemoteCommandLog("I'm closer to           %s\n" +
                                        " than non-matching guid %s\n",
                                        previous,
                                        newCandidate);
                                continue;
                            } else {
                                //remote is closer to truth
                                traceLog.put(newCandidate, EndpointType.Conflict_UseRemote);
                                // Different guid and the remote route is at least as short: the
                                // remote entry replaces ours in both registries, but it is neither
                                // forwarded nor listed in conflicts.
                                String ep = previous.toString();
                                externalEndpoints.remove(id);
                                internalEndpoints.remove(id);

                                EndpointInfoImpl local = EndpointInfoImpl.withAddressAndHopCount(
                                        newCandidate,
                                        localAddress(),
                                        incomingHopCount);
                                EndpointInfoImpl remote = EndpointInfoImpl.withAddressAndHopCount(
                                        newCandidate,
                                        connection.getRemoteAddress(),
                                        incomingHopCount);
                                externalEndpoints.put(id, remote, true);
                                internalEndpoints.put(id, local, true);
                                runRemoteCommandLog("Replacing %s\n" +
                                        "     with non-matching but closer-to-truth %s\n", ep, remote);
                                continue;
                            }
                        }
                    }
                }
            }
        }
        // Locking System.err keeps the dump from interleaving with output of other threads using
        // the same stream.
        if (traceMerge) {
            synchronized (System.err) {
                runRemoteCommandLog("Endpoints from booster %s(%d)\n", peerBooster.getName(), peerBoosterId);
                for (Map.Entry<EndpointInfo, EndpointType> entry : traceLog.entrySet()) {
                    runRemoteCommandLog("%20s: %s\n", entry.getValue(), entry.getKey());
                }
                runRemoteCommandLog("---");
            }
        }
        return purgeList;
    }

    /**
     * All merge tracing goes through here and prints to standard error only when the traceMerge
     * system property is true.
     */
    private void runRemoteCommandLog(String format, Object... args) {
        if (traceMerge) System.err.printf(format, args);
    }

    /**
     * Adds a booster named in another peer's list unless it is this node or already known; an
     * address that does not resolve is logged and the entry skipped.
     */
    private void addUnknownPeer(String peerName, PeerInfo peerInfo) {
        // Check if we already know this booster.
        boolean isMe = peerInfo._name.equals(boosterName);
        if (!isMe && !peers.containsKey(peerInfo._name)) {
            try {
                PeerState newPeer = new PeerState(peerInfo._name,
                        VNodeAddress.createVNodeAddress(peerInfo._address),
                        clock,
                        false,
                        false);
                newPeer.resolveAddress(externalConnections);
                peers.put(peerInfo._name, newPeer);
                String msg = "Unknown booster " + peerInfo._name + " added to list.";
                logAndNotify(LogEvent.Level.INFO, msg);
            } catch (UnknownHostException e) {
                LOG.warning(logPrefix() + "Unknown booster host received from " + peerName);
            }
        }
    }

    @Override
    public void sendHelloToPeers() {
        for (PeerState peer : peers.values()) {
            Connection connection = peer.getConnection();
            if (connection != null) {
                sendHelloTo(connection, peer);
            }
        }
    }

    @Override
    public void loadMasterList(Set<PeerInfo> masterList) {
        this.masterList = new HashSet<PeerInfo>(masterList);
    }

    /**
     * Validation runs before the empty check, and peers are sent the list before it is applied
     * locally, because applying may disconnect peers that are not on it.
     */
    @Override
    public void activateMasterList()
            throws BoosterConfigurationException {
        validateMasterList();

        if (masterList.size() == 0) {
            throw new BoosterConfigurationException("Master list is empty. Aborting.");
        }
        sendMasterListToPeers();
        applyMasterList();
    }

    @Override
    public Set<PeerInfo> getMasterlist() {
        return masterList;
    }

    /**
     * Every entry other than this node's own must parse as an address; the first bad one aborts
     * with a configuration error naming it.
     */
    private void validateMasterList()
            throws BoosterConfigurationException {
        for (PeerInfo peer : masterList) {
            if (peer._name.equals(boosterName)) {
                continue;
            }
            try {
                VNodeAddress.createVNodeAddress(peer._address);
            } catch (UnknownHostException e) {
                String message = logPrefix() + "Invalid booster address " +
                        peer._address + " for " + peer._name;
                throw new BoosterConfigurationException(message);
            }
        }

    }

    /**
     * A list without this node's name removes every peer and adds none. Otherwise missing peers
     * are added and direct peers not on the list are removed. Example: list {me, A, B} and peers
     * {A, C direct, D indirect} adds B, removes C and keeps D.
     */
    private void applyMasterList() {
        boolean masterListContainsMe = false;
        Set<String> listOfPeers = new HashSet<String>();
        Set<PeerInfo> peersToBeAdded = new HashSet<PeerInfo>();
        for (PeerInfo peerInfo : masterList) {
            if (peerInfo._name.equals(boosterName)) {
                masterListContainsMe = true;
                continue;
            }
            listOfPeers.add(peerInfo._name);

            if (!peers.containsKey(peerInfo._name)) {
                peersToBeAdded.add(peerInfo);
            }
        }

        Set<PeerState> peersToBeRemoved = new HashSet<PeerState>();
        if (!masterListContainsMe) {
            peersToBeAdded.clear();
            peersToBeRemoved.addAll(peers.values());
        } else {
            for (Map.Entry<String, PeerState> peerState : peers.entrySet()) {
                if (!listOfPeers.contains(peerState.getKey()) && peerState.getValue().isDirect()) {
                    peersToBeRemoved.add(peerState.getValue());
                }
            }
        }

        int added = 0;
        int removed = 0;

        for (PeerInfo peerInfo : peersToBeAdded) {
            try {
                LOG.info(logPrefix() + "Adding new peer from master list: "
                        + peerInfo._name + " @ " + peerInfo._address);
                addPeerAtRuntime(peerInfo._name, peerInfo._address);
                added++;
            } catch (UnknownHostException e) {
                LOG.warning(logPrefix() + "Invalid booster address " +
                        peerInfo._address + " for " + peerInfo._name);
            }
        }

        for (PeerState peer : peersToBeRemoved) {
            LOG.info(logPrefix() + "Removing obsolete peer (master list): " + peer.getName());
            removePeer(peer, RemoveActions.ALL);
            removed++;
        }
        notifyMessageListeners("New master list accepted. Added " + added + " peers, removed " + removed + ".");
    }

    /**
     * Steps removePeer may take; ALL is used for administrative removals, the configured subset
     * for dead peers.
     */
    enum RemoveActions {
        Unregister, Disconnect, Remove;
        static final EnumSet<RemoveActions> ALL = EnumSet.of(RemoveActions.Unregister,
                RemoveActions.Disconnect,
                RemoveActions.Remove);

        /**
         * Splits on commas with surrounding whitespace and matches names exactly, so "Disconnect,
         * Remove, foo" gives {Disconnect, Remove}; an empty string gives an empty set because the
         * single empty token is not a valid name.
         */
        static EnumSet<RemoveActions> parseRemoveActions(String string) {
            EnumSet<RemoveActions> actions = EnumSet.noneOf(RemoveActions.class);
            for (String action : string.split("\\s*,\\s*")) {
                try {
                    actions.add(RemoveActions.valueOf(action));
                } catch (IllegalArgumentException e) {
                    // Unknown action names are ignored.
                }
            }
            return actions;
        }
    }

    /**
     * Remove drops the peer from the map, Disconnect drops its connection from both snapshots and
     * the manager, and Unregister makes the endpoint purge also be sent to other boosters. The
     * peer's endpoints are always removed locally and the peer always ends Offline with listeners
     * notified.
     */
    private void removePeer(PeerState peer,
                            EnumSet<RemoveActions> actions) {
        if (actions.contains(RemoveActions.Remove)) {
            LOG.info(logPrefix() + "Removing peer " + peer.getName());
            peers.remove(peer.getName());
        }
        if (actions.contains(RemoveActions.Disconnect)) {
            Connection connection = peer.getConnection();
            if (connection != null) {
                LOG.info(logPrefix() + "Shutting down and removing connection to peer " + peer.getName());
                connections = withoutElement(connections, connection);
                connectedPeers = withoutElement(connectedPeers, peer);
                externalConnections.removeConnection(connection);
            }
        }
        LOG.info(logPrefix() + "Removing endpoints matching peer " + peer.getName());
        purgeBoosterEndpoints(peer.getBoosterId(), false, actions.contains(RemoveActions.Unregister));
        peer.updateStatus(null, "Offline");
        notifyPeerStatusChanged(peer);
    }

    public void sendMasterListToPeers() {
        for (PeerState peer : peers.values()) {
            Connection connection = peer.getConnection();
            if (connection == null) {
                continue;
            }
            // A peer without the master list capability is only logged; the list is sent to it
            // anyway.
            if (!connection.getCapabilities().contains("CAP_MASTER_LIST")) {
                LOG.info(logPrefix() + "Peer " + peer.getName() + " doesn't support Master List");
            }
            sendMasterListTo(connection, peer);
        }
    }

    /**
     * Sends a copy of the master list, adding this node under its advertised address, or the
     * external listener's host and port when none is advertised, if the list does not already name
     * it.
     */
    private void sendMasterListTo(Connection connection, PeerBooster booster) {
        Set<PeerInfo> masterListMessage = new HashSet<PeerInfo>(masterList);
        boolean masterListContainsMe = false;

        for (PeerInfo peerInfo : masterListMessage) {
            if (peerInfo._name.equals(boosterName)) {
                masterListContainsMe = true;
                break;
            }
        }
        if (!masterListContainsMe) {
            String addr = advertisedAddress;
            // Falls back when the advertised address is null or empty.
            if (advertisedAddress == null || advertisedAddress.isEmpty()) {
                addr = externalConnections.getLocalAddress().getHost() + ":" + externalConnections.getLocalAddress().getPort();
            }
            masterListMessage.add(new PeerInfo(boosterName, addr));
        }

        LOG.info(logPrefix() + "Sending master list to " + booster.getName());
        PeerSetMsg masterListMsg = new PeerSetMsg(boosterName, boosterId, masterListMessage);
        try {
            connection.send(masterListMsg);
            connection.flush();
        } catch (IOException e) {
            LOG.log(Level.WARNING, logPrefix() + "Failed to send booster data to " + booster.getName());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only peers may send a master list; the received set replaces the current one, is saved to
     * disk and applied immediately, which may add or remove peers.
     */
    private void handleMasterList(byte[] data, ConnectionManager connections, Connection connection) {
        if (connections == internalConnections) {
            LOG.warning(logPrefix() + "Unexpected master list from leaf node");
            return;
        }
        LOG.info(logPrefix() + "Handling new master list");
        PeerSetMsg msg = new PeerSetMsg(data, connection);
        masterList = msg.getPeers();
        saveMasterList();
        applyMasterList();
    }

    /**
     * Overwrites the master list file with "name,address" lines, skipping entries with a missing
     * or empty name or address, and appends this node if the list does not name it. Setting the
     * system property Booster.dontSaveMasterList to true turns saving off.
     */
    private void saveMasterList() {
        if (Boolean.getBoolean("Booster.dontSaveMasterList")) {
            return;
        }
        if (masterListPath == null) {
            LOG.warning(logPrefix() + "Corrupt state on remote master list file properties. Will not save.");
            return;
        }

        FileWriter out = null;
        try {
            String lineSeparator = System.getProperty("line.separator", "\n");
            File masterListFile = new File(masterListPath);

            if (!masterListFile.exists()) {
                masterListFile.createNewFile();
            }
            out = new FileWriter(masterListFile);
            boolean masterListContainSelf = false;
            for (Iterator<PeerInfo> peerIterator = masterList.iterator(); peerIterator
                    .hasNext();) {
                PeerInfo other = peerIterator.next();
                if (other._name != null &&
                        other._address != null &&
                        !other._name.isEmpty() &&
                        !other._address.isEmpty()) {
                    out.write(other._name + "," + other._address + lineSeparator);
                }
                if (boosterName.equals(other._name)) {
                    masterListContainSelf = true;
                }
            }
            if (!masterListContainSelf) {
                String address = advertisedAddress;
                if (advertisedAddress == null || advertisedAddress.isEmpty()) {
                    address = externalConnections.getLocalAddress().getHost() + ":" + externalConnections.getLocalAddress().getPort();
                }
                out.write(boosterName + "," + address + lineSeparator);
            }
            LOG.info(logPrefix() + "Saved remote master list to '" + masterListPath + "'");
        } catch (IOException e) {
            LOG.warning(logPrefix() + "Failed to save remote master list");
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Reads "name,address" lines, trimming both parts, and adds this node if absent. Any line
     * without a comma, including a blank one, makes the whole file count as corrupt and null is
     * returned; a missing or unreadable file also gives null.
     */
    private Set<PeerInfo> loadMasterListFile() {
        if (masterListPath == null) {
            LOG.warning(logPrefix() + "Corrupt state on remote master list file properties. Will not save.");
            return null;
        }

        System.getProperty("line.separator", "\n");

        File masterListFile = new File(masterListPath);
        if (!(masterListFile.exists() && masterListFile.isFile())) {
            LOG.finest(logPrefix() + "No remote master lists file named '" + masterListPath + "' found");
            return null;
        }
        if (!masterListFile.canRead()) {
            LOG.warning(logPrefix() + "Remote master lists file named '" + masterListPath + "' found, but cannot be read");
            return null;
        }
        BufferedReader br = null;
        FileReader fr = null;
        try {
            fr = new FileReader(masterListFile);
            br = new BufferedReader(fr);
            String line;
            Set<PeerInfo> peers = new HashSet<PeerInfo>();
            boolean masterListContainSelf = false;
            while ((line = br.readLine()) != null) {
                String[] peerSpec = line.split(",");
                String name = peerSpec[0].trim();
                String address = peerSpec[1].trim();
                if (name.equals(boosterName)) {
                    masterListContainSelf = true;
                }
                peers.add(new PeerInfo(name, address));
            }
            if (!masterListContainSelf) {
                String addr = advertisedAddress;
                if (advertisedAddress == null || advertisedAddress.isEmpty()) {
                    addr = externalConnections.getLocalAddress().getHost() + ":" + externalConnections.getLocalAddress().getPort();
                }
                peers.add(new PeerInfo(boosterName, addr));
            }
            LOG.info(logPrefix() + "Read remote master list from '" + masterListPath + "'");
            return peers;
        } catch (IOException e) {
            LOG.warning(logPrefix() + "Failed to read remote master list from '" + masterListPath + "'");
        } catch (ArrayIndexOutOfBoundsException e) {
            LOG.warning(logPrefix() + "Corrupt master list in file '" + masterListPath + "'");
        } finally {
            IoUtils.closeQuietly(br);
            IoUtils.closeQuietly(fr);
        }
        return null;
    }

    /**
     * Builds a hello with this node's name, id, endpoints, direct peers and node properties. All
     * endpoints go out unless sendOnlyOwnEndpoints is on and the connection is not a child; then
     * only endpoints owned by this node or by a connected child booster are included. Send
     * failures are logged, not thrown.
     */
    private void sendHelloTo(Connection connection, PeerBooster booster) {
        Collection<EndpointInfoImpl> output;
        synchronized (endpointLock) {
            output = externalEndpoints.getAll();
        }

        // Owner lookup covers connected peers only, so endpoints of a booster with no attached
        // connection count as unknown owners and are skipped in the restricted mode.
        Map<Integer, PeerBooster> peerMap = new HashMap<Integer, PeerBooster>();
        for (PeerBooster b : connectedPeers) {
            peerMap.put(b.getBoosterId(), b);
        }
        boolean sendAll = true;
        if (sendOnlyOwnEndpoints) {
            if (connection.isChild()) {
                sendAll = true;
                if (traceMerge) runRemoteCommandLog("              "
                        + boosterName + " has child connection to " + booster.getName() + " (child = " + booster.isChild() + ")\n");
            } else {
                sendAll = false;
                if (traceMerge) runRemoteCommandLog("              "
                        + boosterName + " has non-child connection to " + booster.getName() + " (child = " + booster.isChild() + ")\n");
            }
        }
        Set<EndpointInfoImpl> copies = new HashSet<EndpointInfoImpl>();
        // Each endpoint is copied so later changes to registry entries do not alter the message
        // being built.
        for (EndpointInfoImpl endpoint : output) {
            if (sendAll) {
                copies.add(EndpointInfoImpl.copy(endpoint));
                if (traceMerge) runRemoteCommandLog("              "
                        + boosterName + " sending " + endpoint + " to " + booster.getName() +
                        " since " + booster.getName() + " is child\n");
            } else {
                int ownerId = BoosterConfig.getBoosterPart(endpoint.getId());
                PeerBooster owner = peerMap.get(ownerId);
                String message;
                if (ownerId == boosterId) {
                    copies.add(EndpointInfoImpl.copy(endpoint));
                    if (traceMerge) runRemoteCommandLog("              "
                            + boosterName + " sending " + endpoint + " to " + booster.getName() +
                            " since " + "endpoint belongs to me" + "\n");
                } else if (owner != null && owner.isChild()) {
                    copies.add(EndpointInfoImpl.copy(endpoint));
                    if (traceMerge) runRemoteCommandLog("              "
                            + boosterName + " sending " + endpoint + " to " + booster.getName() +
                            " since " + "endpoint belongs to my child " + owner.getName() + " is child" + "\n");
                } else {
                    if (traceMerge) {
                        if (owner == null) {
                            message = "owner " + ownerId + " is unknown";
                        } else {
                            message = "owner " + owner.getName() + " is not child";
                        }
                        runRemoteCommandLog("              "
                                + boosterName + " skipping " + endpoint + " to " + booster.getName() +
                                " since " + message + "\n");
                    }
                }
            }
        }

        // Only direct peers are advertised, as name and address pairs.
        Set<PeerInfo> peerInfoSet = new HashSet<PeerInfo>();
        for (PeerBooster b : peers.values()) {
            if (b.isDirect()) {
                peerInfoSet.add(new PeerInfo(b.getName(), b.getAddressString()));
            }
        }
        LOG.info(logPrefix() + "Sending hello to " + booster.getName());
        PeerListMsg msg = new PeerListMsg(boosterName, boosterId, copies, peerInfoSet, nodeProperties);
        try {
            connection.send(msg);
        } catch (IOException e) {
            LOG.log(Level.WARNING, logPrefix() + "Failed to send booster data to " + booster.getName());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives a joining leaf the internal table with node properties; in bridged mode each address
     * is replaced by SEND_TO_ME_ADDRESS.
     */
    private void sendEndpointsTo(Connection connection) {
        Collection<EndpointInfoImpl> copies;
        synchronized (endpointLock) {
            copies = internalEndpoints.getAll();
        }
        copies = maskForLeaves(copies);

        NodeSetPropertiesMsg registerMsg = new NodeSetPropertiesMsg(copies, nodeProperties);
        try {
            connection.send(registerMsg);
        } catch (IOException e) {
            LOG.log(Level.WARNING, logPrefix() + "Failed to send booster data to " + connection);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cleans up after a peer connection is lost: endpoints routed through its remote address leave
     * both registries and the route cache, every peer bound to it goes Offline with a failed
     * connect counted, and the connection leaves the snapshot and stops delivering to a sink.
     * Returns the endpoints removed from the external registry.
     */
    private Set<EndpointInfoImpl> detachConnection(Connection connection) {
        VNodeAddress origin = connection.getRemoteAddress();
        Set<EndpointInfoImpl> removed;
        synchronized (endpointLock) {
            removed = externalEndpoints.removeRoutedVia(origin);
            internalEndpoints.removeRoutedVia(origin);
            for (EndpointInfo endpoint : removed) {
                endpointConnections.remove(endpoint.getId());
            }
            for (Map.Entry<Integer, Connection> entry : endpointConnections.entrySet()) {
                if (entry.getValue() == connection) {
                }
            }
        }

        for (PeerState ps : peers.values()) {
            if (ps.getConnection() == connection) {
                LOG.log(Level.INFO, logPrefix() + ps.getName() + " is offline");
                setPeerStatus(ps, null, "Offline");
                ps.incrementFailedConnects();
                ps.swapConnection(null);
                // The id is cleared so findPeerByBoosterId no longer matches this peer until its
                // next hello sets it again.
                ps.setBoosterId(0);
                connection.removeListener(ps.getListener());
                connectedPeers = withoutElement(connectedPeers, ps);
            }
        }

        removeConnection(connection);
        connection.setMessageSink(ConnectionObserver.NO_OP);
        return removed;
    }

    /**
     * Used when a leaf connection is lost: entries with the leaf's address are taken from the
     * internal registry, the same entries from the external one and the route cache, and their ids
     * are purged at every peer.
     */
    private Set<EndpointInfoImpl> removeEndpointsOf(VNodeAddress origin) {
        Set<EndpointInfoImpl> removed;
        synchronized (endpointLock) {
            removed = internalEndpoints.removeByAddress(origin);
            externalEndpoints.removeAll(removed);
            for (EndpointInfo endpoint : removed) {
                endpointConnections.remove(endpoint.getId());
            }
        }
        int[] array = new int[removed.size()];
        int i = 0;
        for (EndpointInfo endpoint : removed) {
            array[i++] = endpoint.getId();
        }
        sendEndpointPurge(array);
        return removed;
    }

    /**
     * A null source sends the purge to every connection in the peer snapshot.
     */
    private void sendEndpointPurge(int[] endpointId) {
        IntArrayMsg message = new IntArrayMsg(endpointId);
        sendNodeMessage(message, null);
    }

    @Override
    public Set<PeerBooster> getBoosterPeers() {
        return new HashSet<PeerBooster>(peers.values());
    }

    @Override
    public Set<PeerBoosterReport> getPeersReport() {
        // Each report covers a 60 second window.
        Set<PeerBoosterReport> set = new HashSet<PeerBoosterReport>(peers.size());
        for (Map.Entry<String, PeerState> entry : peers.entrySet()) {
            set.add(new PeerBoosterReport(entry.getValue(), 60));
        }
        return set;
    }

    /**
     * Lists the endpoints whose protocol and type match isBoosterProtocol, as nickname and home
     * address.
     */
    @Override
    public Set<BoosterInfo> getBoosters() {
        Set<BoosterInfo> out = new HashSet<BoosterInfo>();
        synchronized (endpointLock) {
            for (EndpointInfoImpl endpoint : externalEndpoints.getAll()) {
                if (isBoosterProtocol(endpoint.getProtocol(), endpoint.getType())) {
                    out.add(new BoosterInfo(endpoint.getNickname(), endpoint.getHomeAddress()));
                }
            }
        }
        return out;
    }

    /**
     * Closing alone is not enough for bookkeeping; onConnectionLost triggers the handler that
     * detaches the peer and its endpoints. Any PeerBooster that is not a PeerState fails the cast.
     */
    @Override
    public void disconnect(PeerBooster peer) {
        PeerState p = (PeerState) peer;
        Connection connection = p.getConnection();
        if (connection != null) {
            connection.close();
            externalConnections.onConnectionLost(connection);
        }
    }

    @Override
    public void disable(PeerBooster peer) {
        PeerState p = (PeerState) peer;
        p.setHidden(true);
        Connection connection = p.getConnection();
        if (connection != null) {
            connection.close();
            externalConnections.onConnectionLost(connection);
        }
    }

    @Override
    public void enable(PeerBooster peer) {
        PeerState p = (PeerState) peer;
        p.setHidden(false);
        Connection connection = p.getConnection();
        if (connection != null) {
            connection.close();
            externalConnections.onConnectionLost(connection);
        }
    }

    @Override
    public void reconfigure(Config afterConfig)
            throws BoosterConfigurationException {
        this.config = afterConfig;
        applyNetworkSettings();
    }

    @Override
    public ImmutableBoosterStatus getBoosterStatus() {
        Map<String, PeerTrafficReport> peerReports = new HashMap<String, PeerTrafficReport>();
        for (PeerState peer : peers.values()) {
            peerReports.put(peer.getName(), new PeerTrafficReport(peer.getInReport(60), peer.getOutReport(60), peer.getPingReport(60)));
        }

        return new ImmutableBoosterStatus(getLanConnectionPointAddress(), internalConnections.getInetAddress(),
                getWanConnectionPointAddress(), externalConnections.getInetAddress(),
                getInReport(60), getOutReport(60), getCombinedReport(60),
                peerReports);

    }

    /**
     * Compares old and new booster lists by name. Boosters in both must keep the same address and
     * id or a restart-required exception is thrown; the combined list must have no id of -1, must
     * include this node's id and must have unique ids. All new peers are built and resolved before
     * anything is changed, so a failure leaves the node untouched.
     */
    @Override
    public void reloadBoosterList(Config newBoosterConfig) {
        Config oldSubTree = boosterConfig.getConfig("Boosters");
        Set<String> oldKeys = oldSubTree.root().keySet();

        Config newSubTree = newBoosterConfig.getConfig("Boosters");
        Set<String> newKeys = newSubTree.root().keySet();

        // Example: old {A, B}, new {B, C} gives removed {A}, added {C}, combined {B, C}, and {B}
        // to compare.
        Set<String> oldBoosters = new HashSet<String>(oldKeys);
        oldBoosters.removeAll(newKeys);

        Set<String> newBoosters = new HashSet<String>(newKeys);
        newBoosters.removeAll(oldKeys);

        Set<String> allAfterConfig = new HashSet<String>(oldKeys);
        allAfterConfig.removeAll(oldBoosters);
        allAfterConfig.addAll(newKeys);

        Set<String> configMerge = new HashSet<String>(oldKeys);
        configMerge.retainAll(allAfterConfig);
        for (String booster : configMerge) {
            Config old = ConfigProperties.subtree(oldSubTree, booster);
            Config fresh = ConfigProperties.subtree(newSubTree, booster);

            String oldAddress = old.getString("address");
            String newAddress = fresh.getString("address");
            if (!oldAddress.equals(newAddress)) {
                throw new BoosterConfigurationRequiresRestartException("Address mismatch for booster '" + booster + "'. " +
                        "(old = '" + oldAddress + "', new = '" + newAddress + "')");
            }
            int oldId = old.getInt("id");
            int newId = fresh.getInt("id");
            if (oldId != newId) {
                throw new BoosterConfigurationRequiresRestartException("Id mismatch for booster '" + booster + "'. " +
                        "(old = '" + oldId + "', new = '" + newId + "')");
            }
        }
        // Old values win for boosters in both lists, which the comparison above has already proved
        // equal in address and id.
        Config completeNewTree = oldSubTree.withFallback(newSubTree);
        boolean containsSelf = false;
        for (String peer : allAfterConfig) {
            Config subTree = ConfigProperties.subtree(completeNewTree, peer);
            int id = subTree.getInt("id");
            if (id == -1) {
                String message = "Booster list contains invalid id -1 for booster " + peer;
                throw new BoosterConfigurationException(message);
            }
            if (id == boosterId) {
                containsSelf = true;
            }
        }
        if (!containsSelf) {
            throw new BoosterConfigurationException("Cannot find entry with my id (" +
                    boosterId + ") in booster list");
        }
        Map<Integer, String> allIds = new HashMap<Integer, String>();
        for (String peer : allAfterConfig) {
            Config subTree = ConfigProperties.subtree(completeNewTree, peer);
            int id = subTree.getInt("id");
            if (allIds.containsKey(id)) {
                String message = "Booster list contains two boosters, " + peer +
                        " and " + allIds.get(id) + ", " + "with duplicate id " + id;
                throw new BoosterConfigurationException(message);
            }
            allIds.put(id, peer);
        }
        List<PeerState> toBeAdded = new ArrayList<PeerState>();
        for (String peer : newBoosters) {
            Config subTree = ConfigProperties.subtree(newSubTree, peer);
            String address = subTree.getString("address");
            VNodeAddress node;
            try {
                node = VNodeAddress.createVNodeAddress(address);
            } catch (UnknownHostException e) {
                String message = logPrefix() + "Invalid booster address " +
                        address + " for " + peer;
                throw new BoosterConfigurationException(message);
            }
            PeerState newPeer = new PeerState(peer, node, clock, false, true);
            try {
                newPeer.resolveAddress(externalConnections);
            } catch (UnknownHostException e) {
                throw new BoosterConfigurationException(e.toString());
            }
            toBeAdded.add(newPeer);
        }

        // State changes only after every check passed: the list is swapped, new peers inserted,
        // removed peers purged with all actions.
        boosterConfig = newBoosterConfig;
        for (PeerState peerState : toBeAdded) {
            peers.put(peerState.getName(), peerState);
        }
        for (String booster : oldBoosters) {
            removePeer(peers.get(booster), RemoveActions.ALL);
        }
    }

    /**
     * Child lists carry no addresses and are not validated; new child peers are created without an
     * address and removed ones are purged with all actions.
     */
    @Override
    public void reloadChildBoosterList(Config newBoosterConfig) {
        Config oldSubTree = childBoosterConfig.getConfig("Boosters");
        Set<String> oldKeys = oldSubTree.root().keySet();

        Config newSubTree = newBoosterConfig.getConfig("Boosters");
        Set<String> newKeys = newSubTree.root().keySet();

        Set<String> oldBoosters = new HashSet<String>(oldKeys);
        oldBoosters.removeAll(newKeys);

        Set<String> newBoosters = new HashSet<String>(newKeys);
        newBoosters.removeAll(oldKeys);
        List<PeerState> toBeAdded = new ArrayList<PeerState>();
        for (String peer : newBoosters) {
            PeerState newPeer = new PeerState(peer, null, clock, false, true);
            toBeAdded.add(newPeer);
        }

        childBoosterConfig = newBoosterConfig;
        for (PeerState peerState : toBeAdded) {
            peers.put(peerState.getName(), peerState);
        }
        for (String booster : oldBoosters) {
            removePeer(peers.get(booster), RemoveActions.ALL);
        }
    }

    @Override
    public void purgeEndpoints(int boosterId) {
        purgeBoosterEndpoints(boosterId, true, true);
    }

    /**
     * Removes every endpoint whose id belongs to the given booster, optionally sparing those
     * matching isBoosterProtocol, notifies listeners of each loss, and sends a purge to peers only
     * when sendPurge is true.
     */
    public void purgeBoosterEndpoints(int boosterId, boolean keepBoosterEndpoints, boolean sendPurge) {
        Set<EndpointInfoImpl> removed = new HashSet<EndpointInfoImpl>();
        synchronized (endpointLock) {
            for (EndpointInfoImpl endpoint : externalEndpoints.getAll()) {
                int endpointBoosterId = BoosterConfig.getBoosterPart(endpoint.getId());
                if (endpointBoosterId == boosterId) {
                    int protocol = endpoint.getProtocol();
                    int type = endpoint.getType();
                    if (keepBoosterEndpoints && isBoosterProtocol(protocol, type)) {
                        continue;
                    }
                    removed.add(endpoint);
                }
            }
            externalEndpoints.removeAll(removed);
            internalEndpoints.removeAll(removed);
        }
        for (EndpointInfo endpoint : removed) {
            endpointConnections.remove(endpoint.getId());
        }
        for (EndpointInfo endpoint : removed) {
            notifyLostEndpoint(endpoint);
        }
        if (sendPurge) {
            int[] array = new int[removed.size()];
            int i = 0;
            for (EndpointInfo endpoint : removed) {
                array[i++] = endpoint.getId();
            }
            sendEndpointPurge(array);
        }
    }

    /**
     * Tests one fixed protocol and type pair, used to single out endpoints in getBoosters and
     * purgeBoosterEndpoints.
     */
    private boolean isBoosterProtocol(int protocol, int type) {
        return protocol == 3 && type == 1;
    }

    @Override
    public void unregisterEndpoints(Collection<? extends EndpointInfo> endpointsToBeRemoved) {
        synchronized (endpointLock) {
            externalEndpoints.removeAll(endpointsToBeRemoved);
            internalEndpoints.removeAll(endpointsToBeRemoved);
        }
        for (EndpointInfo endpoint : endpointsToBeRemoved) {
            endpointConnections.remove(endpoint.getId());
        }
        for (EndpointInfo endpoint : endpointsToBeRemoved) {
            notifyLostEndpoint(endpoint);
        }
        int[] array = new int[endpointsToBeRemoved.size()];
        int i = 0;
        for (EndpointInfo endpoint : endpointsToBeRemoved) {
            array[i++] = endpoint.getId();
        }
        sendEndpointPurge(array);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public Collection<ConnectionInfo> getInternalConnections() {
        // Read-only view over whatever the manager returns.
        return Collections.unmodifiableCollection(internalConnections.getConnections());
    }

    @Override
    public Collection<ConnectionInfo> getExternalConnections() {
        return Collections.unmodifiableCollection(externalConnections.getConnections());
    }

    /**
     * Runs on the receiving thread, because receiveMessage never queues endpoint messages; the
     * channel label in the trace says which side the message came from.
     */
    private void handleEndpointMessage(byte[] data,
                                       ConnectionManager connections,
                                       Connection connection)
            throws IOException, InterruptedException {
        EndpointMessage msg = new EndpointMessage(data, connection);
        if (traceEnabled) {
            if (connections == internalConnections) {
                traceReceivedMessage("Int", msg);
            } else {
                traceReceivedMessage("Ext", msg);
            }
        }
        routeEndpointMessage(msg);
    }

    /**
     * Groups receivers per outgoing connection first, then sends one copy per connection.
     */
    public void routeEndpointMessage(final EndpointMessage message)
            throws IOException, InterruptedException {
        Map<Connection, Set<Integer>> routeMap = resolveReceivers(message);
        deliverEndpointMessage(message, routeMap);
    }

    /**
     * Receiver 0 is skipped, receivers owned by this node's own endpoint are delivered on the task
     * executor, and unknown receivers are logged and dropped. Grouping is by connection identity,
     * for example receivers [0, 5, 9, 12] with 5 and 9 behind one connection give {c1: {5, 9}, c2:
     * {12}}.
     */
    private Map<Connection, Set<Integer>> resolveReceivers(final EndpointMessage message)
            throws IOException, InterruptedException {
        Map<Connection, Set<Integer>> map = new IdentityHashMap<Connection, Set<Integer>>();
        for (int endpointId : message.getReceivers()) {
            if (endpointId == 0) {
                continue; // Ignore
            }
            if (boosterEndpoint.isOwnEndpoint(endpointId)) {
                submitTask(new Runnable() {
                    @Override
                    public void run() {
                        boosterEndpoint.deliver(message);
                    }
                });
            } else {
                Connection connection = lookupConnection(endpointId);
                if (connection == null) {
                    LOG.log(Level.SEVERE, logPrefix() + "Cannot forward endpoint message " +
                            "to unknown receiver " + endpointId);

                } else {
                    Set<Integer> idSet = map.get(connection);
                    if (idSet == null) {
                        idSet = new HashSet<Integer>();
                        map.put(connection, idSet);
                    }
                    idSet.add(endpointId);
                }
            }
        }
        return map;
    }

    /**
     * The same message object is reused: its receiver list is overwritten for each connection
     * right before that connection's send, so each connection gets only the ids it serves.
     * Reliable messages use send, others sendBestEffort; failures are logged per connection.
     */
    private void deliverEndpointMessage(final EndpointMessage message,
                                        Map<Connection, Set<Integer>> routeMap) {
        for (Map.Entry<Connection, Set<Integer>> entry : routeMap.entrySet()) {
            Connection connection = entry.getKey();
            message.smashReceivers(entry.getValue());
            if (traceEnabled) {
                String channel;
                // The channel label is decided by membership in the internal manager's
                // connections; everything else counts as external.
                if (internalConnections.getConnections().contains(connection)) {
                    channel = "Int";
                } else {
                    channel = "Ext";
                }
                traceSentMessage(channel, message);
            }

            try {
                if (message.isReliable()) {
                    connection.send(message);
                } else {
                    connection.sendBestEffort(message);
                }
            } catch (IOException e) {
                LOG.log(Level.WARNING, logPrefix() + "Failed to send endpoint message", e);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The per-id lock makes the cache check and fill atomic for one endpoint, so two threads
     * routing to the same id do not both open a connection.
     */
    private Connection lookupConnection(Integer id)
            throws IOException, InterruptedException {
        endpointLocks.lock(id);
        try {
            return lookupCachedConnection(id);
        } finally {
            endpointLocks.unlock(id);
        }
    }

    /**
     * Returns the cached connection, or resolves one and caches it; a null result is not cached,
     * so the next message tries again.
     */
    private Connection lookupCachedConnection(Integer id)
            throws IOException, InterruptedException {
        Connection connection = endpointConnections.get(id);
        if (connection == null) {
            connection = findConnection(id);
            if (connection != null) {
                endpointConnections.put(id, connection);
            }
        }
        return connection;
    }

    /**
     * The internal entry tells where the endpoint is: an address other than our LAN side address
     * means a leaf, reached through the internal manager. Our LAN side address means the endpoint
     * is behind a peer, so the external entry's address is used instead; if that is our own WAN
     * address the entry points back at this node and an IllegalStateException is thrown. The
     * connect happens outside endpointLock because it may block.
     */
    private Connection findConnection(Integer id)
            throws IOException, InterruptedException {
        VNodeAddress address;
        ConnectionManager connectionManager;
        synchronized (endpointLock) {
            EndpointInfo info = internalEndpoints.get(id);
            if (info == null) {
                return null;
            } else {
                address = info.getAddress();
                if (address == VNodeAddress.NO_ADDRESS) {
                    return null;
                } else if (VNodeAddress.isSameAddress(address, localAddress())) {
                    EndpointInfo externalInfo = externalEndpoints.get(id);
                    VNodeAddress externalAddress = externalInfo.getAddress();
                    if (VNodeAddress.isSameAddress(externalAddress, getWanConnectionPointAddress())) {
                        // IllegalStateException thrown in case of circular endpoint chain
                        throw new IllegalStateException("Circular endpoint: " + externalInfo);
                    }
                    connectionManager = externalConnections;
                    address = externalAddress;
                } else {
                    connectionManager = internalConnections;
                }
            }
        }
        return connectionManager.connectTo(address);
    }

    /**
     * Walks all peers each tick. Hidden and Online peers are skipped; a peer stuck in Handshaking
     * longer than connectionTimeout is disconnected and retried. Direct peers are connected and
     * sent a hello, moving Offline to Connecting to Handshaking; non-direct peers are only marked
     * Indirect. The system property se.zalvivex.booster.disableWan stops all of this.
     */
    private void connectPeers()
    {
        if ( Boolean.getBoolean( "se.zalvivex.booster.disableWan" ) ) {
            return;
        }
        String status;
        for (PeerState peer : peers.values() ) {
            if ( peer.isHidden() ) {
                continue;
            }
            status = peer.getStatus();
            if ( status.equals("Online") ) {
                continue;
            }
            if ( status.equals("Handshaking") ) {
                if ( currentTime() - peer.getLastStatusChange() <= connectionTimeout ) {
                    continue;
                }
                LOG.log( Level.INFO, logPrefix() + peer.getName() +
                        " timeout in handshaking. Resetting." );
                disconnect(peer);
            }
            // Only a peer already in Connecting is subject to backoff; a peer that failed stays in
            // Connecting because the status is set before the connect, so later ticks wait
            // according to its retry count.
            boolean initial = ! status.equals("Connecting");
            try {
                if ( ! initial ) {
                    // Example: a retry count of 3 means no new attempt until 4000 ms have passed
                    // since the peer's last retry time.
                    long waitTime = reconnectBackoff( peer.getRetryCount() );
                    if ( clock.currentMillis() - peer.getLastRetryTime() < waitTime ) {
                        continue;
                    }
                }
                if ( peer.isDirect() ) {
                    peer.incrementRetry();
                    VNodeAddress address = peer.getAddress();
                    setPeerStatus(peer, "Offline", "Connecting");

                    Connection connection = externalConnections.connect(address, childBooster);
                    peer.resetRetry();

                    // Only outgoing connections are bound here; an accepted incoming connection
                    // gets bound when the peer's hello arrives.
                    if ( connection.isOutgoing() ) {
                        Connection oldConnection = peer.swapConnection(connection);
                        if ( oldConnection == null ) {
                            connection.setMessageSink(new PeerSequenceTracker(peer));
                            connection.addListener(peer.getListener());
                        } else {
                            LOG.info( logPrefix() + peer.getName() + " already has a connection." );

                        }
                    }
                    attachConnection(connection, false, peer);
                    // The hello-sent flag on the connection stops a second hello if the peer's
                    // hello already triggered ours.
                    if (!connection.getAndSetHelloSent(true)) {
                        setPeerStatus(peer, "Connecting", "Handshaking");
                        sendHelloTo(connection, peer);
                    } else {
                        LOG.fine(logPrefix() + "Connecting. Hello already sent");
                    }
                } else {
                    setPeerStatus(peer, "Offline", "Indirect");
                }
            } catch ( ConnectBadConfigException cbce ) {
                Log.note( "Connection to " + peer.getName() + " rejected: " + cbce );
                // Listener notification and event logging happen only on the first failure of a
                // series, so retries every tick do not flood listeners.
                if ( initial ) {
                    logAndNotify(LogEvent.Level.INFO, peer.getName() +
                            " has invalid loopback address. " +
                            "Peer has been disabled.");
                    notifyPeerRejected( peer.getName(), cbce.getMessage() );
                }
                LOG.warning( logPrefix() + peer.getName() +
                        " has invalid loopback address. Peer has been disabled." );
                peer.setHidden(true);
            } catch (ConnectRejectedException e) {
                Log.note( "Connection to " + peer.getName() + " rejected: " + e );
                if ( initial ) {
                    logAndNotify(LogEvent.Level.INFO,
                            "Connection to " + peer.getName() + " was rejected. Will retry");
                    notifyPeerRejected( peer.getName(), e.getMessage() );
                }
                LOG.fine(logPrefix() + "Connection to " + peer.getName() + " was rejected. Will retry");
            } catch (ConnectException e) {
                Log.note( "Connection to " + peer.getName() + " failed: " + e );
                if ( initial ) {
                    logAndNotify(LogEvent.Level.INFO, "Failed connect to " + peer.getName() + ". Will retry");
                }
                LOG.fine(logPrefix() + "Connection to " + peer.getName() + " failed. Will pick up later");
            } catch (IOException e) {
                LOG.log( Level.WARNING, logPrefix() + "Unexpected exception", e );
                Log.error( "connectPeerBoosters(" + peer + ")", e);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wait in milliseconds before the next retry: 0, 1, 2, 4, 8, 15 and 30 seconds for counts 0 to
     * 6, then 60 seconds for 7 or more and for any negative count.
     */
    private long reconnectBackoff(int retryCount)
    {
        switch ( retryCount ) {
        case 0: return 0;
        case 1: return 1 * 1000;
        case 2: return 2 * 1000;
        case 3: return 4 * 1000;
        case 4: return 8 * 1000;
        case 5: return 15 * 1000;
        case 6: return 30 * 1000;
        default:
            return 60 * 1000;
        }
    }

    /**
     * Logs and notifies only when updateStatus reports that the status actually changed; callers
     * pass either an expected old status or null.
     */
    private void setPeerStatus(PeerState peer, String oldStatus, String newStatus) {
        if ( peer.updateStatus(oldStatus, newStatus) ) {
            String message = "Remote booster " + peer.getName() + " is now " + newStatus;
            logEvent(LogEvent.Level.INFO, message, boosterId);
            notifyPeerStatusChanged(peer);
        }
    }

    /**
     * The external listener also receives the advertised address; loadNodeConfig has already set
     * it to a validated or empty string, which matters because Properties rejects null values.
     */
    private void configureExternal()
            throws IOException {
        Properties props = new Properties();
        props.setProperty("Name", boosterName + " External");
        props.setProperty("IP.host", config.getString("booster.Ext.IP.addr"));
        props.setProperty("IP.port", config.getString("booster.Ext.IP.port"));
        props.setProperty("Advertised.address", advertisedAddress);
        props.setProperty("Booster.sendBufferSize", String.valueOf(sendBufferSize));
        props.setProperty("Booster.queueLength", String.valueOf(queueLength));
        externalConnections.listen(props);
    }

    /**
     * Same listener settings as the external side, without an advertised address.
     */
    private void configureInternal()
            throws IOException {
        Properties props = new Properties();
        props.setProperty("Name", boosterName + " Internal");
        props.setProperty("IP.host", config.getString("booster.Int.IP.addr"));
        props.setProperty("IP.port", config.getString("booster.Int.IP.port"));
        props.setProperty("Booster.sendBufferSize", String.valueOf(sendBufferSize));
        props.setProperty("Booster.queueLength", String.valueOf(queueLength));
        internalConnections.listen(props);
    }

    /**
     * Node settings are loaded before network settings, and both read the config field.
     */
    private void applyConfig(Config nodeConfig)
            throws BoosterConfigurationException {
        loadNodeConfig(nodeConfig);
        applyNetworkSettings();
    }

    /**
     * Reads name, id, advertised addresses, security level, timeouts and both booster lists from
     * the config field, throwing a configuration error on an id outside 0 to MAX_BOOSTER_ID, an
     * unparseable advertised address, an unknown security level, or AUTHENTICATED without a signed
     * certificate. The main booster list must contain this node's id before any peer is
     * registered.
     */
    private void loadNodeConfig(Config nodeConfig)
            throws BoosterConfigurationException {
        String name = config.getString("booster.Name");
        if (name == null) {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                LOG.log(Level.WARNING, logPrefix() + "Failed to get host name", e);
                name = "Unknown";
            }
        }
        this.boosterName = name;

        String bid = config.getString("booster.Booster.Id");
        if (bid == null) {
            String message = logPrefix() + "Missing booster id";
            throw new BoosterConfigurationException(message);
        }
        try {
            // For example "12a" fails parsing and is reported as an invalid id.
            this.boosterId = Integer.parseInt(bid);
        } catch (NumberFormatException e) {
            throw new BoosterConfigurationException("Invalid booster id: " + bid);
        }
        if (boosterId < 0 || boosterId > BoosterConfig.MAX_BOOSTER_ID) {
            String message = logPrefix() + "Invalid booster id " + boosterId + " not within 0 <= id <= "
                    + BoosterConfig.MAX_BOOSTER_ID;
            throw new BoosterConfigurationException(message);
        }

        // Parse advertised address for validity
        advertisedAddress = config.getString("booster.Advertised.address");
        // An empty advertised address is allowed and means none; any other value must parse as
        // address and port.
        if (!advertisedAddress.equals("")) {
            try {
                VNodeAddress.createVNodeAddress(advertisedAddress);
            } catch (UnknownHostException e) {
                String message = logPrefix() + "Invalid advertised address:port: " +
                        advertisedAddress;
                throw new BoosterConfigurationException(message);
            }
        }
        bridgedMode = config.getBoolean("booster.Int.bridgedMode");
        advertisedLanAddress = null;
        // This local shadows the field and holds the LAN side advertised address, which is stored
        // as advertisedLanAddress when present.
        String advertisedAddress = config.getString("booster.Int.advertisedAddress");
        if (!advertisedAddress.equals("")) {
            try {
                advertisedLanAddress = VNodeAddress.createVNodeAddress(advertisedAddress);
            } catch (UnknownHostException e) {
                String message = logPrefix() + "Invalid advertised address:port: " + advertisedAddress;
                throw new BoosterConfigurationException(message);
            }
        }
        String security = config.getString("booster.Security.level");
        // Strict lookup with a null fallback, unlike the lenient one in the constructor.
        this.securityLevel = SecurityLevel.find(security, null);
        if (securityLevel == null) {
            String message = logPrefix() + "Invalid security level " + security;
            throw new BoosterConfigurationException(message);
        }
        switch (securityLevel) {
            case AUTHENTICATED:
                if (!CertificateTools.hasSignedCertificate(certificateStore)) {
                    String m = logPrefix() + "Cannot start authenticated mode without signed certificate";
                    throw new BoosterConfigurationException(m);
                }
                break;
            default:
                break;
        }

        // Durations accept any unit the configuration library understands and are converted to
        // milliseconds.
        peerTimeout = config.getDuration("booster.Booster.Timeout", TimeUnit.MILLISECONDS);
        fatalTimeout = config.getDuration("booster.Booster.FatalTimeout", TimeUnit.MILLISECONDS);
        connectionTimeout = config.getDuration("booster.Connection.Timeout", TimeUnit.MILLISECONDS);
        connectionKeepAlive = config.getDuration("booster.Connection.KeepAlive.Timeout", TimeUnit.MILLISECONDS);
        childBooster = config.getBoolean("booster.isChild");
        updatePeriod = config.getDuration("booster.Booster.UpdatePeriod", TimeUnit.MILLISECONDS);
        sendBufferSize = config.getInt("booster.Booster.sendBufferSize");
        queueLength = config.getInt("booster.Booster.queueLength");

        // The self check runs first so a list without this node's id is rejected before any peer
        // is added.
        Config boosters = boosterConfig.getConfig("Boosters");
        checkSelfListed(boosters);
        registerBoosterList(boosters, false);
        registerBoosterList(childBoosterConfig.getConfig("Boosters"), true);
        sendOnlyOwnEndpoints = config.getBoolean("booster.Booster.sendOnlyMyEndpoints");
    }

    /**
     * Returns on the first entry whose id equals this node's id; otherwise throws a configuration
     * error.
     */
    private void checkSelfListed(Config boosterConfig) {
        Set<String> boosters = boosterConfig.root().keySet();
        for (String peer : boosters) {
            Config subTree = ConfigProperties.subtree(boosterConfig, peer);
            int id = subTree.getInt("id");
            if (id == boosterId) {
                return;
            }
        }
        String message = logPrefix() + "Cannot find entry with my id (" +
                boosterId + ") in booster list";
        throw new BoosterConfigurationException(message);
    }

    /**
     * Registers each listed booster as a peer. Ids of -1 and repeated ids are errors; this node's
     * own entry is not added as a peer but its address is reserved, and it may not appear in a
     * child list. Main list entries need unique, parseable addresses; child entries have none.
     * Duplicate checks are made within one list only.
     */
    private void registerBoosterList(Config boosterConfig, boolean isChild) {
        Set<String> boosters = boosterConfig.root().keySet();
        Set<Integer> allIds = new HashSet<Integer>();
        Map<String, String> allAddresses = new HashMap<String, String>();
        for (String peer : boosters) {
            Config subTree = ConfigProperties.subtree(boosterConfig, peer);
            int id = subTree.getInt("id");
            if (id == -1) {
                String message = logPrefix() + "Booster list contains invalid id -1 for booster " + peer;
                throw new BoosterConfigurationException(message);
            }
            if (!allIds.add(id)) {
                String message = logPrefix() + "Booster list contains more than one entry with id " + id;
                throw new BoosterConfigurationException(message);
            }
            VNodeAddress node = null;
            if (id == boosterId) {
                if (isChild) {
                    String message = logPrefix() + "Child booster list has entry with id " + id + " which is same as my id";
                    throw new BoosterConfigurationException(message);
                }
                String address = subTree.getString("address");
                if (allAddresses.containsKey(address)) {
                    String message = logPrefix() + "Duplicate booster address " + address + " used by " + peer + " and " + allAddresses.get(address);
                    throw new BoosterConfigurationException(message);
                }
                allAddresses.put(address, peer);
                continue;
            }
            String address;
            if (isChild) {
                address = null;
            } else {
                address = subTree.getString("address");
                if (allAddresses.containsKey(address)) {
                    String message = logPrefix() + "Duplicate booster address " + address + " used by " + peer + " and " + allAddresses.get(address);
                    throw new BoosterConfigurationException(message);
                }
                allAddresses.put(address, peer);
                try {
                    node = VNodeAddress.createVNodeAddress(address);
                } catch (UnknownHostException e) {
                    String message = logPrefix() + "Invalid booster address " + address + " for " + peer;
                    throw new BoosterConfigurationException(message);
                } catch (IllegalArgumentException e) {
                    String message = logPrefix() + "Invalid booster address " + address + " for " + peer;
                    throw new BoosterConfigurationException(message);
                }
            }
            // Both booleans are true for every configured peer, in contrast to peers learned at
            // runtime.
            PeerState p = new PeerState(peer, node, clock, true, true);
            peers.put(peer, p);

            LOG.info(logPrefix() + "Added booster " + peer + " (" + node + ")");
        }
    }

    private void applyNetworkSettings()
            throws BoosterConfigurationException {
        adminName = config.getString("booster.Admin.name");
        adminPhone = config.getString("booster.Admin.phone");
        adminEmail = config.getString("booster.Admin.email");
        try {
            deniedNodes.parse(config.getString("booster.LeafIP.deny"));
        } catch (UnknownHostException e) {
            throw new BoosterConfigurationException("Unknown host address in denied range: "
                    + e.getMessage());
        }
        try {
            String allowed = config.getString("booster.LeafIP.allow");
            if (allowed.isEmpty()) allowed = "0.0.0.0-255.255.255.255";
            allowedNodes.parse(allowed);
        } catch (UnknownHostException e) {
            throw new BoosterConfigurationException("Unknown host address in allowed range: "
                    + e.getMessage());
        }
        boolean debug = config.getBoolean("booster.se.pitch.booster.tracePackets");
        // Packet tracing is applied to both managers.
        internalConnections.setDebug(debug);
        externalConnections.setDebug(debug);
    }

    @Override
    public VNodeAddress getLanConnectionPointAddress() {
        return internalConnections.getLocalAddress();
    }

    @Override
    public VNodeAddress getWanConnectionPointAddress() {
        return externalConnections.getLocalAddress();
    }

    /**
     * The view is taken under the lock, but what it reflects afterwards depends on whether the
     * registry returns a copy.
     */
    @Override
    public Collection<EndpointInfo> getInternalEndpoints() {
        Collection<EndpointInfo> map;
        synchronized (endpointLock) {
            map = Collections.unmodifiableCollection(internalEndpoints.getAll());
        }
        return map;
    }

    @Override
    public Collection<EndpointInfo> getExternalEndpoints() {
        Collection<EndpointInfo> map;
        synchronized (endpointLock) {
            map = Collections.unmodifiableCollection(externalEndpoints.getAll());
        }
        return map;
    }

    /**
     * Guid of the endpoint in the external registry, or null when the id is unknown.
     */
    public String getGuidOf(int endpointId) {
        synchronized (endpointLock) {
            EndpointInfoImpl info = externalEndpoints.get(endpointId);
            return info != null ? info.getGuid() : null;
        }
    }

    /**
     * Replies with the endpoint's full information in one NodeAddressMsg.
     */
    private void sendEndpointInfo(Connection destination, EndpointInfoImpl info, int hopCount)
            throws IOException, InterruptedException {
        NodeAddressMsg msg = new NodeAddressMsg(info);
        destination.send(msg);
    }

    /**
     * Combines this node's booster id with the next sequence number, so the booster part of every
     * id it issues equals boosterId.
     */
    private int nextEndpointId() {
        int sequence = idSequence.next();
        return BoosterConfig.constructId(boosterId, sequence);
    }

    /**
     * Only leaves may request registration. The endpoint gets a fresh id and is stored internally
     * with its leaf address and externally with our WAN address; the requester is told its id,
     * other leaves learn the endpoint (masked in bridged mode), peers get the external form and
     * listeners are notified.
     */
    private void handleRegisterRequest(byte[] data,
                                       ConnectionManager connections,
                                       Connection connection)
            throws IOException {
        NodeInfoMsg msg = new NodeInfoMsg(data, connection);
        if (connections == internalConnections) {
            EndpointInfoImpl endpoint = msg.getNode();
            int endpointId = nextEndpointId();
            endpoint = EndpointInfoImpl.withId(endpoint, endpointId);
            EndpointInfoImpl internalEndpoint = endpoint;
            if (bridgedMode) {
                internalEndpoint = EndpointInfoImpl.withAddress(endpoint, VNodeAddress.SEND_TO_ME_ADDRESS);
            }
            EndpointInfoImpl externalEndpoint = EndpointInfoImpl.withAddress(endpoint, getWanConnectionPointAddress());
            synchronized (endpointLock) {
                // The requester's own entry keeps the real address; only the copy broadcast to
                // other leaves is masked.
                internalEndpoints.put(endpointId, endpoint, false);
                externalEndpoints.put(endpointId, externalEndpoint, false);
            }
            NodeAddressMsg response = new NodeAddressMsg(endpoint);
            sendToConnections(Collections.singleton(connection), response, 0, null);
            broadcastExcept(new NodeAddressMsg(internalEndpoint), connection);
            NodeAddressMsg outgoing = new NodeAddressMsg(externalEndpoint);
            sendNodeMessage(outgoing, null);
            notifyNewEndpoint(externalEndpoint);
            LOG.info(logPrefix() + "Registered endpoint " + endpoint);
        } else {
            LOG.warning(logPrefix() + "Unexpected registration request from peer booster");
        }
    }

    /**
     * Our LAN side address as leaves should use it: the advertised LAN address when configured,
     * otherwise the internal listening address.
     */
    private VNodeAddress localAddress() {
        if (advertisedLanAddress != null) {
            return advertisedLanAddress;
        }
        return getLanConnectionPointAddress();
    }

    /**
     * Like handleRegisterRequest, but the id is assigned only if no endpoint of this booster
     * already has the nickname; the check and the insert share one hold of endpointLock so two
     * requests with the same name cannot both succeed. A taken name gets an AddressedTextMsg "Name
     * is in use".
     */
    private void handleNamedRegisterRequest(byte[] data,
                                            ConnectionManager connections,
                                            Connection connection)
            throws IOException {
        NodeRequestMsg msg = new NodeRequestMsg(data, connection);
        if (connections == internalConnections) {
            EndpointInfoImpl endpoint = msg.getNode();
            boolean success = false;
            EndpointInfoImpl internalEndpoint = null;
            EndpointInfoImpl internalEndpoint2 = null;
            EndpointInfoImpl externalEndpoint = null;
            synchronized (endpointLock) {
                if (internalEndpoints.isNameAvailable(endpoint.getNickname(), boosterId)) {
                    int endpointId = nextEndpointId();
                    endpoint = EndpointInfoImpl.withId(endpoint, endpointId);
                    internalEndpoint = endpoint;
                    internalEndpoint2 = endpoint;
                    if (bridgedMode) {
                        internalEndpoint2 = EndpointInfoImpl.withAddress(endpoint, VNodeAddress.SEND_TO_ME_ADDRESS);
                    }
                    externalEndpoint = EndpointInfoImpl.withAddress(endpoint, getWanConnectionPointAddress());
                    // Java monitors are reentrant, so taking endpointLock again while already
                    // holding it does not block.
                    synchronized (endpointLock) {
                        internalEndpoints.put(endpointId, internalEndpoint, false);
                        externalEndpoints.put(endpointId, externalEndpoint, false);
                    }
                    success = true;
                }

            }
            if (success) {
                NodeAddressMsg response = new NodeAddressMsg(internalEndpoint);
                sendToConnections(Collections.singleton(connection), response, 0, null);
                broadcastExcept(new NodeAddressMsg(internalEndpoint2), connection);
                NodeAddressMsg outgoing = new NodeAddressMsg(externalEndpoint);
                sendNodeMessage(outgoing, null);
                notifyNewEndpoint(externalEndpoint);
                LOG.info(logPrefix() + "Registered endpoint " + internalEndpoint);
            } else {
                AddressedTextMsg response = new AddressedTextMsg(endpoint, "Name is in use");
                try {
                    connection.send(response);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            LOG.warning(logPrefix() + "Unexpected registration request from peer booster");
        }
    }

    /**
     * Shorthand for a blocking send with no timeout.
     */
    private void sendNodeMessage(NodeMsg message, Connection src) {
        sendNodeMessage(message, 0, null, src);
    }

    /**
     * Chooses recipients among peer connections from the source: null sends to all, a child source
     * sends to all but itself, a non-child source sends only to children. Example: connections
     * {P1, C1, C2} with C child: source P1 gives {C1, C2}, source C1 gives {P1, C2}, null gives
     * all three.
     */
    private void sendNodeMessage(NodeMsg message,
                                 long timeout,
                                 TimeUnit unit,
                                 Connection src) {
        String sourceDescription;
        if (src == null) {
            sourceDescription = "null";
        } else if (src.isChild()) {
            sourceDescription = "child";
        } else {
            sourceDescription = src.getRemoteAddress().toString();
        }
        Collection<Connection> broadcastSet;
        if (src == null) {
            broadcastSet = copyCollection(this.connections);
        } else if (src.isChild()) {
            broadcastSet = filterCollection(this.connections,
                    EndpointFilters.negate(EndpointFilters.sameInstance(src)));
        } else {
            broadcastSet = filterCollection(this.connections, childFilter);
        }
        sendToConnections(broadcastSet, message, timeout, unit);

    }

    public String getAdminName() {
        return adminName;
    }

    public String getAdminPhone() {
        return adminPhone;
    }

    public String getAdminEmail() {
        return adminEmail;
    }

    /**
     * Small predicate builders used to filter connection collections.
     */
    private static class EndpointFilters {
        static <S> EndpointPredicate<S> negate(final EndpointPredicate<S> predicate) {
            return new EndpointPredicate<S>() {
                @Override
                public boolean test(S object) {
                    return ! predicate.test(object);
                }
            };
        }

        /**
         * Matches by identity, not equals.
         */
        public static <S> EndpointPredicate<S> sameInstance(final S instance) {
            return new EndpointPredicate<S>() {
                @Override
                public boolean test(S object) {
                    return object == instance;
                }
            };
        }
    }

    /**
     * Snapshot copy so the caller can iterate without being affected by later replacement of the
     * source list.
     */
    private static <T> Collection<T> copyCollection(Collection<T> collection) {
        Collection<T> result = new ArrayList<T>(collection.size());
        result.addAll(collection);
        return result;
    }

    /**
     * Returns a new list of the elements the predicate accepts, in iteration order.
     */
    private static <T> Collection<T> filterCollection(Collection<T> collection, EndpointPredicate<T> filter) {
        Collection<T> result = new ArrayList<T>(collection.size());
        for (T connection : collection) {
            if (filter.test(connection)) {
                result.add(connection);
            }
        }
        return result;
    }

    private static final PeerConnectionKey<PeerState, Connection> peerConnectionKey = new PeerConnectionKey<PeerState, Connection>() {};

    private interface PeerConnectionKey<S, T> {}

    /**
     * Sends to every leaf connection with a blocking send.
     */
    private void broadcastToInternal(NodeMsg message) {
        sendToConnections(internalConnections.getConnections(),
                message,
                0, null);
    }

    /**
     * Sends to every leaf except the source, compared by identity; used so a leaf is not told
     * about its own registration twice.
     */
    private void broadcastExcept(NodeMsg message, Connection src) {
        sendToConnections(filterCollection(internalConnections.getConnections(),
                EndpointFilters.negate(EndpointFilters.sameInstance(src))),
                message,
                0, null);
    }

    /**
     * Registration announcements are accepted only from peers; a leaf sending one is logged and
     * ignored.
     */
    private void handleRegister(byte[] data,
                                ConnectionManager connections,
                                Connection connection) {
        NodeAddressMsg msg = new NodeAddressMsg(data, connection);
        if (connections == internalConnections) {
            LOG.warning(logPrefix() + "Unexpected registration from leaf node");
        } else {
            registerEndpoints(connection, Arrays.asList(msg.getNode()));
        }
    }

    private void handleRegisterList(byte[] data,
                                    ConnectionManager connections,
                                    Connection connection) {
        NodeListMsg msg = new NodeListMsg(data, connection);
        if (connections == internalConnections) {
            LOG.warning(logPrefix() + "Unexpected registration from leaf node");
        } else {
            registerEndpoints(connection, msg.getNodes());
        }
    }

    /**
     * Endpoints whose id claims this node as owner are rejected and then unregistered, which
     * purges them at peers. Others are stored with hop count plus one in both registries, sent to
     * leaves (masked when bridged) and relayed to peers according to the source, and listeners are
     * notified. The locals shadow the registry fields, hence the explicit this.
     */
    private void registerEndpoints(Connection connection,
                                   Collection<EndpointInfoImpl> infoList) {
        Collection<EndpointInfoImpl> internalEndpoints = new ArrayList<EndpointInfoImpl>(infoList.size());
        List<EndpointInfoImpl> externalEndpoints = new ArrayList<EndpointInfoImpl>(infoList.size());
        List<EndpointInfoImpl> rejectedEndpoints = new ArrayList<EndpointInfoImpl>(infoList.size());
        LOG.info(logPrefix() + "Registration from peer: " + infoList);

        synchronized (endpointLock) {
            for (EndpointInfoImpl endpoint : infoList) {
                int id = endpoint.getId();
                if (BoosterConfig.getBoosterPart(id) == boosterId) {
                    // Endpoint belongs to this booster and not to a remote endpoint.
                    rejectedEndpoints.add(endpoint);
                } else {
                    int hopCount = endpoint.getHopCount() + 1;
                    EndpointInfoImpl internalEndpoint = EndpointInfoImpl.withAddressAndHopCount(endpoint,
                            localAddress(),
                            hopCount);
                    EndpointInfoImpl externalEndpoint = EndpointInfoImpl.withAddressAndHopCount(endpoint,
                            connection.getRemoteAddress(),
                            hopCount);
                    this.externalEndpoints.put(id, externalEndpoint, true);
                    this.internalEndpoints.put(id, internalEndpoint, true);
                    internalEndpoints.add(internalEndpoint);
                    externalEndpoints.add(externalEndpoint);
                }
            }
        }
        if (!internalEndpoints.isEmpty()) {
            Collection<EndpointInfoImpl> out = maskForLeaves(internalEndpoints);
            NodeListMsg message = new NodeListMsg(out);
            broadcastToInternal(message);
            NodeListMsg peerMessage = new NodeListMsg(out);
            sendNodeMessage(peerMessage, connection);
            for (EndpointInfoImpl endpoint : externalEndpoints) {
                notifyNewEndpoint(endpoint);
            }
        }
        if (!rejectedEndpoints.isEmpty()) {
            String message = "Rejected " + rejectedEndpoints.size() +
                    " attempt(s) to register endpoint with me (" + boosterId + ") as owner";
            notifyMessageListeners(message);
            unregisterEndpoints(rejectedEndpoints);
        }
    }

    /**
     * In bridged mode returns copies whose address is SEND_TO_ME_ADDRESS; otherwise returns the
     * same collection unchanged.
     */
    private Collection<EndpointInfoImpl> maskForLeaves(Collection<EndpointInfoImpl> internalEndpoints) {
        if (bridgedMode) {
            Collection<EndpointInfoImpl> out = new ArrayList<EndpointInfoImpl>(internalEndpoints.size());
            for (EndpointInfoImpl info : internalEndpoints) {
                out.add(EndpointInfoImpl.withAddress(info, VNodeAddress.SEND_TO_ME_ADDRESS));
            }
            internalEndpoints = out;
        }
        return internalEndpoints;
    }

    /**
     * The message's size field carries the endpoint id. Both registry entries get the new
     * nickname, description and merged properties; an update from a leaf is sent to all peers, one
     * from a peer is relayed by source rules and sent to all leaves. Unknown ids are only logged.
     */
    private void handleEndpointUpdate(byte[] data,
                                      ConnectionManager connections,
                                      Connection connection)
            throws IOException {
        NamedBlobMsg msg = new NamedBlobMsg(data, connection);
        int endpointId = msg.getSize();
        String nickname = msg.getFirstString();
        String description = msg.getSecondString();
        byte[] properties = msg.getData();

        EndpointInfoImpl externalInfo;
        EndpointInfoImpl internalInfo;
        synchronized (endpointLock) {
            externalInfo = externalEndpoints.get(endpointId);
            internalInfo = internalEndpoints.get(endpointId);
        }
        if (externalInfo == null || internalInfo == null) {
            LOG.warning(logPrefix() + "Cannot update unknown endpoint: " +
                    BoosterConfig.formatEndpointId(endpointId));
        } else {
            externalInfo.setNickname(nickname);
            externalInfo.setDescription(description);
            externalInfo.mergeProperties(properties);

            internalInfo.setNickname(nickname);
            internalInfo.setDescription(description);
            internalInfo.mergeProperties(properties);

            if (connections == internalConnections) {
                sendNodeMessage(msg, null);
            } else {
                sendNodeMessage(msg, connection);
                broadcastToInternal(msg);
            }
            notifyUpdatedEndpoint(externalInfo);
        }
    }

    /**
     * Creates a new guid and id and stores the endpoint locally; no message is sent to leaves or
     * peers here.
     */
    public int registerEndpoint(int protocol,
                                int type,
                                String nickname,
                                String description) {
        String guid = new UuidGenerator().toString();
        int id = nextEndpointId();
        addLocalEndpoint(protocol, type, nickname, description, guid, id);
        return id;
    }

    @Override
    public void registerEndpoint(int protocol, int type, String nickname, String description, String guid, int id) {
        addLocalEndpoint(protocol, type, nickname, description, guid, id);
    }

    /**
     * Stores a local endpoint whose properties record our LAN address as home, the current time
     * and the long version; the internal entry uses localAddress(), the external one our WAN
     * address. Nothing is broadcast.
     */
    public void addLocalEndpoint(int protocol, int type, String nickname, String description, String guid, int id) {
        EndpointAddress endpointAddress = new EndpointAddress(localAddress(), id);
        Properties properties = new Properties();
        properties.setProperty("Booster.homeAddress", getLanConnectionPointAddress().toString());
        properties.setProperty("Booster.connectedSince", String.valueOf(currentTime()));
        properties.setProperty("Version", BoosterConfig.LONG_VERSION);
        byte[] propertySet = PropertiesCodec.encode(properties);
        EndpointInfoImpl localEndpoint = new EndpointInfoImpl(protocol,
                type,
                nickname,
                guid,
                endpointAddress,
                description,
                propertySet);
        EndpointInfoImpl externalEndpoint = EndpointInfoImpl.withAddress(localEndpoint, getWanConnectionPointAddress());
        synchronized (endpointLock) {
            internalEndpoints.put(id, localEndpoint, false);
            externalEndpoints.put(id, externalEndpoint, false);
        }
    }

    /**
     * Tasks run one at a time on the single worker thread in submission order; after shutdown they
     * are dropped by the discard policy.
     */
    public void submitTask(Runnable task) {
        taskExecutor.submit(task);
    }

    @Override
    public void handle(Throwable e) {
        Log.error("BoosterNode.execute", e);
    }

    /**
     * The message's count field carries the target endpoint id and its peer part the guid of the
     * link's origin.
     */
    private void handleLinkRequest(byte[] data,
                                   ConnectionManager connections,
                                   Connection connection)
            throws IOException, InterruptedException {
        ChannelMsg msg = new ChannelMsg(data, connection);
        routeLink(connections,
                connection,
                msg.getCount(),
                msg.getPeer().getGuid());
    }

    /**
     * From a leaf: the source is found by guid and the target by id in the external registry; a
     * target at our WAN address is local and only logged as accepted, otherwise the link is sent
     * to the target's peer. From a peer: the internal registry is used; a target at our LAN side
     * address is looked up again externally and sent on to a peer unless it is our WAN address,
     * otherwise it goes to the leaf. The asserts run only with assertions enabled.
     */
    void routeLink(ConnectionManager connections, Connection connection, int targetId,
                   String linkOriginGuid) throws IOException, InterruptedException {
        if (connections == internalConnections) {
            EndpointInfoImpl sourceEndpoint;
            EndpointInfoImpl targetEndpoint;
            synchronized (endpointLock) {
                assert internalEndpoints.findByGuid(linkOriginGuid) != null :
                        "Link message from unknown endpoint";
                sourceEndpoint = externalEndpoints.findByGuid(linkOriginGuid);
                targetEndpoint = externalEndpoints.get(targetId);
            }
            if (sourceEndpoint == null) {
                LOG.warning(logPrefix() + "Link failed (unknown source endpoint) on " +
                        connection + "from " + linkOriginGuid + " to " +
                        BoosterConfig.formatEndpointId(targetId));
            } else if (targetEndpoint == null) {
                LOG.warning(logPrefix() + "Link failed (unknown endpoint) from " +
                        connection + " to " + BoosterConfig.formatEndpointId(targetId));
            } else {
                ChannelMsg msg = new ChannelMsg(targetId, sourceEndpoint);
                VNodeAddress targetAddress = targetEndpoint.getAddress();
                if (targetAddress == VNodeAddress.NO_ADDRESS) {
                    LOG.warning(logPrefix() + "Link failed from " + connection + " to " +
                            BoosterConfig.formatEndpointId(targetId));
                } else if (targetAddress.equals(getWanConnectionPointAddress())) {
                    LOG.info(logPrefix() + "Link request from " + connection + " to " +
                            BoosterConfig.formatEndpointId(targetId) + " was accepted");
                } else {
                    // On the leaf side send failures are logged; on the peer side below they
                    // propagate to the caller.
                    try {
                        Connection targetConnection =
                                externalConnections.connectTo(targetAddress);
                        targetConnection.send(msg);
                        LOG.info(logPrefix() + "Link request from " + connection + " to " +
                                BoosterConfig.formatEndpointId(targetId) +
                                " forwarded to " + targetConnection);
                    } catch (IOException e) {
                        LOG.warning(logPrefix() + "Link failed from " + connection + " to " +
                                BoosterConfig.formatEndpointId(targetId) + ": " + e.toString());
                    } catch (InterruptedException e) {
                        // Ignored.
                    }
                }
            }
        } else {
            EndpointInfoImpl sourceEndpoint;
            EndpointInfoImpl targetEndpoint;
            synchronized (endpointLock) {
                assert externalEndpoints.findByGuid(linkOriginGuid) != null :
                        "Link message from unknown endpoint";
                sourceEndpoint = internalEndpoints.findByGuid(linkOriginGuid);
                targetEndpoint = internalEndpoints.get(targetId);
            }
            if (sourceEndpoint == null) {
                LOG.warning(logPrefix() + "Link failed (unknown source endpoint) on " +
                        connection + "from " + linkOriginGuid + " to " +
                        BoosterConfig.formatEndpointId(targetId));
            } else if (targetEndpoint == null) {
                LOG.warning(logPrefix() + "Link failed (unknown target endpoint) on " +
                        connection + "from " + linkOriginGuid + " to " +
                        BoosterConfig.formatEndpointId(targetId));
            } else {
                VNodeAddress targetAddress = targetEndpoint.getAddress();
                ConnectionManager connectionManager = internalConnections;
                if (VNodeAddress.isSameAddress(targetAddress, getLanConnectionPointAddress())) {
                    synchronized (endpointLock) {
                        assert internalEndpoints.findByGuid(linkOriginGuid) != null :
                                "Link message from unknown endpoint";
                        sourceEndpoint = externalEndpoints.findByGuid(linkOriginGuid);
                        targetEndpoint = externalEndpoints.get(targetId);
                    }
                    if (targetEndpoint == null) {
                        LOG.warning(logPrefix() + "Link failed (unknown endpoint) from " +
                                connection + " to " + BoosterConfig.formatEndpointId(targetId));
                        return;
                    }
                    targetAddress = targetEndpoint.getAddress();
                    if (VNodeAddress.isSameAddress(targetAddress,
                            getWanConnectionPointAddress())) {
                        LOG.info(logPrefix() + "Link request from " + connection + " to " +
                                BoosterConfig.formatEndpointId(targetId) + " was accepted");
                        return;
                    }
                    connectionManager = externalConnections;
                }
                ChannelMsg msg = new ChannelMsg(targetId, sourceEndpoint);
                if (targetAddress == VNodeAddress.NO_ADDRESS) {
                    LOG.warning(logPrefix() + "Link failed from " + connection + " to " + targetId);
                } else {
                    Connection targetConnection = connectionManager.connectTo(targetAddress);
                    targetConnection.send(msg);
                    LOG.info(logPrefix() + "Link request from " + connection + " to " +
                            BoosterConfig.formatEndpointId(targetId) +
                            " forwarded to " + targetConnection);
                }
            }
        }
    }

    /**
     * Removes each id from both registries and the route cache, notifying listeners only for ids
     * that were known, then forwards the full id list: to all peers when it came from a leaf, by
     * relay rules when it came from a peer, and to all leaves in both cases.
     */
    private void handleEndpointsRemoved(byte[] data,
                                        ConnectionManager connections,
                                        Connection connection)
            throws IOException {
        IntArrayMsg msg = new IntArrayMsg(data, connection);
        int[] endpointIds = msg.getValues();
        synchronized (endpointLock) {
            for (int endpointId : endpointIds) {
                EndpointInfo endpoint = internalEndpoints.remove(endpointId);
                externalEndpoints.remove(endpointId);
                if (endpoint != null) {
                    endpointConnections.remove(endpoint.getId());
                    notifyLostEndpoint(endpoint);
                }
            }
        }
        IntArrayMsg out = new IntArrayMsg(endpointIds);
        if (connections == internalConnections) {
            sendNodeMessage(out, null);
            broadcastToInternal(out);
        } else {
            sendNodeMessage(out, connection);
            broadcastToInternal(out);
        }
    }

    /**
     * Leaves search the internal registry first and fall back to the external one; peers search
     * only the external registry. Only a successful lookup gets a reply.
     */
    private void handleLocateByName(byte[] data,
                                    ConnectionManager connections,
                                    Connection connection)
            throws IOException, InterruptedException {
        SetTextMsg msg = new SetTextMsg(data, connection);
        String name = msg.getText();
        EndpointInfoImpl endpoint = null;
        synchronized (endpointLock) {
            if (connections == internalConnections) {
                endpoint = internalEndpoints.findByName(name);
            }
            if (endpoint == null) {
                endpoint = externalEndpoints.findByName(name);
            }
        }
        if (endpoint != null) {
            LOG.info(logPrefix() + "Locate succeeded: " + endpoint);
            sendEndpointInfo(connection, endpoint, 1);
        } else {
            LOG.info(logPrefix() + "Locate failed: " + name);
        }
    }

    /**
     * Same search order as handleLocateByName, keyed by guid; a miss is only logged.
     */
    private void handleLocateByGuid(byte[] data,
                                    ConnectionManager connections,
                                    Connection connection)
            throws IOException, InterruptedException {
        SetNameMsg msg = new SetNameMsg(data, connection);
        String guid = msg.getName();
        EndpointInfoImpl endpoint = null;
        synchronized (endpointLock) {
            if (connections == internalConnections) {
                endpoint = internalEndpoints.findByGuid(guid);
            }
            if (endpoint == null) {
                endpoint = externalEndpoints.findByGuid(guid);
            }
        }
        if (endpoint != null) {
            LOG.info(logPrefix() + "Locate succeeded: " + endpoint);
            sendEndpointInfo(connection, endpoint, 1);
        } else {
            LOG.info(logPrefix() + "Locate failed: " + guid);
        }
    }

    /**
     * Cancels periodic tasks before closing the managers, then waits up to 10 seconds for queued
     * tasks to finish before clearing registries and peers, so queued handlers do not run against
     * already cleared state for that window.
     */
    @Override
    public void shutdown() {
        String msg = "Booster " + boosterName + " shutting down";
        logAndNotify(LogEvent.Level.INFO, msg);

        shuttingDown = true;
        for (TimerTask timerTask : timerTasks) {
            timerTask.cancel();
        }
        timerTasks.clear();
        externalConnections.close();
        internalConnections.close();
        taskExecutor.shutdown();
        try {
            taskExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (endpointLock) {
            externalEndpoints.clear();
            internalEndpoints.clear();
        }
        peers.clear();
        initialized = false;
        LOG.info(logPrefix() + "Shutdown complete");
    }

    @Override
    public void reset() {
        externalConnections.disconnectAll();
        synchronized (endpointLock) {
            internalEndpoints.clear();
            externalEndpoints.clear();
        }
    }

    /**
     * Prefix "name(id): " used in every log line.
     */
    private String logPrefix()
    {
        return boosterName + "(" + boosterId + "): ";
    }

    @Override
    public String toString() {
        return "BoosterNode{" +
                "_boosterId=" + boosterId +
                ", _name='" + boosterName + '\'' +
                '}';
    }

    @Override
    public String getName() {
        return boosterName;
    }

    @Override
    public int getBoosterId() {
        return boosterId;
    }

    public boolean isChildBooster() {
        return childBooster;
    }

    @Override
    public PeerBooster getBoosterPeer(String peerName) {
        return peers.get(peerName);
    }

    /**
     * Finds the target by nickname in the external registry and requires the protocol number that
     * isBoosterProtocol also tests; otherwise an IllegalArgumentException is thrown.
     */
    @Override
    public void sendExec(String code, String peerName) {
        EndpointInfoImpl endpoint = externalEndpoints.findByName(peerName);
        if (endpoint == null) {
            throw new IllegalArgumentException("Unknown booster");
        }
        if (endpoint.getProtocol() != 3) {
            throw new IllegalArgumentException("Endpoint is not a booster");
        }
        boosterEndpoint.exec(code, endpoint.getId());
    }

    /**
     * Returns the round trip in milliseconds, Long.MIN_VALUE when the peer has no connection, and
     * Long.MAX_VALUE when no pong arrives within about 9.5 seconds. The wait ends on the next pong
     * recorded by handlePongNotify, which carries no peer identity.
     */
    @Override
    public long ping(PeerBooster peer)
            throws IOException, InterruptedException {
        synchronized (pongMonitor) {
            lastPongTime = 0;
        }
        Connection connection = ((PeerState) peer).getConnection();
        if (connection == null) {
            return Long.MIN_VALUE;
        }
        long t1 = currentTime();
        // Deadline 500 ms short of the 10 s wait, for example t1 = 0 gives 9500; the loop also
        // guards against spurious wake-ups by re-checking both conditions.
        long when = t1 + 10000 - 500;
        connection.send(new PingMsg());
        synchronized (pongMonitor) {
            try {
                while (lastPongTime == 0 && currentTime() < when) {
                    pongMonitor.wait(10000);
                }
            } catch (InterruptedException e) {
                // Ignore
            }
            return lastPongTime == 0 ? Long.MAX_VALUE : lastPongTime - t1;
        }
    }

    /**
     * Endpoint messages and the code handled by dispatchCore run on the receiving thread; every
     * other code is queued as a MessageTask and handled in arrival order on the single task
     * thread. I/O failures are logged and do not propagate to the connection.
     */
    private void receiveMessage(final byte[] data,
                                final ConnectionManager connections,
                                final Connection connection) {
        try {
            short messageCode = NodeMsg.getMessageCode(data);
            LOG.fine(logPrefix() + "Received message: " + messageCode);
            if (EndpointMessage.isEndpointMessage(messageCode)) {
                handleEndpointMessage(data, connections, connection);
            } else if (!dispatchCore(data, connections, connection, messageCode)) {
                submitTask(new MessageTask(data, connections, connection, messageCode));
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, logPrefix() + "Exception while handling message", e);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 2008 goes to handleBoosterHello on the calling thread, ahead of any tasks still queued;
     * false sends the message to the task executor.
     */
    private boolean dispatchCore(byte[] data,
                                 final ConnectionManager connections,
                                 final Connection connection,
                                 int messageCode)
            throws InterruptedException, IOException {
        switch (messageCode) {
            case 2008:
                handleBoosterHello(data, connections, connection);
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps each control message code to its handler on the task thread; an unknown code is logged
     * with its raw bytes and the source connection.
     */
    private void routeMessage(final byte[] data,
                              final ConnectionManager connections,
                              final Connection connection,
                              int messageCode)
            throws InterruptedException, IOException {
        switch (messageCode) {
            case 2001:
                handleLocateByName(data, connections, connection);
                break;
            case 2002:
                handleLocateByGuid(data, connections, connection);
                break;
            case 2003:
                handleBoosterUpdate(data, connections, connection);
                break;
            case 2004:
                handleRegister(data, connections, connection);
                break;
            case 2005:
                handleRegisterRequest(data, connections, connection);
                break;
            case 2006:
                handleLinkRequest(data, connections, connection);
                break;
            case 2007:
                handleEndpointsRemoved(data, connections, connection);
                break;
            case 2009:
                handleJoin(data, connections, connection);
                break;
            case 2011:
                handlePing(data, connections, connection);
                break;
            case 2012:
                handlePongNotify(data, connections, connection);
                break;
            case 2013:
                handleEndpointUpdate(data, connections, connection);
                break;
            case 2014:
                handlePong(data, connections, connection);
                break;
            case 2015:
                handleNamedRegisterRequest(data, connections, connection);
                break;
            case 2017:
                handleRegisterList(data, connections, connection);
                break;
            case 2018:
                handleMasterList(data, connections, connection);
                break;
            default:
                LOG.warning(logPrefix() + "Unknown message type: " + messageCode + " in " + Arrays.toString(data));
                LOG.warning(logPrefix() + "Received from " + connection);
                break;
        }
    }

    public String getAllowedRanges() {
        // Text form of the leaf filters, as parsed in applyNetworkSettings.
        return allowedNodes.toString();
    }

    public String getDeniedRanges() {
        return deniedNodes.toString();
    }

    /**
     * Events between the given positions of the ring buffer; a range the buffer cannot serve is
     * logged and answered with an empty list.
     */
    public List<LogEvent> getEvents(int from, int to) {
        try {
            return eventLog.getRange(from, to);
        } catch (ArrayIndexOutOfBoundsException e) {
            LOG.warning("Failed to get events: " + e.toString());
            return Collections.emptyList();
        }
    }

    /**
     * Id that the next logged event will receive.
     */
    public int getEventUpperBound() {
        return eventLog.getUpperBound();
    }

    public Set<String> getHandshakeInfo() {
        // Read-only view of the live handshake set.
        return Collections.unmodifiableSet(handshakeInfo);
    }

    public String getSecurityLevelName() {
        return securityLevel.toString();
    }

    /**
     * Only meaningful at AUTHENTICATED: a "master" alias gives Master, a missing "booster" alias
     * or a certificate whose basic constraints are -1 (not a CA) gives None, otherwise
     * Intermediate. Other levels and key store errors give "-".
     */
    public String getAuthRole() {
        if (securityLevel == SecurityLevel.AUTHENTICATED) {
            try {
                if (certificateStore.containsAlias("master")) {
                    return "Master";
                }
                if (!certificateStore.containsAlias("booster")
                        || certificateStore.getCertificate("booster").getBasicConstraints() == -1) {
                    return "None";
                }
                return "Intermediate";
            } catch (KeyStoreException e) {
                LOG.log(Level.WARNING, "Error accessing keystore: " + e.toString());
                return "-";
            }
        }
        return "-";
    }

    /**
     * Callbacks shared by both connection managers; the manager argument tells each callback which
     * side the event came from.
     */
    private class ConnectionHandler
            implements ConnectionCallbacks {

        @Override
        public void onBytesReceived(byte[] data,
                                    ConnectionManager connections,
                                    Connection connection) {
            receiveMessage(data, connections, connection);
        }

        /**
         * Cleanup is queued on the task thread so it is ordered with message handling. A lost leaf
         * removes and purges its endpoints; a lost peer is detached, and in that case no
         * lost-endpoint notifications are raised from here.
         */
        @Override
        public void onConnectionLost(final ConnectionManager connections,
                                     final Connection connection) {
            submitTask(new Runnable() {
                @Override
                public void run() {
                    VNodeAddress address = connection.getRemoteAddress();
                    LOG.info(logPrefix() + "Connection lost: " + connection);
                    logAndNotify(LogEvent.Level.WARNING, "Connection lost: " + connection);
                    Set<EndpointInfoImpl> removed;
                    if (connections == internalConnections) {
                        removed = removeEndpointsOf(address);
                    } else {
                        detachConnection(connection);
                        removed = Collections.emptySet();
                    }

                    for (EndpointInfo endpoint : removed) {
                        notifyLostEndpoint(endpoint);
                    }
                }
            });
        }

        /**
         * Decides whether to admit a new connection. Peers are checked in order for licence,
         * disabled WAN, loopback by guid, leaf name, missing or duplicate id, promiscuous level,
         * security level compatibility, and finally by name or host; leaves are checked for
         * licence, bridged mode support and address filters. deny and reject are distinct results
         * chosen per check.
         */
        @Override
        public AcceptResult acceptPeer(ConnectionManager manager,
                                       VNodeAddress newPeerAddress,
                                       Set<String> connectionProperties,
                                       String leafName,
                                       boolean initiator,
                                       String remoteGuid) {
            if (newPeerAddress == null) {
                LOG.severe("New peer address == null");
            }
            String action = "Connect: ";
            String context = "accepting on " + newPeerAddress;
            // The wording of log lines depends on which side started the connection.
            if (!initiator) {
                action = "Accept: ";
                context = "connecting from " + newPeerAddress;
            }

            String peerNameTag = "BoosterName=";
            String newPeerHost = newPeerAddress.getHost();
            if (newPeerHost == null) {
                LOG.severe(logPrefix() + action + "Host address is null");
                notifyPeerRejected("<Unknown>", "Host address is null");
                return AcceptResult.reject("Host address is null");
            }

            if (manager == externalConnections) {
                String peerName = KeyValueSets.getValue(connectionProperties, peerNameTag);
                if (!licenseChecker.isAvailable()) {
                    String msg = action + "Rejecting peer " + peerName + " due to no valid license";
                    LOG.log(Level.WARNING, logPrefix() + msg);
                    logAndNotify(LogEvent.Level.WARNING, msg);
                    notifyPeerRejected(peerName, "No valid license");
                    return AcceptResult.deny("Rejecting connection due to no valid license");
                }
                if (Boolean.getBoolean("se.zalvivex.booster.disableWan")) {
                    LOG.log(Level.WARNING, logPrefix() + action +
                            "Rejecting peer due to disabled wan");
                    return AcceptResult.reject("Rejecting peer due to disabled wan");
                }

                // A remote guid equal to our own external guid means the connection came back to
                // this node.
                if (remoteGuid.equalsIgnoreCase(externalConnections.getGuid())) {
                    LOG.log(Level.WARNING, logPrefix() + action +
                            "Rejecting loopback connection " +
                            "(incorrect peer config or bad port forwarding)");
                    return AcceptResult.reject("Rejecting loopback connection " +
                            "(incorrect peer config or bad port forwarding)");
                }

                // A non-empty leaf name means a leaf is trying the peer port.
                if (!leafName.equals("")) {
                    LOG.log(Level.WARNING, logPrefix() + action +
                            "Aborting Leaf connecting to external port from " + newPeerAddress);
                    return AcceptResult.reject("Aborting Leaf connecting to external port");
                }
                boolean isChildConnection = connectionProperties.contains("BoosterType=Child");
                // -1 is treated below as a missing id.
                int peerId = BoosterUtils.parseInt(KeyValueSets.getValue(connectionProperties, "BoosterId="), -1);

                String actionContext = action + "Checking peer " + peerName + " " + context;
                LOG.info(logPrefix() + actionContext);

                if (peerId == -1) {
                    String msg = action + "Rejecting peer " + peerName +
                            " with missing id " + context;
                    LOG.warning(logPrefix() + msg);
                    logAndNotify(LogEvent.Level.WARNING, msg);
                    return AcceptResult.reject("Rejecting peer with missing id");
                }

                // Without rejectDuplicateIds a duplicate id is only logged, and the checks
                // continue.
                if (peerId == boosterId) {
                    if (rejectDuplicateIds) {
                        String msg = action + "Rejecting peer " + peerName +
                                " with duplicate id " + peerId + " (used by me) " + context;
                        LOG.warning(logPrefix() + msg);
                        logAndNotify(LogEvent.Level.WARNING, msg);
                        return AcceptResult.reject("Rejecting peer with duplicate id");
                    }
                    String msg = action + "Detecting peer " + peerName +
                            " with duplicate id " + peerId + " (used by me) " + context;
                    LOG.warning(logPrefix() + msg);
                    logAndNotify(LogEvent.Level.WARNING, msg);
                }

                PeerState existing = findPeerByBoosterId(peerId);
                if (existing != null) {
                    if (rejectDuplicateIds) {
                        String msg = action + "Rejecting peer " + peerName + " with duplicate id " + peerId +
                                " (used by " + existing.getName() + ") " + context;
                        LOG.warning(logPrefix() + msg);
                        logAndNotify(LogEvent.Level.WARNING, msg);
                        notifyPeerRejected(peerName, "Duplicate id '" + peerId + "'");
                        return AcceptResult.reject("Rejecting peer with duplicate id");
                    }
                    String msg = action + "Detecting peer " + peerName + " with duplicate id " + peerId +
                            " (used by " + existing.getName() + ") " + context;
                    LOG.warning(logPrefix() + msg);
                    logAndNotify(LogEvent.Level.WARNING, msg);
                }
                // PROMISCUOUS accepts after the duplicate checks, without checking security levels
                // or peer identity.
                if (securityLevel == SecurityLevel.PROMISCUOUS) {
                    String msg = action + "Promiscuous mode accepting unknown peer " +
                            peerName + " with id " + peerId + " " + context;
                    LOG.warning(logPrefix() + msg);
                    logAndNotify(LogEvent.Level.WARNING, msg);
                    return AcceptResult.accept();
                }
                // A peer that sends no security level is treated as OPEN.
                SecurityLevel otherSecurityLevel =
                        SecurityLevel.find(KeyValueSets.getValue(connectionProperties, "SecurityLevel="), SecurityLevel.OPEN);
                if (!isSecurityCompatible(otherSecurityLevel, securityLevel)) {
                    String msg = action + "Rejecting peer " + peerName + " due to mismatched security levels "
                            + "(" + securityLevel + " != " + otherSecurityLevel + ")";
                    LOG.warning(logPrefix() + msg);
                    logAndNotify(LogEvent.Level.WARNING, msg);
                    notifyPeerRejected(peerName, "Mismatched security levels");
                    return AcceptResult.deny("Mismatched security levels");
                }
                // Peers that announce a name are checked against the peer map; nameless ones only
                // by host.
                if (peerName != null) {
                    return checkKnownPeer(newPeerAddress, peerName, action, context);
                } else {
                    return checkRecognizedPeer(newPeerAddress, action, context);
                }
            } else {
                // Leaves need a licence too.
                if (!licenseChecker.isAvailable()) {
                    String msg = action + "Rejecting leaf " + context + " due to no valid license";
                    LOG.log(Level.WARNING, logPrefix() + msg);
                    logAndNotify(LogEvent.Level.WARNING, msg);
                    return AcceptResult.deny("Rejecting connection due to no valid license");
                }
                // In bridged mode leaves must announce CAP_SUPPORT_BRIDGED_MODE, since they will
                // receive masked addresses.
                if (bridgedMode && !connectionProperties.contains("CAP_SUPPORT_BRIDGED_MODE")) {
                    LOG.log(Level.WARNING, logPrefix() + "Rejecting Leaf " + context +
                            " that doesn't support bridged mode");
                    return AcceptResult.reject("Rejecting leaf that doesn't support bridged mode");
                }
                return checkNodeAddress(action, context, newPeerHost);
            }
        }

        @Override
        public void rejectPeer(String peerName, String reason) {
            String msg = "Rejecting peer " + peerName + ": " + reason;
            LOG.warning(logPrefix() + msg);
            logAndNotify(LogEvent.Level.WARNING, msg);
            notifyPeerRejected(peerName, "Rejecting peer '" + peerName + "'");
        }

        /**
         * Unknown and hidden peers are refused; non-direct peers are accepted without an address
         * check. A direct peer must have a resolved host equal to the connecting host, except that
         * both being local addresses also counts as a match.
         */
        protected AcceptResult checkKnownPeer(VNodeAddress newPeerAddress,
                                              String peerName,
                                              String action,
                                              String context) {
            PeerState state = peers.get(peerName);
            if (state == null) {
                String msg = action + "Rejecting unknown peer " + peerName + " " + context;
                LOG.warning(logPrefix() + msg);
                logAndNotify(LogEvent.Level.WARNING, msg);
                notifyPeerRejected(peerName, "Unknown peer '" + peerName + "'");
                return AcceptResult.reject("Rejecting unknown peer");
            }
            if (state.isHidden()) {
                String msg = action + "Rejecting disabled peer " + peerName + " " + context;
                LOG.warning(logPrefix() + msg);
                logAndNotify(LogEvent.Level.WARNING, msg);
                notifyPeerRejected(peerName, "Disabled peer '" + peerName + "'");
                return AcceptResult.reject("Rejecting disabled peer");
            }
            if (!state.isDirect()) {
                LOG.severe(logPrefix() + action + "Accepting indirect (child) booster " + peerName + " " +
                        context);
                return AcceptResult.accept();
            }

            VNodeAddress address = state.getResolvedAddress();
            String msg = action + "Rejecting unauthorized peer (" + peerName + ") " + context;
            if (address == null) {
                LOG.severe(logPrefix() + action + "Resolved address == null for " + state);
                LOG.warning(logPrefix() + msg);
                logAndNotify(LogEvent.Level.WARNING, msg);
                notifyPeerRejected(peerName, "Cannot resolve address");
                return AcceptResult.reject("Rejecting peer due to unresolved address");
            }
            String host = address.getHost();
            if (host == null) {
                LOG.severe(logPrefix() + action + "Host address == null for " + state +
                        " " + address);
                LOG.warning(logPrefix() + msg);
                logAndNotify(LogEvent.Level.WARNING, msg);
                notifyPeerRejected(peerName, "Missing host address");
                return AcceptResult.reject("Missing host address");
            }
            String peerHost = newPeerAddress.getHost();
            if (peerHost == null) {
                LOG.severe(logPrefix() + action + "Host address == null for " + state + " " +
                        peerHost);
                LOG.warning(logPrefix() + msg);
                logAndNotify(LogEvent.Level.WARNING, msg);
                notifyPeerRejected(peerName, "Missing host");
                return AcceptResult.reject("Missing host");
            }
            if (!host.equals(peerHost)) {
                try {
                    if (LocalAddresses.isLocal(peerHost) && LocalAddresses.isLocal(host)) {
                        return AcceptResult.accept();
                    }
                } catch (UnknownHostException e) {
                    // Ignore.
                }
                msg = action + "Rejecting peer " + peerName + " due to address mismatch " + context;
                String msg2 = action + "Expected " + host + ", Actual: " + peerHost;
                LOG.warning(logPrefix() + msg);
                LOG.warning(logPrefix() + msg2);
                logAndNotify(LogEvent.Level.WARNING, msg);
                logAndNotify(LogEvent.Level.WARNING, msg2);
                notifyPeerRejected(peerName, "Rejecting '" + peerName + "' due to address mismatch");
                return AcceptResult.reject("Address mismatch");
            }
            return AcceptResult.accept();
        }

        /**
         * Accepts when any peer's resolved host equals the connecting host; peers without a
         * resolved address are skipped.
         */
        protected AcceptResult checkRecognizedPeer(VNodeAddress newPeerAddress,
                                                   String action,
                                                   String context) {
            String peerHost = newPeerAddress.getHost();
            for (PeerState state : peers.values()) {
                VNodeAddress address = state.getResolvedAddress();
                if (address == null) {
                    continue;
                }
                String host = address.getHost();
                if (host == null || !host.equals(peerHost)) {
                    continue;
                }
                return AcceptResult.accept();
            }
            String msg = action + "Rejecting unrecognized peer " + context;
            LOG.warning(logPrefix() + msg);
            logAndNotify(LogEvent.Level.WARNING, msg);
            notifyPeerRejected("<unknown>", "Unrecognized peer '" + context + "'");
            return AcceptResult.reject("Unrecognized peer");
        }

        protected AcceptResult checkNodeAddress(String action,
                                                String context,
                                                String peer) {
            try {
                InetAddress addr = InetAddress.getByName(peer);
                if (deniedNodes.contains(addr)) {
                    logAndNotify(LogEvent.Level.WARNING, action + "Rejecting denied node " + context);
                    return AcceptResult.reject("Rejecting denied node");
                }
                if (allowedNodes.contains(addr)) {
                    return AcceptResult.accept();
                }
                logAndNotify(LogEvent.Level.WARNING, action + "Rejecting unauthorized node " + context);
                return AcceptResult.reject("Rejecting unauthorized node");
            } catch (UnknownHostException e) {
                logAndNotify(LogEvent.Level.WARNING, action + "Rejecting unknown node " + context);
                return AcceptResult.reject("Rejecting unknown node");
            }
        }
    }

    /**
     * PROMISCUOUS, ACQUAINTED and OPEN are mutually compatible, while ENCRYPTED and AUTHENTICATED
     * each match only themselves; for example OPEN with ACQUAINTED passes and ENCRYPTED with OPEN
     * fails.
     */
    private boolean isSecurityCompatible(SecurityLevel otherLevel, SecurityLevel myLevel) {
        switch (myLevel) {
            case PROMISCUOUS:
                //fall through
            case ACQUAINTED:
                //fall through
            case OPEN:
                return otherLevel == SecurityLevel.PROMISCUOUS
                        || otherLevel == SecurityLevel.ACQUAINTED
                        || otherLevel == SecurityLevel.OPEN;
            case ENCRYPTED:
                return otherLevel == SecurityLevel.ENCRYPTED;
            case AUTHENTICATED:
                return otherLevel == SecurityLevel.AUTHENTICATED;
            default:
                return false;
        }
    }

    /**
     * Writes to the event log and notifies listeners with the same text.
     */
    private void logAndNotify(LogEvent.Level level, String message) {
        logEvent(level, message, boosterId);
        notifyMessageListeners(message);
    }

    /**
     * The event's id is taken from the buffer's upper bound at insertion, so the read and the add
     * share one hold of the eventLog monitor to keep ids unique.
     */
    private void logEvent(LogEvent.Level level, String message, int boosterId) {
        long timestamp = currentTime();
        synchronized (eventLog) {
            appendLogEvent(level, message, boosterId, timestamp);
        }
    }

    private void appendLogEvent(LogEvent.Level level, String message, int boosterId, long timestamp) {
        eventLog.add(new LogEvent(eventLog.getUpperBound(),
                level,
                message,
                boosterId,
                timestamp));
    }

    /**
     * Installed as the message sink of a peer's first connection; it compares each message's
     * sequence number with the peer's expectation and logs a positive gap as lost packets and a
     * negative one as duplicates.
     */
    private class PeerSequenceTracker
            implements ConnectionObserver {
        private final PeerState peer;

        public PeerSequenceTracker(PeerState peerState) {
            peer = peerState;
        }

        @Override
        public int getCount() {
            return peer.getMessageCount();
        }

        @Override
        public void onMessage(NodeMsg message) {
            // The expected number is read before computeSeqGap and again after it, so the warning
            // shows both values.
            int expected = peer.getSeqNumber();
            int actual = message.getMessageSeq();
            int gap = peer.computeSeqGap(message);
            if (gap > 0) {
                logAndNotify(LogEvent.Level.WARNING, "WARNING: Expected " + expected +
                        ", received " + actual + " from " + peer.getName() +
                        ", expecting " + peer.getSeqNumber());
                logAndNotify(LogEvent.Level.WARNING, "WARNING: " + gap + " packet(s) lost in " +
                        "transit from " + peer.getName());
            } else if (gap < 0) {
                logAndNotify(LogEvent.Level.WARNING, "WARNING: Expected " + expected +
                        ", received " + actual + " from " + peer.getName() +
                        ", expecting " + peer.getSeqNumber());
                logAndNotify(LogEvent.Level.WARNING, "WARNING: " + -gap + " packet(s) duplicated from " +
                        peer.getName());
            }
        }
    }

    /**
     * Carries one received control message onto the task thread, where routeMessage handles it;
     * exceptions are printed, not rethrown, so the worker thread keeps running.
     */
    private class MessageTask
            implements Runnable {
        private final byte[] payload;
        private final ConnectionManager acceptor;
        private final Connection connection;
        private final int messageCode;

        public MessageTask(byte[] payload,
                           ConnectionManager acceptor,
                           Connection connection,
                           int messageCode) {
            this.payload = payload;
            this.acceptor = acceptor;
            this.connection = connection;
            this.messageCode = messageCode;
        }

        @Override
        public void run() {
            try {
                routeMessage(payload, acceptor, connection, messageCode);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Minimal predicate used for filtering connections.
     */
    private interface EndpointPredicate<S> {
        boolean test(S t);
    }
}
