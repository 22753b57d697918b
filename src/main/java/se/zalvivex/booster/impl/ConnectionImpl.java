/*
 * Runs one node-to-node link over a TCP socket. connect or attach sets up the socket and its data
 * streams. Then startSession (client side) or acceptConnection (server side) takes the peer's UDP
 * address and guid from the greeting, may upgrade the socket to TLS, marks the link CONNECTED and
 * starts a reader and a writer daemon thread. Senders put copies of message bytes on an outbound
 * queue, and the writer drains it in batches, stamps sequence numbers and writes each batch either
 * raw or as one gzip bundle behind a four-byte marker and a length. The reader recognises that
 * marker, unpacks bundles or reads single framed messages, and hands each message to the filter,
 * the listeners, the observer and the callback. The shared state field steers both loops: CLOSING
 * stops the reader and makes remote-close handling run once, and close() stops both threads under
 * the lock.
 */
package se.zalvivex.booster.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import se.zalvivex.booster.ConnectionInfo;
import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.config.SecurityLevel;
import se.zalvivex.booster.impl.message.RegisterAckMsg;
import se.zalvivex.booster.impl.message.RegisterMsg;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.BoosterUtils;
import se.zalvivex.booster.util.ByteCodec;
import se.zalvivex.booster.util.DebugLog;
import se.zalvivex.booster.util.IoUtils;
import se.zalvivex.booster.util.LimitedInputStream;
import se.zalvivex.booster.util.PartitionedBlockingQueue;
import se.zalvivex.booster.util.PartitionedBlockingQueue2;
import se.zalvivex.booster.util.ThreadJoiner;

/**
 * Manages a single node to socket connection.
 */
class ConnectionImpl implements Connection {

    /**
     * Ids start at 1 and each instance takes the next one, so 0 is free to mean "no source
     * connection" in sourceIdOf and in the queue partitioning.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);
    private final ConnectionCallback messageReceiver;
    private final VNodeAddress udpAddress;
    private final int sendBufferSize;
    private final TransportEndpoint endpoint;
    /**
     * Stays NO_ADDRESS on an attached socket until acceptConnection supplies the peer address;
     * connect sets it to the dialled address.
     */
    private VNodeAddress remoteAddress = VNodeAddress.NO_ADDRESS;
    /**
     * Guards the switch to CONNECTED together with thread start, and the whole of close(), so the
     * two cannot interleave.
     */
    private final Object lock = new Object();
    private Socket socket;
    private final VNodeAddress localAddress;
    /**
     * Set by updateAddresses from the configured ports, unlike getLocalAddress, which reports the
     * socket's real port; boundUdpAddress becomes null rather than NO_ADDRESS when no UDP address
     * is configured.
     */
    private VNodeAddress boundAddress = VNodeAddress.NO_ADDRESS;
    private VNodeAddress boundUdpAddress = VNodeAddress.NO_ADDRESS;
    /**
     * Read by both worker threads and by senders; a message is only queued while the state is
     * CONNECTED or CONNECTING.
     */
    private ConnectionInfo.State state = ConnectionInfo.State.DISCONNECTED;
    /**
     * Copy-on-write, so the notification loops on the reader and writer threads can iterate while
     * other threads add or clear listeners.
     */
    private final List<TrafficListener> listeners = new CopyOnWriteArrayList<>();
    private static final Logger LOGGER = Logger.getLogger(ConnectionImpl.class.getName());
    private SocketReader reader;
    private SocketWriter writer;
    /**
     * Holds OutgoingMessage copies between senders and the single writer thread; its capacity
     * bounds how far senders can run ahead before offer or put blocks.
     */
    private final BlockingQueue<OutgoingMessage> outboundQueue;
    /**
     * Both streams are replaced by setupStreams when TLS is activated; the worker threads read
     * these fields once at start, so the swap must happen before startThreads.
     */
    private DataInputStream input;
    private DataOutputStream output;
    /**
     * True only after setCapabilities finds zipping allowed here and CAP_ZIPPED_BUNDLES offered by
     * the peer; the writer reads it for every batch.
     */
    private boolean bundlingEnabled;
    private final boolean bufferedInput;
    private final int inputBufferSize;
    private final boolean bufferedOutput;
    private final int outputBufferSize;
    /**
     * Written as raw bytes before each compressed bundle; the reader compares the first four bytes
     * of each frame with magicHash, which comes from the same codec, so both sides agree whatever
     * byte order it uses.
     */
    private static final byte[] MAGIC = { 'B', 'Z', 'T', 'R' };
    private static final int magicHash = ByteCodec.readInt(MAGIC);
    /**
     * Minimum total size in bytes of a drained batch before the batch is sent compressed.
     */
    private final int zipThreshold;
    /**
     * Milliseconds: the socket read timeout during the TLS handshake, doubled as the wait for the
     * handshake-completed event.
     */
    private final int handshakeTimeout;

    /**
     * Set from a system property; makes the writer print the size and time of each bundle.
     */
    private static final boolean TRACE_ZIP = Boolean.getBoolean("se.zalvivex.booster.traceZip");

    private final SSLSocketFactory sslSocketFactory;
    /**
     * TLS protocol name after a successful handshake; "-" while no security layer is set up.
     */
    private String security = "-";
    private final boolean zipAllowed;
    private final ConnectionConfig options;
    /**
     * Parsed from the greeting; the target of the datagrams that queue sends when not in stream
     * mode.
     */
    private InetAddress remoteUdpAddress;
    private int remoteUdpPort;
    private String remoteGuid;
    /**
     * Chooses in queue() between the sequenced TCP queue and direct UDP datagrams.
     */
    private final boolean streamMode;
    private final String localGuid;
    /**
     * True on the side that called startSession, false after acceptConnection.
     */
    private boolean outgoing;

    /**
     * Immutable set of socket, queue and stream tunables held by a ConnectionFactory and copied
     * into each connection it creates.
     */
    static class ConnectionConfig {
        final int sendBufferSize;
        final int queueCapacity;
        final long simulatedLatency;
        final boolean enableNagle;
        final boolean keepAlive;
        final boolean blockingQueue;
        final long connectTimeout;
        final boolean bufferedInput;
        final int inputBufferSize;
        final boolean bufferedOutput;
        final int outputBufferSize;
        final int zipThreshold;
        final int handshakeTimeout;

        ConnectionConfig(int sendBufferSize, int queueCapacity, long simulatedLatency, boolean enableNagle, boolean keepAlive,
                         boolean blockingQueue, long connectTimeout, boolean bufferedInput, int inputBufferSize,
                         boolean bufferedOutput, int outputBufferSize, int zipThreshold, int handshakeTimeout) {
            this.sendBufferSize = sendBufferSize;
            this.queueCapacity = queueCapacity;
            this.simulatedLatency = simulatedLatency;
            this.enableNagle = enableNagle;
            this.keepAlive = keepAlive;
            this.blockingQueue = blockingQueue;
            this.connectTimeout = connectTimeout;
            this.bufferedInput = bufferedInput;
            this.inputBufferSize = inputBufferSize;
            this.bufferedOutput = bufferedOutput;
            this.outputBufferSize = outputBufferSize;
            this.zipThreshold = zipThreshold;
            this.handshakeTimeout = handshakeTimeout;
        }
    }

    /**
     * Atomic, so the first caller of getAndSetHelloSent(true) sees false and any later caller sees
     * true.
     */
    private final AtomicBoolean helloSent = new AtomicBoolean(false);
    /**
     * Observes every delivered inbound message and supplies the sequence numbers stamped on
     * outgoing ones; NO_OP until setMessageSink is called.
     */
    private ConnectionObserver sequencer = ConnectionObserver.NO_OP;
    /**
     * Replaced by a MagicFilter in the constructor; a null result from the filter drops the
     * inbound message.
     */
    private MessageFilter inboundFilter = MessageFilter.PASS_THROUGH;
    /**
     * Set at construction and for each delivered inbound message; outbound traffic does not
     * refresh it.
     */
    private long lastActivityTime;

    private final int id;
    private Set<String> capabilities;
    private VNodeAddress advertisedAddress;
    private boolean child;
    private final long simulatedLatency;
    private final int queueCapacity;

    /**
     * Copies the options into fields and picks the outbound queue type; no socket exists yet, so
     * connect or attach must run before startSession or acceptConnection.
     */
    private ConnectionImpl(ConnectionCallback messageReceiver, SSLSocketFactory sslSocketFactory,
                           VNodeAddress localAddress, VNodeAddress udpAddress, Transport transportEndpoint,
                           boolean streamMode, boolean zipAllowed,
                           ConnectionConfig options) {
        id = idCounter.getAndIncrement();
        this.localAddress = localAddress;
        this.sslSocketFactory = sslSocketFactory;
        this.messageReceiver = messageReceiver;
        this.udpAddress = udpAddress;
        this.zipAllowed = zipAllowed;
        this.options = options;
        sendBufferSize = options.sendBufferSize;
        bufferedInput = options.bufferedInput;
        inputBufferSize = options.inputBufferSize;
        bufferedOutput = options.bufferedOutput;
        outputBufferSize = options.outputBufferSize;
        zipThreshold = options.zipThreshold;
        handshakeTimeout = options.handshakeTimeout;
        endpoint = (TransportEndpoint) transportEndpoint;
        localGuid = endpoint.getBoosterName();

        this.streamMode = streamMode;
        state = ConnectionInfo.State.DISCONNECTED;
        this.bundlingEnabled = false;
        inboundFilter = new MagicFilter();
        lastActivityTime = System.currentTimeMillis();

        this.queueCapacity = options.queueCapacity;
        // With blockingQueue set, messages share one FIFO ArrayBlockingQueue; otherwise a system
        // property picks one of two partitioned queues, both keyed by source connection id, with
        // all sourceless messages in partition 0.
        if (options.blockingQueue) {
            this.outboundQueue = new ArrayBlockingQueue<>(queueCapacity);
            this.queueType = QueueType.Standard;
        } else {
            if (Boolean.getBoolean("se.zalvivex.booster.useUnfairRoundRobin")) {
                this.outboundQueue = new PartitionedBlockingQueue<>(queueCapacity, new PartitionedBlockingQueue.Partitioner<OutgoingMessage>() {
                    @Override
                    public int partition(OutgoingMessage o) {
                        return o.getSourceId();
                    }
                });
                this.queueType = QueueType.UnfairRoundRobin;
            } else {
                this.outboundQueue = new PartitionedBlockingQueue2<>(queueCapacity, new PartitionedBlockingQueue2.Partitioner<OutgoingMessage>() {
                    @Override
                    public int partitionOf(ConnectionImpl.OutgoingMessage o) {
                        return o.getSourceId();
                    }
                });
                this.queueType = QueueType.RoundRobin;
            }
        }
        simulatedLatency = options.simulatedLatency;
    }

    /**
     * Keeps the config and SSL factory shared by all connections, so callers pass only the
     * per-connection arguments.
     */
    static class ConnectionFactory {
        private final ConnectionConfig options;
        private final SSLSocketFactory sslSocketFactory;

        ConnectionFactory(ConnectionConfig options, SSLSocketFactory sslSocketFactory) {
            this.options = options;
            this.sslSocketFactory = sslSocketFactory;
        }

        ConnectionImpl create(ConnectionCallback messageReceiver, VNodeAddress localAddress, VNodeAddress udpAddress,
                              Transport transport, boolean streamMode, boolean zipAllowed) {
            return new ConnectionImpl(messageReceiver, sslSocketFactory, localAddress, udpAddress, transport, streamMode,
                    zipAllowed, options);
        }

    }

    /**
     * Only reported by getInternalState.
     */
    private enum QueueType { Standard, RoundRobin, UnfairRoundRobin };
    private final QueueType queueType;

    @Override
    public void addListener(TrafficListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(TrafficListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setMessageSink(ConnectionObserver sequencer) {
        this.sequencer = sequencer;
    }

    /**
     * Runs on the caller's thread at enqueue time, so listeners see a message as written before
     * the writer thread has actually sent it.
     */
    private void notifyMessageSent(NodeMsg msg) {
        long now = System.currentTimeMillis();
        for (TrafficListener listener : listeners) {
            listener.onMessageWritten(msg, this, now);
        }
    }

    /**
     * Called by the writer thread after each message's bytes reach the stream, with the time the
     * message spent in the queue.
     */
    private void notifyTransmitted(long queueDelay) {
        long now = System.currentTimeMillis();
        for (TrafficListener listener : listeners) {
            listener.onRoundTrip(this, now, queueDelay);
        }
    }

    /**
     * Called by the reader thread with the same timestamp that becomes lastActivityTime.
     */
    private void notifyReceived(NodeMsg msg, long now) {
        for (TrafficListener listener : listeners) {
            listener.onMessageRead(msg, this, now);
        }
    }

    /**
     * Active connect side of a TCP connection
     *
     * @param remote receiving server address
     */
    public void connect(VNodeAddress remote) throws IOException, InterruptedException {
        // Test switch that makes every outbound connect fail before a socket is created.
        if (Boolean.getBoolean("se.zalvivex.booster.testing.failConnections")) {
            throw new ConnectException("Connection refused: connect " + remote);
        }
        Socket socket;
        // We don't use proxies by default, enable them to be used using the property 'se.zalvivex.booster.useSystemProxies'
        if (Boolean.getBoolean("se.zalvivex.booster.useSystemProxies")) {
            socket = new Socket(); // uses system default proxy settings contrary to socket constructors that do not have proxies
        } else {
            socket = new Socket(Proxy.NO_PROXY);
        }
        // Nagle's algorithm is off unless enabled: setTcpNoDelay(true) when enableNagle is false.
        socket.setTcpNoDelay(!options.enableNagle);
        socket.setReuseAddress(true);
        socket.setKeepAlive(options.keepAlive);
        socket.setSendBufferSize(sendBufferSize);
        socket.setReceiveBufferSize(64 * 1024);
        endpoint.getLocalAddress().getPort();
        // Port 0 lets the OS pick an ephemeral local port; a null bind address gives the wildcard
        // address.
        InetSocketAddress bindSocketAddress = new InetSocketAddress(endpoint.getBindAddress(), 0);
        InetSocketAddress remoteEndpoint = new InetSocketAddress(remote.getHost(), remote.getPort());

        // Catch order matters: BindException, ConnectException and NoRouteToHostException are
        // subclasses of SocketException, so the general SocketException clause must stay last or
        // it would take them all. Each is rethrown as a ConnectException naming the address, with
        // the original as cause.
        try {
            socket.bind(bindSocketAddress);
            socket.connect(remoteEndpoint, (int) options.connectTimeout);
        } catch (BindException e) {
            throw connectError("Cannot bind to " + bindSocketAddress, e);
        } catch (SocketTimeoutException e) {
            throw connectError("Connection timed out: connect " + remoteEndpoint, e);
        } catch (ConnectException e) {
            throw connectError("Connection refused: connect " + remoteEndpoint, e);
        } catch (NoRouteToHostException e) {
            throw connectError("No route to host: connect " + remoteEndpoint, e);
        } catch (SocketException e) {
            throw connectError("Connection aborted: connect " + remoteEndpoint, e);
        }

        // The remote and bound addresses are recorded only after a successful connect, then the
        // plain streams are built; no threads run until startSession.
        LOGGER.info("Connected socket " + socket);
        remoteAddress = remote;
        updateAddresses((InetSocketAddress) socket.getLocalSocketAddress());
        this.setupStreams(socket);
    }

    /**
     * ConnectException has no constructor that takes a cause, so the cause is attached with
     * initCause.
     */
    private static ConnectException connectError(String message, Throwable cause) {
        ConnectException e = new ConnectException(message);
        e.initCause(cause);
        return e;
    }

    /**
     * Builds both streams first and assigns all three fields at the end, so a failure in
     * getInputStream or getOutputStream leaves the previous socket and streams in place.
     */
    private void setupStreams(Socket socket) throws IOException {
        DataInputStream input = new DataInputStream(wrapInput(socket.getInputStream(), bufferedInput, inputBufferSize));
        DataOutputStream output = new DataOutputStream(wrapOutput(socket.getOutputStream(), bufferedOutput, outputBufferSize));

        this.input = input;
        this.output = output;
        this.socket = socket;
    }

    protected void updateAddresses(final InetSocketAddress address) {
        VNodeAddress bindAddress;
        VNodeAddress bindUdpAddress = null;
        if (endpoint.getBindAddress() == null) {
            String hostAddress = address.getAddress().getHostAddress();
            bindAddress = VNodeAddress.createVNodeAddress(hostAddress, localAddress.getPort());
            if (udpAddress != null) {
                bindUdpAddress = VNodeAddress.createVNodeAddress(hostAddress, udpAddress.getPort());
            }
        } else {
            bindAddress = localAddress;
            if (udpAddress != null) {
                bindUdpAddress = udpAddress;
            }
        }
        this.boundAddress = bindAddress;
        this.boundUdpAddress = bindUdpAddress;
    }

    /**
     * Buffering is optional for each direction; with it off, each read goes straight to the socket
     * stream.
     */
    private InputStream wrapInput(final InputStream socketOutputStream, boolean buffered, int size) {
        if (buffered) {
            return new BufferedInputStream(socketOutputStream, size);
        } else {
            return socketOutputStream;
        }
    }

    /**
     * With buffering on, bytes reach the socket only on flush or when the buffer fills, so the
     * writer flushes after every batch.
     */
    private OutputStream wrapOutput(final OutputStream socketOutputStream, boolean buffered, int size) {
        if (buffered) {
            return new BufferedOutputStream(socketOutputStream, size);
        } else {
            return socketOutputStream;
        }
    }

    /**
     * Start in client mode where we are the initiator of the connection.
     *
     * @param ack   ack msg
     *
     * @throws ConnectException
     */
    public void startSession(RegisterAckMsg ack, final SecurityLevel securityLevel) throws ConnectException {
        // Order matters: the greeting is parsed and TLS set up before the threads start, because
        // the threads capture input and output, and the handshake replaces both with TLS streams.
        outgoing = true;
        // On this side the ack's realm carries the peer's UDP "host:port" and its token the peer's
        // guid.
        processGreeting(ack.getRealm(), ack.getToken());
        activateSecurity(securityLevel, true);
        advertisedAddress = ack.getAddress();

        // The state change, listener registration and thread start happen as one step under the
        // lock, so close() sees either none of them or all of them.
        synchronized (lock) {
            state = ConnectionInfo.State.CONNECTED;
            addListener(endpoint);
            startThreads();
        }
    }

    public enum ClientAuthenticationEnum { Required, Requested, None }

    /**
     * Layers an SSLSocket over the connected plain socket, with autoClose true so that closing the
     * TLS socket also closes the plain one. The result comes back only through future, never as an
     * exception: each failure is logged, completes future with false and closes the socket.
     */
    private void performHandshake(boolean useClientMode, ClientAuthenticationEnum clientAuthentication, CompletableFuture<Boolean> future) throws IOException {
        log("Starting handshake(useClientMode=" + useClientMode + ", clientAuthentication=" + clientAuthentication + ")");
        String host = socket.getInetAddress().getHostAddress();
        Socket plainTextSocket = socket;
        final SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(plainTextSocket, host, socket.getPort(), true);
        CompletableFuture<Boolean> handshakeDone = new CompletableFuture<>();
        HandshakeCompletedListener handshakeListener = event -> handshakeDone.complete(true);
        sslSocket.addHandshakeCompletedListener(handshakeListener);
        // An IllegalArgumentException from setUseClientMode is ignored, which leaves the socket in
        // its default mode.
        try {
            sslSocket.setUseClientMode(useClientMode);
        } catch (IllegalArgumentException ignored) {
        }
        // Required makes the handshake fail without a client certificate, Requested only asks for
        // one, and None turns required client authentication off.
        switch(clientAuthentication) {
            case Required:
                sslSocket.setNeedClientAuth(true);
                break;
            case Requested:
                sslSocket.setWantClientAuth(true);
                break;
            case None:
                sslSocket.setNeedClientAuth(false);
                break;
        }
        boolean success = false;
        try {
            // The handshake timeout covers only startHandshake; the previous read timeout is
            // restored afterwards so normal reads are not cut short.
            int oldTimeout = sslSocket.getSoTimeout();
            sslSocket.setSoTimeout(handshakeTimeout);
            sslSocket.startHandshake(); // Ensures that the handshake is done
            sslSocket.setSoTimeout(oldTimeout); // Setting back normal timeout
            // Also waits for the completion listener, up to twice the handshake timeout; with
            // handshakeTimeout 5000 it waits at most 10000 ms before a TimeoutException fails the
            // handshake.
            handshakeDone.get(handshakeTimeout * 2, TimeUnit.MILLISECONDS);
            security = sslSocket.getSession().getProtocol();
            // From here on all traffic goes through the TLS streams.
            setupStreams(sslSocket); // Throws IOException if we don't get the streams
            success = true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag; success stays false, so the finally block reports
            // failure.
            Thread.currentThread().interrupt();
        } catch (SSLHandshakeException e) {
            String who = useClientMode ? "client" : "server";
            log("Handshake failed on " + who + " side due to failed authentication (" + e.toString() + ")");
        } catch (SocketException e) {
            // A SocketException at this point is logged as failed client authentication on the
            // server side.
            log("Handshake failed on server side due to failed client authentication");
        } catch (IOException e) {
            log("Handshake failed on: " + e.toString());
        } catch (ExecutionException e) {
            log("Handshake failed with exception: " + e.toString());
        } catch (TimeoutException e) {
            log("Handshake timed out on: " + e.toString());
        } finally {
            // The listener is removed on every path, success or failure.
            sslSocket.removeHandshakeCompletedListener(handshakeListener);
            String who = useClientMode ? "client" : "server";
            if (!success) {
                log("Handshake failed in " + who);
                if (future != null)
                    future.complete(false);
                closeSocket();
            } else {
                log("Handshake succeeded in " + who);
                if (future != null)
                    future.complete(true);
            }
        }
    }

    private void log(String msg) {
        LOGGER.info(msg);
    }

    /**
     * Closes whatever the socket field holds, which is the TLS socket after a successful
     * handshake.
     */
    void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures an already connected socket and sets up its streams.
     *
     * @param socket socket to configure
     */
    public void attach(Socket socket) throws IOException, InterruptedException {
        // Prepares a socket accepted elsewhere: addresses come from its local side, both buffers
        // are fixed at 64 KiB instead of the configured send size, and streams are built.
        // acceptConnection must follow to start the session.
        updateAddresses((InetSocketAddress) socket.getLocalSocketAddress());
        socket.setTcpNoDelay(!options.enableNagle);
        socket.setSendBufferSize(64 * 1024);
        socket.setReceiveBufferSize(64 * 1024);
        this.setupStreams(socket);
    }

    /**
     * Start in server mode where socket created externally.
     *
     * @param remoteAddress address of remote node
     * @param msg remote node realm and token
     */
    public void acceptConnection(VNodeAddress remoteAddress, RegisterMsg msg, final SecurityLevel securityLevel) throws IOException, InterruptedException {
        // Server-side counterpart of startSession: the peer address comes from the caller, the
        // greeting from the RegisterMsg, and the handshake runs in server mode.
        outgoing = false;
        this.remoteAddress = remoteAddress;
        processGreeting(msg.getRealm(), msg.getToken());
        activateSecurity(securityLevel, false);
        synchronized (lock) {
            state = ConnectionInfo.State.CONNECTED;
            addListener(endpoint);
            startThreads();
        }
    }

    /**
     * Only ENCRYPTED and AUTHENTICATED start TLS; any other level returns at once and keeps the
     * plain socket. ENCRYPTED uses no client authentication, while AUTHENTICATED requires a client
     * certificate.
     */
    private void activateSecurity(final SecurityLevel securityLevel, boolean useClientMode) throws ConnectException {
        if (securityLevel == SecurityLevel.ENCRYPTED || securityLevel == SecurityLevel.AUTHENTICATED) {
            boolean success = false;
            String errorMsg = "Error activating security";
            try {
                // Completed by the handshake with its outcome
                CompletableFuture<Boolean> workingState = new CompletableFuture<Boolean>();
                ClientAuthenticationEnum clientAuthentication = ClientAuthenticationEnum.None; // Encrypted
                if (securityLevel == SecurityLevel.AUTHENTICATED) {
                    clientAuthentication = ClientAuthenticationEnum.Required;
                }

                performHandshake(useClientMode, clientAuthentication, workingState);
                // performHandshake completes the future before it returns, so get does not block;
                // false here makes the finally block throw.
                success = workingState.get();
            } catch (IOException e) {
                errorMsg = "Error activating security: " + e.toString();
                LOGGER.log(Level.INFO, errorMsg, e);
            } catch (InterruptedException e) {
                errorMsg = "Error activating security: " + e.toString();
                LOGGER.log(Level.INFO, errorMsg, e);
            } catch (ExecutionException e) {
                errorMsg = "Error activating security: " + e.toString();
                LOGGER.log(Level.INFO, errorMsg, e);
            } finally {
                // Throwing from finally means callers see only a ConnectException carrying the
                // last error message, whatever went wrong.
                if (!success)
                    throw new ConnectException(errorMsg);
            }
        }
    }

    private void startThreads() {
        String threadNameSuffix = "" + socket.getLocalSocketAddress() + " " + socket.getRemoteSocketAddress();
        reader = new SocketReader("Socket Reader for " + threadNameSuffix);
        reader.setDaemon(true);
        writer = new SocketWriter("Socket Writer for " + threadNameSuffix);
        writer.setDaemon(true);

        reader.start();
        writer.start();
    }

    private void processGreeting(String msg, String guid) {
        try {
            if (!msg.equals("")) {
                int pos = msg.lastIndexOf(':');
                if (pos == -1) {
                    LOGGER.severe("Error processing greeting message: " + msg);
                } else {
                    // InetAddress.getByName may do a DNS lookup when given a host name rather than
                    // an IP literal.
                    remoteUdpAddress = InetAddress.getByName(msg.substring(0, pos));
                    remoteUdpPort = Integer.parseInt(msg.substring(pos + 1));
                }
            }
        } catch (UnknownHostException e) {
            LOGGER.severe("Error processing greeting");
        }
        remoteGuid = guid;
    }

    @Override
    public ConnectionInfo.State getState() {
        return state;
    }

    @Override
    public VNodeAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public String getRemoteGuid() {
        return remoteGuid;
    }

    @Override
    public VNodeAddress getBoundAddress() {
        return boundAddress;
    }

    @Override
    public VNodeAddress getBoundUdpAddress() {
        return boundUdpAddress;
    }

    @Override
    public VNodeAddress getLocalAddress() {
        // Reads the live socket, so the port is the actual one, which may be ephemeral, unlike
        // getBoundAddress.
        InetSocketAddress socketAddress = (InetSocketAddress) socket.getLocalSocketAddress();
        return VNodeAddress.createVNodeAddress(socketAddress.getAddress().getHostAddress(), socketAddress
                .getPort());
    }

    @Override
    public String getInternalState() {
        // Four socket flags followed by queue type and id; an open, connected socket with both
        // directions up and id 3 gives "-C-- RoundRobin(3)".
        return (socket.isClosed() ? "X" : "-")
                + (socket.isConnected() ? "C" : "-")
                + (socket.isInputShutdown() ? "I" : "-")
                + (socket.isOutputShutdown() ? "O" : "-") + " " + queueType + "(" + id + ")";
    }

    /**
     * Blocks until all messages queued before this call are written, or the connection is no longer connected.
     */
    @Override
    public void flush() throws InterruptedException {
        // The marker carries null bytes and size 0, so the writer writes nothing for it but still
        // calls onWritten after flushing its batch; because it was queued behind earlier messages,
        // that means they were written first.
        final CountDownLatch latch = new CountDownLatch(1);
        final long now = System.currentTimeMillis();
        final OutgoingMessage msg = new OutgoingMessage(null, 0, now, 0) {
            @Override
            public void onWritten() {
                latch.countDown();
            }
        };
        // put may block while the queue is full.
        outboundQueue.put(msg);
        // Wait until the marker has been written or the connection leaves CONNECTED
        while (state == ConnectionInfo.State.CONNECTED) {
            // Waits in 2-second slices, so if the connection leaves CONNECTED the wait ends within
            // about 2 s even when the marker is never written.
            if (latch.await(2, TimeUnit.SECONDS))
                break; // latch reached zero
        }
    }

    /**
     * Send a message to the remote endpoint.
     *
     * @param msg the NodeMsg
     * @throws InterruptedException if the thread is interrupted
     */
    @Override
    public void send(final NodeMsg msg) throws InterruptedException {
        // Sequence 0 asks the writer to stamp the next number from the sequencer at write time.
        msg.setMessageSeq(0);
        notifyMessageSent(msg);
        // Used to partition the outbound queue; 0 when the message has no source connection.
        int sourceId = sourceIdOf(msg);
        enqueueBlocking(msg.getBuffer(), sourceId, msg);
    }

    private int sourceIdOf(final NodeMsg msg) {
        Connection source = msg.getSource();
        return (source != null) ? source.getId() : 0;
    }

    @Override
    public void sendWithTimeout(final NodeMsg msg, final long timeout, final TimeUnit unit) throws InterruptedException {
        // The sequence is set to something other than 0, so the writer does not stamp a number on
        // this message.
        msg.setMessageSeq(-1);
        notifyMessageSent(msg);
        enqueueWithTimeout(msg.getBuffer(), sourceIdOf(msg), timeout, unit);
    }

    private void enqueueWithTimeout(final byte[] bytes, int sourceId, final long timeout, final TimeUnit unit) throws InterruptedException {
        long now = System.currentTimeMillis();
        // Deadline 0 means no simulated latency; otherwise, for example, a latency of 50 ms with
        // now at 1000 gives a deadline of 1050, before which the writer holds the message back.
        long deadline = (simulatedLatency != 0) ? now + simulatedLatency : 0;
        // The bytes are cloned, so later changes to the caller's buffer do not affect the queued
        // copy.
        final OutgoingMessage msg = new OutgoingMessage(bytes.clone(), sourceId, now, deadline);

        // Outside CONNECTED or CONNECTING, or when the queue stays full for the whole timeout, the
        // message is not queued and only a log line records it.
        if (state == ConnectionInfo.State.CONNECTED || state == ConnectionInfo.State.CONNECTING) {
            if (outboundQueue.offer(msg, timeout, unit)) {
                return;
            }
            LOGGER.log(Level.INFO, "Dropping message on " + state + " connection " + getRemoteAddress());
        }
        LOGGER.log(Level.INFO, "Skipping send on " + state + " connection " + getRemoteAddress());

    }

    private void enqueueBlocking(final byte[] bytes, int sourceId, final NodeMsg io) throws InterruptedException {
        long now = System.currentTimeMillis();
        long endTime = (simulatedLatency != 0) ? now + simulatedLatency : 0;
        final OutgoingMessage msg = new OutgoingMessage(bytes.clone(), sourceId, now, endTime);

        // Retries every 10 s while the link is up, so a full queue blocks the caller; once the
        // state leaves CONNECTED and CONNECTING the loop ends and the message is not sent.
        while (state == ConnectionInfo.State.CONNECTED || state == ConnectionInfo.State.CONNECTING) {
            if (outboundQueue.offer(msg, 10, TimeUnit.SECONDS)) {
                return;
            }
            long pause = System.currentTimeMillis() - now;
        }
    }


    @Override
    public void queue(final NodeMsg msg) throws IOException, InterruptedException {
        // Stream mode goes through the TCP queue with sequencing; otherwise the raw buffer goes
        // out at once as one unsequenced datagram to the address learned from the greeting.
        if (streamMode) {
            send(msg);
        } else {
            sendDatagram(msg.getBuffer());
            notifyMessageSent(msg);
        }
    }

    private void sendDatagram(final byte[] bytes) throws IOException {
        int length = bytes.length;
        final DatagramPacket packet = new DatagramPacket(bytes, length, remoteUdpAddress, remoteUdpPort);
        endpoint.sendDatagram(packet);
    }

    @Override
    public String toString() {
        return "ConnectionImpl{" +
                "_state=" + state +
                ", _remoteAddress=" + remoteAddress +
                ", _myUdpAddress='" + udpAddress + '\'' +
                ", _myVNodeAddress=" + localAddress +
                ", _myBoundAddress=" + boundAddress +
                ", _remoteUdpAddress=" + remoteUdpAddress +
                ", _remoteUdpPort=" + remoteUdpPort +
                ", _remoteGuid=" + remoteGuid +
                '}';
    }

    /**
     * Order matters: listeners are cleared and the state set to CLOSING first, so the reader loop
     * exits and its remote-close handling does not call the callback. Then the output is closed,
     * the socket is closed through the reader's shutdown (or directly if no reader was started),
     * the writer is interrupted and both threads are joined. The state ends as DISCONNECTED even
     * if a step throws.
     */
    @Override
    public void close() {
        LOGGER.info("Shutting down " + socket.getLocalSocketAddress());
        synchronized (lock) {
            try {
                listeners.clear();
                state = ConnectionInfo.State.CLOSING;

                // Close the socket output stream
                IoUtils.closeQuietly(output);

                // Ask the reader thread to stop, ultimately killing the socket
                SocketReader _reader = reader;
                if (_reader != null) {
                    _reader.shutdown();
                } else {
                    try {
                        LOGGER.info("Closing " + socket);
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }

                // Ask the writer thread to stop
                SocketWriter _writer = writer;
                if (_writer != null) {
                    _writer.shutdown();
                }

                // Wait for the reader and writer threads to die.
                ThreadJoiner.joinThread(_reader, false);
                ThreadJoiner.joinThread(writer, true);
            } finally {
                state = ConnectionInfo.State.DISCONNECTED;
            }
        }
    }

    @Override
    public void disconnect() {
    }

    /**
     * Runs on the reader thread after a remote close: clears listeners, interrupts the writer and
     * tells the callback this connection has closed.
     */
    private void disconnect(final ConnectionCallback callback) {
        listeners.clear();

        // Ask the writer thread to stop
        writer.shutdown();

        callback.onClosed(this);
    }

    @Override
    public boolean isOutgoing() {
        return outgoing;
    }

    @Override
    public String getSecurity() {
        return security;
    }

    @Override
    public boolean getAndSetHelloSent(final boolean sent) {
        // Returns the previous flag, so only one caller flips it from false to true.
        return helloSent.getAndSet(sent);
    }

    @Override
    public long getIdleMillis() {
        // Milliseconds since the last delivered inbound message, or since construction if none has
        // arrived.
        return System.currentTimeMillis() - lastActivityTime;
    }

    /**
     * Writes synchronously on the caller's thread, bypassing the queue and the sequencer; the
     * flush pushes the bytes through any output buffer.
     */
    public void writeMessage(NodeMsg msg) throws IOException {
        output.write(msg.getBuffer());
        output.flush();
    }

    /**
     * Reads one framed message synchronously: a full header, then the rest of the length it
     * declares. The 20 s timeout makes a silent peer fail with SocketTimeoutException; on success
     * the timeout is reset to 0, which means reads block with no limit.
     */
    public byte[] readMessage() throws IOException {
        socket.setSoTimeout(20 * 1000); // Fail if we have no data after 20 seconds
        byte[] headerBuffer = new byte[NodeMsg.NODE_HEADER_SIZE];
        input.readFully(headerBuffer);
        int msgLen = NodeMsg.getMessageSize(headerBuffer);
        byte[] b = readPacket(input, headerBuffer, msgLen);
        socket.setSoTimeout(0);
        return b;
    }

    /**
     * Returns header and body as one array. Example: with a header of H bytes and packetLen H+86,
     * it reads 86 more bytes into an 86-byte chunk. A length below H is rejected, a stream that
     * ends early throws EOFException, and the chunk is capped at 64 KiB, so a large message is
     * read over several passes.
     */
    private static byte[] readPacket(InputStream in, byte[] header, int packetLen) throws IOException {
        if (packetLen < header.length) {
            throw new IOException("Invalid packet length: " + packetLen);
        }
        int remaining = packetLen - header.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(packetLen, 64 * 1024));
        out.write(header, 0, header.length);
        // The max with 1 keeps the chunk non-empty when the message consists only of its header.
        byte[] chunk = new byte[Math.min(Math.max(remaining, 1), 64 * 1024)];
        while (remaining > 0) {
            int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (count < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    /**
     * The socket's actual peer IP and port, not the advertised or greeting address.
     */
    public VNodeAddress getRemoteVNodeAddress() {
        InetSocketAddress socketAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
        return VNodeAddress.createVNodeAddress(socketAddress.getAddress().getHostAddress(), socketAddress
                .getPort());
    }

    /**
     * Also recomputes bundlingEnabled, which the writer picks up on its next batch.
     */
    public void setCapabilities(final Set<String> caps) {
        capabilities = caps;
        bundlingEnabled = this.zipAllowed && capabilities.contains("CAP_ZIPPED_BUNDLES");
    }

    @Override
    public Set<String> getCapabilities() {
        return capabilities;
    }

    public void setAdvertisedAddress(VNodeAddress value) {
        advertisedAddress = value;
    }

    @Override
    public VNodeAddress getAdvertisedAddress() {
        return advertisedAddress;
    }

    @Override
    public void setChild(boolean value) {
        child = value;
    }

    @Override
    public boolean isChild() {
        return child;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Reads packets from the socket input stream and delivers them to the message receiver.
     */
    private class SocketReader extends Thread {

        private final AtomicBoolean running = new AtomicBoolean(true);

        public SocketReader(String name) {
            super(name);
        }

        /**
         * However the read loop ends (remote close, CLOSING or an unexpected throwable), the
         * connection is marked DISCONNECTED and the input stream is closed.
         */
        @Override
        public void run() {
            final ConnectionCallback callback = messageReceiver;

            try {
                readLoop(input, callback);
            } catch (Throwable throwable) {
                DebugLog.logUnhandled(this.toString(), throwable);
            } finally {
                state = ConnectionInfo.State.DISCONNECTED;
                IoUtils.closeQuietly(input);
            }
        }

        /**
         * Closing the socket makes the reader's blocked read throw a SocketException, which ends
         * readLoop.
         */
        void shutdown() {
            if (running.getAndSet(true)) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Each frame starts with four bytes. If they match the bundle marker, an int length and
         * that many gzip bytes follow; otherwise they begin a plain message whose header is
         * completed with ten more bytes. The loop ends on CLOSING, socket or TLS errors, end of
         * stream or other I/O errors; any other throwable is logged and reading continues.
         */
        private void readLoop(final DataInputStream input, final ConnectionCallback callback) {
            byte[] headerBuffer = new byte[NodeMsg.NODE_HEADER_SIZE];
            while (state != ConnectionInfo.State.CLOSING) {
                try {
                    // Read the first four bytes, which may be the bundle marker
                    input.readFully(headerBuffer, 0, 4);
                    if (ByteCodec.readInt(headerBuffer, 0) == magicHash) {
                        int length = input.readInt();
                        // LimitedInputStream bounds the gzip reader to the bundle's length, so it
                        // cannot consume bytes of the following frame.
                        LimitedInputStream in = new LimitedInputStream(input, length);
                        GZIPInputStream zippedInput = new GZIPInputStream(in);
                        readBundle(new DataInputStream(zippedInput), callback);
                    } else {
                        input.readFully(headerBuffer, 4, 10);
                        int packetLen = NodeMsg.getMessageSize(headerBuffer);
                        byte[] b = readPacket(input, headerBuffer, packetLen);
                        processPacket(b, ConnectionImpl.this);
                    }
                } catch (SocketException | SSLException se) {
                    // All three failure kinds go to onRemoteClosed, which acts only if close() has
                    // not already set CLOSING.
                    onRemoteClosed(callback);
                    break;
                } catch (EOFException e) {
                    onRemoteClosed(callback);
                    break;
                } catch (IOException ioe) {
                    LOGGER.log(Level.WARNING, this + " IOException in socket thread", ioe);
                    onRemoteClosed(callback);
                    break;
                } catch (Throwable e) {
                    // Report this and continue running
                    DebugLog.logUnhandled(this.toString(), e);
                }
            }
        }

        /**
         * Reads concatenated messages from the decompressed bundle until it ends. A clean end
         * (readFully returning -1) or an EOFException just returns to readLoop for the next frame,
         * while socket and other I/O errors also close the link.
         */
        private void readBundle(final DataInputStream input, final ConnectionCallback callback) {
            byte[] headerBuffer = new byte[NodeMsg.NODE_HEADER_SIZE];
            while (true) {
                try {
                    if (readFully(input, headerBuffer) != -1) {
                        int packetLen = NodeMsg.getMessageSize(headerBuffer);
                        byte[] b = readPacket(input, headerBuffer, packetLen);
                        processPacket(b, ConnectionImpl.this);
                    } else {
                        break;
                    }
                } catch (SocketException se) {
                    onRemoteClosed(callback);
                    break;
                } catch (EOFException e) {
                    break;
                } catch (IOException ioe) {
                    LOGGER.log(Level.WARNING, this + " IOException in socket thread", ioe);
                    onRemoteClosed(callback);
                    break;
                } catch (Throwable e) {
                    // Report this and continue running
                    DebugLog.logUnhandled(this.toString(), e);
                }
            }
        }

        /**
         * Unlike DataInputStream.readFully, this reports end of stream as -1 instead of throwing,
         * so a bundle that ends exactly at a message boundary ends quietly; any partial header
         * bytes read before the end are dropped.
         */
        private int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
            if (len < 0)
                throw new IndexOutOfBoundsException();
            int n = 0;
            while (n < len) {
                int count = in.read(b, off + n, len - n);
                if (count < 0)
                    return -1; // EOF
                n += count;
            }
            return n;
        }

        private int readFully(DataInputStream in, byte[] b) throws IOException {
            return readFully(in, b, 0, b.length);
        }

        /**
         * Acts only when the state is not yet CLOSING, so a local close() or an earlier remote
         * close is not reported twice; it sets CLOSING before calling disconnect, which stops the
         * read loop.
         */
        private void onRemoteClosed(ConnectionCallback callback) {
            if (state != ConnectionInfo.State.CLOSING) {
                if (state == ConnectionInfo.State.CONNECTING)
                    LOGGER.log(Level.INFO, "Duplicate socket closed by remote close: " + ConnectionImpl.this);
                else
                    LOGGER.log(Level.INFO, this + " (" + state + ") closed by remote close/application shutdown");
                state = ConnectionInfo.State.CLOSING;
                disconnect(callback);
            }
        }

        @Override
        public String toString() {
            SocketAddress local = socket.getLocalSocketAddress();
            SocketAddress remote = socket.getRemoteSocketAddress();
            return "SocketReader{" +
                    "local=" + local +
                    ", remote=" + remote +
                    "}";
        }

        /**
         * The state switch only logs; packets are still filtered and delivered in any state.
         * Delivery goes to listeners, then the sequencer observer, then the callback, all on the
         * reader thread.
         */
        private void processPacket(byte[] bytes, final Connection io) {
            try {
                switch (state) {
                    case CONNECTING:
                        LOGGER.log(Level.INFO, "processPacket while CONNECTING");
                        break;
                    case CLOSING:
                        LOGGER.log(Level.INFO, "processPacket while CLOSING");
                        break;
                    case DISCONNECTED:
                        LOGGER.log(Level.INFO, "processPacket while DISCONNECTED");
                        break;
                    default:
                        break;
                }
                NodeMsg m = inboundFilter.filter(new NodeMsg(bytes, io));
                if (m == null) {
                    return; // Filtered out, not delivered
                }
                long now = System.currentTimeMillis();
                lastActivityTime = now;
                notifyReceived(m, now);
                ConnectionImpl.this.sequencer.onMessage(m);
                messageReceiver.deliver(m.getBuffer(), ConnectionImpl.this);
            } catch (BufferUnderflowException e) {
                // Dumps the packet as hex to stderr and rethrows; the enclosing loop's catch-all
                // then logs it and reading goes on with the next packet.
                System.err.println("Buffer underflow. Packet data:");
                System.err.println(BoosterUtils.toHexString(bytes));
                throw e;
            }

        }

    }

    /**
     * The only consumer of the outbound queue; it runs until interrupted or until the socket
     * fails, and on exit marks the connection DISCONNECTED.
     */
    private class SocketWriter extends Thread {

        private final AtomicBoolean running = new AtomicBoolean(true);
        /**
         * Reused for every compressed bundle and reset before each one.
         */
        protected final ByteArrayOutputStream buffer = new ByteArrayOutputStream(32 * 1024);

        SocketWriter(String name) {
            super(name);
        }

        @Override
        public void run() {
            try {
                writeLoop();
            } catch (InterruptedException e) {
                // fall through
            } catch (Throwable throwable) {
                DebugLog.logUnhandled("SocketWriterRunnable.run", throwable);
            } finally {
                state = ConnectionInfo.State.DISCONNECTED;
            }
        }

        /**
         * The interrupt ends a blocked take in drainQueue with an InterruptedException, which
         * writeLoop rethrows to end the thread.
         */
        void shutdown() {
            if (running.getAndSet(true)) {
                interrupt();
            }
        }

        private void writeLoop() throws InterruptedException {
            // The stream is captured once; a later setupStreams call would not be seen by this
            // loop.
            final DataOutputStream output = ConnectionImpl.this.output;
            while (true) {
                try {
                    drainQueue(output);
                } catch (SocketException e) {
                    if (state != ConnectionInfo.State.CLOSING) {
                        LOGGER.log(Level.INFO, "Socket closed by remote application shutdown");
                    }
                    // SocketException and EOFException end the loop; a plain IOException is logged
                    // and drainQueue is called again with a fresh batch.
                    break;
                } catch (EOFException e) {
                    DebugLog.debug("Socket closed by remote close. State = " + state);
                    break;
                } catch (IOException e) {
                    LOGGER.log(java.util.logging.Level.WARNING, "IOException in socket thread", e);
                } catch (InterruptedException ie) {
                    DebugLog.debug("Socket writer interrupted: " + state + " " + Thread.currentThread());
                    throw ie;
                } catch (Throwable e) {
                    // Report this and continue running
                    DebugLog.logUnhandled("SocketRunnable.writerLoop", e);
                }
            }
        }

        /**
         * Never returns normally and leaves only through an exception. Example: with 250 messages
         * waiting, take gets one and drainTo adds 99, so they go out as batches of 100, 100 and
         * 50.
         */
        private void drainQueue(final DataOutputStream output) throws InterruptedException, IOException {
            final int max = 100;
            final BlockingQueue<OutgoingMessage> walk = new ArrayBlockingQueue<>(max);

            while (true) {
                // Block for one message, then take what else is already queued
                walk.add(outboundQueue.take());
                outboundQueue.drainTo(walk, max - 1);

                // Example: with zipThreshold 1024, a batch of 400, 300 and 500 bytes (1200 in
                // total) is sent as one gzip bundle, while a 600-byte batch is written raw.
                if (bundlingEnabled && totalSize(walk) >= zipThreshold) {
                    if (TRACE_ZIP)
                        writeBundleLogged(walk, output);
                    else
                        compressBundle(walk, output);
                } else {
                    writeMessages(walk, output);
                }

                // onWritten runs only after the whole batch has been flushed, which is what
                // releases a flush() marker in it.
                for (OutgoingMessage r : walk) {
                    r.onWritten();
                }
                walk.clear();
            }
        }

        /**
         * Does the same as compressBundle but also prints the uncompressed size, compressed size
         * and elapsed milliseconds to stdout.
         */
        private void writeBundleLogged(BlockingQueue<OutgoingMessage> walk, DataOutputStream output) throws IOException, InterruptedException {
            int len = totalSize(walk);
            final long t1 = System.nanoTime();
            int zipLen = compressBundle(walk, output);
            double ms = (System.nanoTime() - t1) / 1_000_000.0;
            System.out.println("Bundle zipped from " + len + " to " + zipLen + " bytes in " + ms + " ms");
        }

        private int totalSize(Collection<OutgoingMessage> msgs) {
            int len = 0;
            for (OutgoingMessage r : msgs) {
                len += r.getSize();
            }
            return len;
        }

        /**
         * Compresses the batch into the reusable buffer first, because the length must be written
         * before the data. The frame is MAGIC, a four-byte length from writeInt, then the gzip
         * bytes, and the method returns the compressed size.
         */
        private int compressBundle(BlockingQueue<OutgoingMessage> walk, DataOutputStream output) throws IOException, InterruptedException {
            buffer.reset();
            GZIPOutputStream gzout = new GZIPOutputStream(buffer);
            writeMessages(walk, gzout);
            gzout.finish();
            gzout.flush();
            gzout.close();

            // Write the bundle marker, the compressed length and the compressed data
            output.write(MAGIC);
            output.writeInt(buffer.size());
            buffer.writeTo(output);
            output.flush();
            return buffer.size();
        }

        /**
         * For each message: wait for its simulated-latency deadline, stamp a sequence number if it
         * carries 0, write it and report its queue delay; markers with null bytes are skipped.
         * With a deadline of 1050 reached at 1020 it sleeps 30 ms, and at 1060 it does not wait.
         * There is one flush at the end of the batch.
         */
        private void writeMessages(BlockingQueue<OutgoingMessage> walk, OutputStream output) throws InterruptedException, IOException {
            for (OutgoingMessage r : walk) {
                if (simulatedLatency != 0) {
                    final long now = System.currentTimeMillis();
                    long waitMs = Math.max(0, r.getDeadline() - now);
                    if (waitMs != 0) {
                        sleep(waitMs);
                    }
                }
                byte[] b = r.getBytes();
                if (b != null) {
                    if (NodeMsg.getMessageSeq(b) == 0) {
                        // Numbers are taken at write time, so they follow the order messages leave
                        // the writer rather than the order send was called; in a bundle they are
                        // stamped before compression.
                        NodeMsg.setMessageSeq(b, sequencer.getCount());
                    }
                    output.write(b);
                    long queueDelay = System.currentTimeMillis() - r.enqueueTime;
                    notifyTransmitted(queueDelay);
                }
            }
            output.flush();
        }
    }

    /**
     * A message waiting in the outbound queue, with its source id, enqueue time and deadline.
     */
    public static class OutgoingMessage {

        /**
         * Null for the flush marker, which then reports size 0 and is never written.
         */
        private final byte[] bytes;
        private final int sourceId;
        private final long enqueueTime;
        /**
         * Earliest write time in milliseconds under simulated latency; 0 means no wait.
         */
        private final long deadline;

        public OutgoingMessage(byte[] bytes, int sourceId, long enqueueTime, long deadline) {
            this.bytes = bytes;
            this.sourceId = sourceId;
            this.enqueueTime = enqueueTime;
            this.deadline = deadline;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public int getSize() {
            return (bytes != null) ? bytes.length : 0;
        }

        /**
         * @return the id of the source of the message, used to partition the outbound queue
         */
        public int getSourceId() {
            return sourceId;
        }

        /**
         * Hook called by the writer once the batch holding this message has been flushed; the
         * flush marker overrides it to release its latch.
         */
        public void onWritten() {
        }

        public long getDeadline() {
            return deadline;
        }

    }

}
