/*
 * Manages one TCP link to a remote node: it opens or adopts a socket, completes the handshake,
 * then runs a reader thread and a writer thread until the link closes. Outgoing messages are
 * copied into QueueMsg entries on a bounded send queue. The writer thread drains them up to 100 at
 * a time and writes them either plain or, when both sides allow it and the batch is large enough,
 * as one gzip bundle behind a four-byte marker. The reader thread splits the byte stream into
 * messages and passes each one through the filter, the stats listeners, the handler and the
 * ConnectionListener. connect(VNodeAddress) or acceptSocket must run before onWelcome or
 * onGreeting, because startThreads uses the socket and streams that those methods set. The state
 * field is changed under _stateLock by close and by the handshake callbacks, and without the lock
 * by the two threads, and it decides whether sends are queued at all.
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;

import se.zalvivex.booster.ConnectionInfo;
import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.impl.msgs.AddressRegisterMsg;
import se.zalvivex.booster.impl.msgs.EndpointListMsg;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.ByteCodec;
import se.zalvivex.booster.util.CategorizedBlockingQueue;
import se.zalvivex.booster.util.DebugLog;
import se.zalvivex.booster.util.HexDump;
import se.zalvivex.booster.util.IoUtil;
import se.zalvivex.booster.util.LimitedInputStream;
import se.zalvivex.booster.util.PartitionedBlockingQueue;
import se.zalvivex.booster.util.ThreadJoiner;

@SuppressWarnings("WeakerAccess")
class ConnectionImpl implements Connection {
    /**
     * Each instance draws a distinct connectionId from this counter, starting at 1. That id is
     * what getPriority returns, and other connections use it as the queue category for messages
     * that arrived here.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * The address the peer is known by, set by connect or onWelcome and NO_ADDRESS until then.
     * getRemoteVNodeAddress reads the socket instead.
     */
    @NotNull
    private VNodeAddress _remoteAddress = VNodeAddress.NO_ADDRESS;

    @NotNull
    private final ConnectionListener _listener;
    @NotNull
    private final String _myData;
    private final int _sendBufferSize;
    @NotNull
    private final Transport _endpoint;
    /**
     * Held by close, onGreeting and onWelcome while they change state, so a close waits until a
     * handshake callback has finished starting both threads.
     */
    @NotNull
    private final Object _stateLock = new Object();
    /**
     * Set by connect or acceptSocket. The getters that read it throw NullPointerException if they
     * are called before either of those.
     */
    private Socket socket;
    @NotNull
    private final VNodeAddress _myVNodeAddress;
    /**
     * Pairs the socket's local IP with the port of _myVNodeAddress, not with the socket's own
     * ephemeral port. getLocalAddress reports that port.
     */
    @NotNull
    private VNodeAddress _myBoundAddress = VNodeAddress.NO_ADDRESS;

    @NotNull
    private ConnectionInfo.State state = ConnectionInfo.State.DISCONNECTED;

    /**
     * The copy-on-write list lets the reader and writer threads iterate over a snapshot while
     * other threads add or remove listeners. close and closeAndNotify empty it, so later
     * notifications reach nobody.
     */
    private final List<MessageStatsListener> listeners = new CopyOnWriteArrayList<>();

    private static final Logger log = Logger.getLogger(
            ConnectionImpl.class.getName());

    @SuppressWarnings("CanBeFinal")
    private SocketReaderThread _readerThread;
    @SuppressWarnings("CanBeFinal")
    private SocketWriterThread _writerThread;
    /**
     * Bounded to config.queueCapacity. Its kind, chosen in the constructor, decides whether
     * messages leave in FIFO order or grouped by category.
     */
    private final BlockingQueue<QueueMsg> _sendQueue;
    private DataInputStream inputStream;
    private DataOutputStream outputStream;
    /**
     * Becomes true only when setCapabilities sees the peer advertise zipped bundles and this side
     * is _zipCapable. The writer reads it for each batch.
     */
    private boolean zipBundles;
    /**
     * Buffering and buffer sizes for both streams come from system properties. The defaults are
     * buffered, with 32 * 1024 = 32768 bytes each.
     */
    private boolean _bufferedInput = Boolean.parseBoolean(
            System.getProperty("se.zalvivex.booster.userBufferedInputStream", "true"));
    private int _inputBufferSize = Integer.getInteger("se.zalvivex.booster.inputBufferSize",
            32 * 1024);

    private boolean _bufferedOutput = Boolean.parseBoolean(System.getProperty(
            "se.zalvivex.booster.userBufferedOutputStream",
            "true"));
    private int _outputBufferSize = Integer.getInteger("se.zalvivex.booster.outputBufferSize",
            32 * 1024);

    // Marker written before a gzip-compressed bundle of messages
    private final static byte[] bundleMagic = {0x42, 0x5A, 0x54, 0x52};
    /**
     * The marker read as one int, so the reader can test the first four bytes of every frame with
     * a single comparison. A plain message whose first four bytes formed this value would be read
     * as a bundle.
     */
    private final static int bundleMagicValue = ByteCodec.readInt(bundleMagic);

    /**
     * A batch is zipped only when its summed message bytes reach this limit. With the default of
     * 1000, three 400-byte messages (1200 bytes) are bundled, but two (800 bytes) are written
     * plain.
     */
    private int zipLimit = Integer.getInteger("se.zalvivex.booster.zipLimit", 1000);
    /**
     * When set, the uncompressed size, compressed size and time of each bundle are printed.
     */
    private final static boolean traceZip = Boolean.getBoolean("se.zalvivex.booster.traceZip");

    private boolean _zipCapable;
    private final Config config;

    /**
     * The UDP target parsed from the peer's greeting description. It stays null and 0 if the
     * description was empty, had no colon or named a host that could not be resolved.
     */
    private InetAddress _remoteUdpAddress;
    private int _remoteUdpPort;
    private String _remoteGuid;
    private final boolean _useUdp;

    /**
     * True after onGreeting and false after onWelcome; isOpen returns it.
     */
    private boolean incoming;

    /**
     * Settings shared by every connection made by one ConnectionFactory. A timeoutMillis of 0
     * turns off the writer's per-message hold-back, and connectTimeout is passed to Socket.connect
     * in milliseconds.
     */
    static final class Config {
        final int sendBufferSize;
        final int queueCapacity;
        final long timeoutMillis;
        final boolean traceMessages;
        final boolean noDelay;
        final boolean keepAlive;
        final boolean fairQueue;
        final int connectTimeout;

        Config(int sendBufferSize,
               int queueCapacity,
               long timeoutMillis,
               boolean traceMessages,
               boolean noDelay,
               boolean keepAlive,
               boolean fairQueue,
               int connectTimeout) {
            this.sendBufferSize = sendBufferSize;
            this.queueCapacity = queueCapacity;
            this.timeoutMillis = timeoutMillis;
            this.traceMessages = traceMessages;
            this.noDelay = noDelay;
            this.keepAlive = keepAlive;
            this.fairQueue = fairQueue;
            this.connectTimeout = connectTimeout;
        }
    }

    /**
     * Receives every message that passes the filter. The writer also asks it for the hop count to
     * stamp into messages queued with sequence 0.
     */
    private NodeHandler sequencer = NodeHandler.NOOP;

    /**
     * The constructor replaces this with a MagicFilter. A filter that returns null drops the
     * message before any listener sees it.
     */
    private MessageFilter filter = MessageFilter.PASS_THROUGH;

    private boolean paused;
    /**
     * Time of the last received message that passed the filter; it starts at construction time.
     */
    private long lastActivity;
    private Set<String> capabilities;
    private VNodeAddress peerAddress;

    private boolean ready;
    private int connectionId = nextId.getAndIncrement();

    private long timeoutMillis;
    private int queueCapacity;

    /**
     * Kept only so getInternalState can show which queue implementation is in use.
     */
    private enum QueueType {
        Standard, RoundRobin, UnfairRoundRobin
    }

    private final QueueType queueType;

    /**
     * Only ConnectionFactory calls this constructor. It picks the send queue once: a plain FIFO
     * when fairQueue is set, otherwise a categorized or a partitioned queue keyed by
     * QueueMsg.getCategory. The choice between those last two is read from a system property at
     * construction time.
     */
    private ConnectionImpl(
            ConnectionListener listener,
            VNodeAddress myVNodeAddress,
            String myData,
            Transport endpoint,
            boolean useUdp,
            boolean zipCapable,
            final Config config
    ) {
        _myVNodeAddress = myVNodeAddress;
        _listener = listener;
        _myData = myData;
        _zipCapable = zipCapable;
        this.config = config;
        _sendBufferSize = config.sendBufferSize;
        _endpoint = endpoint;
        _useUdp = useUdp;
        this.state = ConnectionInfo.State.DISCONNECTED;
        this.zipBundles = false;
        this.filter = new MagicFilter();
        lastActivity = System.currentTimeMillis();
        queueCapacity = config.queueCapacity;
        if (config.fairQueue) {
            _sendQueue = new ArrayBlockingQueue<>(queueCapacity);
            queueType = QueueType.Standard;
        }
        else if (Boolean.getBoolean("se.zalvivex.booster.useUnfairRoundRobin")) {
            _sendQueue = new CategorizedBlockingQueue<>(queueCapacity,
                    new CategorizedBlockingQueue.Categorizer() {
                        // The queue's Categorizer receives plain Objects. Every element put into
                        // _sendQueue is a QueueMsg, so the cast in the override below holds.
                        private static int categorize(QueueMsg o) {
                            return o.getCategory();
                        }

                        @Override
                        public final int categorize(Object o) {
                            return categorize((QueueMsg) o);
                        }
                    });
            queueType = QueueType.UnfairRoundRobin;
        }
        else {
            _sendQueue = new PartitionedBlockingQueue<>(queueCapacity,
                    new PartitionedBlockingQueue.Categorizer() {
                        private static int categorize(QueueMsg o) {
                            return o.getCategory();
                        }

                        @Override
                        public final int categorize(Object o) {
                            return categorize((QueueMsg) o);
                        }
                    });
            queueType = QueueType.RoundRobin;
        }
        timeoutMillis = config.timeoutMillis;
    }

    /**
     * Holds one Config, so every connection it creates shares the same socket, queue and trace
     * settings.
     */
    final static class ConnectionFactory {
        private final Config config;

        ConnectionFactory(Config config) {
            this.config = config;
        }

        final ConnectionImpl create(ConnectionListener listener,
                                     VNodeAddress myVNodeAddress,
                                     String myData,
                                     Transport endpoint,
                                     boolean useUdp,
                                     boolean zipCapable) {
            return new ConnectionImpl(
                    listener,
                    myVNodeAddress,
                    myData,
                    endpoint,
                    useUdp,
                    zipCapable,
                    config);
        }
    }

    @Override
    public final void addListener(MessageStatsListener listener) {
        listeners.add(listener);
    }

    @Override
    public final void removeListener(MessageStatsListener listener) {
        listeners.remove(listener);

    }

    @Override
    public final void setHandler(NodeHandler handler) {
        sequencer = handler;
    }

    /**
     * Takes one timestamp and gives every listener that same send time. send calls this before the
     * message is queued, so the time marks the send request rather than the socket write.
     */
    private void notifyListenersSent(NodeMsg msg) {
        long sendTime = System.currentTimeMillis();
        for (final MessageStatsListener listener : listeners) {
            listener.onMessageSent(msg, this, sendTime);
        }
    }

    /**
     * Runs on the reader thread for each message the filter kept.
     */
    private void notifyListenersReceived(NodeMsg msg, long receiveTime) {
        for (final MessageStatsListener listener : this.listeners) {
            listener.onMessageReceived(msg, this, receiveTime);
        }
    }

    /**
     * Opens the outgoing TCP socket and builds the data streams but starts no threads; onWelcome
     * does that later. Each bind or connect failure is rethrown as a ConnectException with a short
     * reason.
     */
    public final void connect(VNodeAddress remoteAddress) throws IOException,
            InterruptedException {

        // Test switch: when this property is set, every outgoing attempt fails as if it were
        // refused.
        if (Boolean.getBoolean("se.zalvivex.booster.testing.failConnections")) {
            throw new ConnectException("Connection refused: connect " + remoteAddress);
        }

        // By default the socket ignores system proxy settings; this property opts back in to them.
        final Socket socket = Boolean.getBoolean("se.zalvivex.booster.useSystemProxies") ?
                new Socket() :
                new Socket(Proxy.NO_PROXY);
        socket.setTcpNoDelay(!config.noDelay);
        socket.setReuseAddress(true);
        socket.setKeepAlive(config.keepAlive);
        int bufferSize = _sendBufferSize;
        socket.setSendBufferSize(bufferSize);
        socket.setReceiveBufferSize(64 * 1024);
        int myPort = _endpoint.getLocalAddress().getPort();
        // Port 0 lets the OS choose an ephemeral local port on the endpoint's bound interface.
        InetSocketAddress bindAddress = new InetSocketAddress(_endpoint.getBoundAddress(), 0);
        try {
            socket.bind(bindAddress);
        }
        catch (BindException e) {
            throw new ConnectException("Cannot bind to " + bindAddress);
        }
        InetSocketAddress remoteAddress2 = new InetSocketAddress(remoteAddress.getHost(),
                remoteAddress.getPort());
        try {
            // The timeout is config.connectTimeout milliseconds. The catch clauses below are
            // ordered this way because BindException, ConnectException and NoRouteToHostException
            // extend SocketException, and each rewrap keeps the real exception as its cause.
            socket.connect(remoteAddress2, config.connectTimeout);
        }
        catch (BindException e) {
            final ConnectException ex = new ConnectException("Cannot bind to " + bindAddress);
            ex.initCause(e);
            throw ex;
        }
        catch (SocketTimeoutException e) {
            final ConnectException ex = new ConnectException(
                    "Connection timed out: connect " + remoteAddress2);
            ex.initCause(e);
            throw ex;
        }
        catch (ConnectException e) {
            final ConnectException ex = new ConnectException(
                    "Connection refused: connect " + remoteAddress2);
            ex.initCause(e);
            throw ex;
        }
        catch (NoRouteToHostException e) {
            final ConnectException ex = new ConnectException(
                    "No route to host: connect " + remoteAddress2);
            ex.initCause(e);
            throw ex;
        }
        catch (SocketException e) {
            final ConnectException ex = new ConnectException(
                    "Connection aborted: connect " + remoteAddress2);
            ex.initCause(e);
            throw ex;
        }
        log.info("Connected socket " + socket);
        _remoteAddress = remoteAddress;
        InetSocketAddress b = (InetSocketAddress) socket.getLocalSocketAddress();
        _myBoundAddress = VNodeAddress.createVNodeAddress(b.getAddress().getHostAddress(),
                _myVNodeAddress.getPort());
        this.socket = socket;

        // The streams are wrapped once here. The reader thread, the writer thread, readMessage and
        // writeMessage all share these same objects.
        inputStream = new DataInputStream(wrapInput(
                socket.getInputStream(),
                _bufferedInput,
                _inputBufferSize));
        outputStream = new DataOutputStream(wrapOutput(socket.getOutputStream(),
                _bufferedOutput,
                _outputBufferSize));
    }

    /**
     * Returns the stream unchanged when buffering is off, and otherwise a BufferedInputStream of
     * the given size. wrapOutput below mirrors this.
     */
    private static InputStream wrapInput(
            InputStream inputStream,
            boolean bufferedInput,
            int inputBufferSize
    ) {
        return bufferedInput ?
                new BufferedInputStream(inputStream, inputBufferSize) :
                inputStream;
    }

    private static OutputStream wrapOutput(
            OutputStream outputStream,
            boolean bufferedOutput,
            int outputBufferSize
    ) {
        return bufferedOutput ?
                new BufferedOutputStream(outputStream, outputBufferSize) :
                outputStream;
    }

    /**
     * Completes an incoming handshake after acceptSocket has run. It marks the connection incoming
     * and records the peer's UDP endpoint and GUID. Then, under _stateLock, it sets CONNECTED,
     * registers the endpoint as a stats listener and starts both threads.
     */
    public final void onGreeting(EndpointListMsg epl) {
        incoming = true;
        processGreeting(epl.getDescription(), epl.getType());
        peerAddress = epl.getAddress();
        synchronized (_stateLock) {
            state = ConnectionInfo.State.CONNECTED;
            addListener(_endpoint);
            startThreads();
        }
    }

    /**
     * Adopts a socket that the endpoint accepted and sets its options and streams. Unlike connect,
     * it fixes both socket buffers at 64 KiB, and it starts no threads.
     */
    public final void acceptSocket(Socket socket) throws IOException,
            InterruptedException {
        InetSocketAddress b = (InetSocketAddress) socket.getLocalSocketAddress();
        _myBoundAddress = VNodeAddress.createVNodeAddress(b.getAddress().getHostAddress(),
                _myVNodeAddress.getPort());
        this.socket = socket;
        socket.setTcpNoDelay(!config.noDelay);
        int bufferSize = 64 * 1024;
        socket.setSendBufferSize(bufferSize);
        socket.setReceiveBufferSize(bufferSize);
        inputStream = new DataInputStream(wrapInput(
                socket.getInputStream(),
                _bufferedInput,
                _inputBufferSize));
        outputStream = new DataOutputStream(wrapOutput(
                socket.getOutputStream(),
                _bufferedOutput,
                _outputBufferSize));
    }

    /**
     * Completes an outgoing handshake after connect. It stores the address the remote uses for
     * this node as _remoteAddress and records the greeting fields through processGreeting. Then it
     * sets CONNECTED and starts the threads under _stateLock.
     */
    public final void onWelcome(VNodeAddress myAddressForRemote, AddressRegisterMsg reg)
            throws IOException, InterruptedException {
        incoming = false;
        _remoteAddress = myAddressForRemote;
        processGreeting(reg.getGuid(), reg.getName());
        synchronized (_stateLock) {
            state = ConnectionInfo.State.CONNECTED;
            addListener(_endpoint);
            startThreads();
        }
    }

    /**
     * Both threads are daemons, so they do not keep the JVM alive. Their names carry the local and
     * remote socket addresses, so the pair for each connection can be told apart.
     */
    private void startThreads() {
        String a = socket.getLocalSocketAddress() + " " + socket.getRemoteSocketAddress();
        _readerThread = new SocketReaderThread("Socket Reader for " + a);
        _readerThread.setDaemon(true);
        _readerThread.start();
        _writerThread = new SocketWriterThread("Socket Writer for " + a);
        _writerThread.setDaemon(true);
        _writerThread.start();
    }

    private void processGreeting(String description, String guid) {
        try {
            if (!description.equals("")) {
                int i = description.indexOf(':');
                if (i == -1) {
                    log.severe("Error processing greeting message: " + description);
                }
                else {
                    String hostName = description.substring(0, i);
                    _remoteUdpAddress = InetAddress.getByName(hostName);
                    _remoteUdpPort = Integer.parseInt(description.substring(i + 1));
                }
            }
            _remoteGuid = guid;
        }
        catch (UnknownHostException e) {
            _remoteGuid = guid;
            log.severe("Error processing greeting");
        }
    }

    @NotNull
    @Override
    public ConnectionInfo.State getState() {
        return state;
    }

    @NotNull
    @Override
    public VNodeAddress getRemoteAddress() {
        return _remoteAddress;
    }

    @Override
    public String getRemoteGuid() {
        return _remoteGuid;
    }

    @NotNull
    @Override
    public VNodeAddress getBoundAddress() {
        return _myBoundAddress;
    }

    /**
     * Unlike getBoundAddress, this reports the socket's real local port.
     */
    @NotNull
    @Override
    public VNodeAddress getLocalAddress() {
        InetSocketAddress l = (InetSocketAddress) socket.getLocalSocketAddress();
        return VNodeAddress.createVNodeAddress(l.getAddress().getHostAddress(), l.getPort());
    }

    @Override
    public String getInternalState() {
        return (socket.isClosed() ? "X" : "-") + (socket.isConnected() ? "C" : "-") +
                (socket.isInputShutdown() ? "I" : "-") + (socket.isOutputShutdown() ?
                "O" :
                "-") +
                " " + queueType + "(" + connectionId + ")";
    }

    // Blocks until every message queued before this call has been written
    @Override
    public final void connect() throws InterruptedException {
        // The marker has null data, so writeMessages writes nothing for it. writeBatch still calls
        // onSent on it once its batch is written, which releases the latch. put blocks while the
        // queue is full.
        final CountDownLatch latch = new CountDownLatch(1);
        QueueMsg msg = new QueueMsg(null, 0, 0) {
            @Override
            public final void onSent() {
                latch.countDown();
            }
        };
        _sendQueue.put(msg);
        latch.await();
    }

    @Override
    public final void send(NodeMsg msg) throws InterruptedException {
        // Sequence 0 tells the writer to stamp in the handler's hop count at write time. The
        // buffer is cloned after this line, so the queued copy carries the 0.
        msg.setMessageSeq(0);
        notifyListenersSent(msg);
        enqueueBlocking(msg.getBuffer(), sourceConnectionId(msg), msg);
    }

    /**
     * Uses the priority (the connectionId) of the source connection as the category, or 0 when the
     * message has no source. processPacket passes this connection as the source of every message
     * it builds, so queues can group forwarded messages by the link they came in on.
     */
    private static int sourceConnectionId(NodeMsg msg) {
        Connection source = msg.getSource();
        return source != null ? source.getPriority() : 0;
    }

    @Override
    public final void sendWithTimeout(NodeMsg msg, long time, TimeUnit timeUnit)
            throws InterruptedException {
        // Sequence -1 makes the writer leave the sequence as it is. Unlike send, this path
        // notifies no stats listener.
        msg.setMessageSeq(-1);
        enqueueTimed(msg.getBuffer(), sourceConnectionId(msg), time, timeUnit);
    }

    /**
     * Waits at most time/timeUnit for queue space, and only while the state is CONNECTED or
     * CONNECTING. The deadline stored with the message comes from timeoutMillis, not from this
     * wait. A message that does not fit in time, or finds the connection in another state, is
     * discarded after a log line.
     */
    private void enqueueTimed(
            byte[] buffer,
            int categoryId,
            long time,
            TimeUnit timeUnit
    ) throws InterruptedException {
        // The deadline is enqueue time plus timeoutMillis, for example 1000 + 50 = 1050, and the
        // writer will not put the message on the wire before then. A value of 0 means no
        // hold-back.
        long deadline = timeoutMillis != 0 ? System.currentTimeMillis() + timeoutMillis : 0;
        // The clone keeps later changes to the caller's buffer out of the bytes that get written.
        QueueMsg m = new QueueMsg(buffer.clone(), categoryId, deadline);
        boolean delivered;
        if (state == ConnectionInfo.State.CONNECTED ||
                (state == ConnectionInfo.State.CONNECTING)) {
            delivered = _sendQueue.offer(m, time, timeUnit);
            if (delivered) {
                return;
            }
            log.log(Level.INFO,
                    "Dropping message on " + state + " connection " +
                            getRemoteAddress());
        }
        log.log(Level.INFO,
                "Skipping send on " + state + " connection " +
                        getRemoteAddress());
    }

    /**
     * Retries the offer in 10-second slices for as long as the state stays CONNECTED or
     * CONNECTING, printing the wait after each miss. A queue that stays full for 25 seconds prints
     * 10 and then 20. If the state leaves those two values, the message is discarded without a log
     * line.
     */
    private void enqueueBlocking(
            byte[] buffer,
            int categoryId,
            NodeMsg msg
    ) throws InterruptedException {
        boolean delivered;
        long start = System.currentTimeMillis();
        long deadline = timeoutMillis != 0 ? start + timeoutMillis : 0;
        QueueMsg m = new QueueMsg(buffer.clone(), categoryId, deadline);
        while (true) {
            if (!(state == ConnectionInfo.State.CONNECTED ||
                    (state == ConnectionInfo.State.CONNECTING))) break;
            delivered = _sendQueue.offer(m, 10L, TimeUnit.SECONDS);
            if (delivered) return;

            long waitingTime = System.currentTimeMillis() - start;
            System.out.println("Waited " + waitingTime / 1000 + " seconds to send " + msg);
        }
    }

    /**
     * Routes on _useUdp: when it is true the message goes through send onto the TCP queue, and
     * otherwise it goes straight out as a datagram to the address taken from the greeting.
     */
    @Override
    public final void enqueue(NodeMsg msg) throws IOException, InterruptedException {
        if (_useUdp) {
            send(msg);
        }
        else {
            sendDatagram(msg.getBuffer());
        }
    }

    /**
     * Depends on processGreeting having set the UDP address and port. The whole buffer is sent as
     * a single packet through the endpoint.
     */
    private void sendDatagram(byte[] b) throws IOException {
        int len = b.length;
        DatagramPacket dp = new DatagramPacket(b, len, _remoteUdpAddress, _remoteUdpPort);
        _endpoint.sendDatagram(dp);
    }

    @Override
    public String toString() {
        return "ConnectionImpl{" +
                "_state=" + state +
                ", _remoteAddress=" + _remoteAddress +
                ", _myData='" + _myData + '\'' +
                ", _myVNodeAddress=" + _myVNodeAddress +
                ", _myBoundAddress=" + _myBoundAddress +
                ", _remoteUdpAddress=" + _remoteUdpAddress +
                ", _remoteUdpPort=" + _remoteUdpPort +
                ", _remoteGuid=" + _remoteGuid +
                '}';
    }

    /**
     * Order matters here. Listeners are cleared and the state is set to CLOSING before the socket
     * is torn down, so the reader's resulting SocketException reaches onRemoteClose, sees CLOSING
     * and returns without notifying the ConnectionListener. Closing a socket's output stream
     * closes the socket too. Both threads are then joined while _stateLock is held, and the
     * finally block leaves the state DISCONNECTED even if a step throws.
     */
    @Override
    public final void close() {
        log.info("Shutting down " + socket.getLocalSocketAddress());
        synchronized (_stateLock) {
            try {
                listeners.clear();
                state = ConnectionInfo.State.CLOSING;
                IoUtil.closeQuietly(outputStream);
                if (_readerThread != null) {
                    _readerThread.close();
                }
                if (_writerThread != null) {
                    _writerThread.close();
                }

                ThreadJoiner.joinThread(_readerThread);
                ThreadJoiner.joinThread(_writerThread);
            }
            finally {
                state = ConnectionInfo.State.DISCONNECTED;
            }
        }
    }

    /**
     * Closes the socket directly without touching the state or the threads. The reader then gets a
     * SocketException and goes through onRemoteClose.
     */
    final void closeSocket() {
        try {
            socket.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the reader thread after a remote close. It stops stats notifications, interrupts the
     * writer out of its blocking take, and then reports this connection to the listener.
     */
    private void closeAndNotify(ConnectionListener listener) {
        listeners.clear();
        _writerThread.close();
        listener.onConnection(this);
    }

    @Override
    public final boolean isOpen() {
        return incoming;
    }

    @Override
    public final boolean isConnecting() {
        return paused;
    }

    @Override
    public final void setActive(boolean b) {
        paused = b;
    }

    @Override
    public final long getLastActivity() {
        return lastActivity;
    }

    /**
     * Writes and flushes directly on the output stream, outside the send queue and the writer
     * thread, with no sequence stamping.
     */
    public final void writeMessage(NodeMsg msg) throws IOException {
        outputStream.write(msg.getBuffer());
        outputStream.flush();
    }

    /**
     * Reads one message synchronously under a 20-second socket read timeout, then sets the timeout
     * back to 0 (no limit). The 14-byte header gives the total size, so a 14-byte message has no
     * body to read. A timeout surfaces as SocketTimeoutException.
     */
    public final byte[] readMessage() throws IOException {
        socket.setSoTimeout(20000);

        byte[] b = new byte[14];
        inputStream.readFully(b);
        byte[] message = new byte[NodeMsg.getMessageSize(b)];
        System.arraycopy(b, 0, message, 0, 14);
        inputStream.readFully(message, 14, message.length - 14);
        socket.setSoTimeout(0);
        return message;
    }

    /**
     * Returns the socket's actual remote IP and port, which can differ from _remoteAddress.
     */
    public final VNodeAddress getRemoteVNodeAddress() {
        InetSocketAddress s = (InetSocketAddress) socket.getRemoteSocketAddress();
        return VNodeAddress.createVNodeAddress(s.getAddress().getHostAddress(), s.getPort());
    }

    /**
     * capabilities must not be null, because contains is called on it here.
     */
    public final void setCapabilities(Set<String> capabilities) {
        this.capabilities = capabilities;
        zipBundles = _zipCapable && capabilities.contains("CAP_ZIPPED_BUNDLES");
    }

    @Override
    public Set<String> getCapabilities() {
        return capabilities;
    }

    public final void setPeerAddress(VNodeAddress peerAddress) {
        this.peerAddress = peerAddress;
    }

    @Override
    public final VNodeAddress getRemoteAddress2() {
        return peerAddress;
    }

    @Override
    public final void setClosing(boolean b) {
        ready = b;
    }

    @Override
    public final boolean isSecure() {
        return ready;
    }

    /**
     * Other connections use this as the send-queue category for messages that came from this one.
     */
    @Override
    public final int getPriority() {
        return connectionId;
    }

    /**
     * Owns the read side once started. It ends when the stream ends or fails, and its finally
     * block leaves the state DISCONNECTED and the input stream closed.
     */
    private final class SocketReaderThread extends Thread {
        private volatile AtomicBoolean closeRequested = new AtomicBoolean(true);

        public SocketReaderThread(String name) {
            super(name);
        }

        @Override
        public final void run() {
            ConnectionListener listener = _listener;
            try {
                readMessages(inputStream, listener);
            }
            catch (Throwable e) {
                DebugLog.reportUnhandled(this.toString(), e);
            }
            finally {
                state = ConnectionInfo.State.DISCONNECTED;
                IoUtil.closeQuietly(inputStream);
            }
        }

        /**
         * Closing the socket makes a read blocked in readMessages throw SocketException, which
         * ends the loop.
         */
        final void close() {
            if (closeRequested.getAndSet(true)) {
                try {
                    socket.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Each frame starts with four bytes. These are either the bundle marker, followed by a
         * length and that many gzip bytes, or the first four bytes of a 14-byte message header.
         * SocketException, EOFException and other IOExceptions end reading through onRemoteClose.
         * Any other Throwable, such as the BufferUnderflowException that processPacket rethrows,
         * is reported, and reading resumes at the next frame.
         */
        private void readMessages(DataInputStream inputStream, ConnectionListener listener) {
            byte[] b = new byte[14];
            while (true) {
                try {
                    while (true) {
                        inputStream.readFully(b, 0, 4);
                        int first4 = ByteCodec.readIntAt(b, 0);
                        if (first4 == bundleMagicValue) {
                            // The int after the marker is the compressed length that writeZipped
                            // wrote.
                            int bundleSize = inputStream.readInt();
                            InputStream limitIn = new LimitedInputStream(inputStream, bundleSize);
                            GZIPInputStream zipIn = new GZIPInputStream(limitIn);
                            DataInputStream bundleStream = new DataInputStream(zipIn);
                            readBundle(bundleStream, listener);
                            continue;
                        }
                        inputStream.readFully(b, 4, 10);
                        // getMessageSize reads the total length from the 14-byte header. A size
                        // below 14 cannot even hold the header, so it is treated as a broken
                        // stream.
                        int size = NodeMsg.getMessageSize(b);
                        if (size < 14) {
                            throw new IOException("Invalid packet length: " + size);
                        }
                        byte[] message = new byte[size];
                        System.arraycopy(b, 0, message, 0, 14);
                        inputStream.readFully(message, 14, message.length - 14);
                        if (config.traceMessages) {
                            System.out.println("Read " + HexDump.dump(message));
                        }
                        processPacket(message, ConnectionImpl.this);
                    }
                }
                catch (SocketException e) {
                    onRemoteClose(listener);
                    return;
                }
                catch (EOFException e) {
                    onRemoteClose(listener);
                    return;
                }
                catch (IOException e) {
                    log.log(Level.WARNING,
                            this + " IOException in socket thread",
                            e);
                    onRemoteClose(listener);
                    return;
                }
                catch (Throwable t) {
                    DebugLog.reportUnhandled(this.toString(), t);
                }
            }
        }

        /**
         * Reads messages back to back from the decompressed bundle. A clean end of stream before a
         * header returns -1 and ends the bundle, and an EOFException also just returns, so
         * readMessages goes on with the next frame. A SocketException ends the connection through
         * onRemoteClose; other IOExceptions are logged and reading of the bundle continues.
         */
        private void readBundle(DataInputStream inputStream, ConnectionListener listener) {
            byte[] b = new byte[14];
            while (true) {
                try {
                    while (true) {
                        int readCount = readFully(inputStream, b);
                        if (readCount == -1) return;
                        int size = NodeMsg.getMessageSize(b);
                        if (size < 14) {
                            throw new IOException("Invalid packet length: " + size);
                        }
                        byte[] message = new byte[size];
                        System.arraycopy(b, 0, message, 0, 14);
                        readFullyAt(inputStream, message, 14, message.length - 14);
                        if (config.traceMessages) {
                            System.out.println("Read " + HexDump.dump(message));
                        }
                        processPacket(message, ConnectionImpl.this);
                    }
                }
                catch (SocketException e) {
                    onRemoteClose(listener);
                    return;
                }
                catch (EOFException e) {
                    return;
                }
                catch (IOException e) {
                    log.log(Level.WARNING,
                            this + " IOException in socket thread",
                            e);
                }
                catch (Throwable t) {
                    DebugLog.reportUnhandled(this.toString(), t);
                }
            }
        }

        /**
         * Loops over short reads until len bytes have been placed in dest starting at offset at;
         * reads of 10 and then 4 bytes fill a 14-byte header and return 14. Unlike
         * DataInputStream.readFully, a stream that ends early gives -1 instead of an exception.
         */
        private static int readFullyAt(
                InputStream inputStream,
                byte[] dest,
                int at,
                int len
        ) throws IOException {
            if (len < 0) {
                throw new IndexOutOfBoundsException();
            }
            else {
                int n = 0;

                while (n < len) {
                    int count = inputStream.read(dest, at + n, len - n);
                    if (count < 0) {
                        return -1;
                    }
                    else {
                        n += count;
                    }
                }

                return n;
            }
        }

        private int readFully(DataInputStream inputStream, byte[] dest) throws IOException {
            return readFullyAt(inputStream, dest, 0, dest.length);
        }

        /**
         * A CLOSING state means close, or an earlier remote close, is already handling shutdown,
         * so nothing more is done. Otherwise it logs, moves to CLOSING and calls closeAndNotify,
         * so the ConnectionListener hears of each such transition once.
         */
        private void onRemoteClose(ConnectionListener listener) {
            if (state == ConnectionInfo.State.CLOSING) {
                return;
            }
            else if (state == ConnectionInfo.State.CONNECTING) {
                log.log(Level.INFO,
                        "Duplicate socket closed by remote close: " + ConnectionImpl.this);
            }
            else {
                log.log(Level.INFO,
                        this + " (" + state + ") closed by remote close/application shutdown");
            }
            state = ConnectionInfo.State.CLOSING;
            closeAndNotify(listener);
        }

        @Override
        public final String toString() {
            SocketAddress local = socket.getLocalSocketAddress();
            SocketAddress remote = socket.getRemoteSocketAddress();
            return "SocketReader{" +
                    "local=" + local +
                    ", remote=" + remote +
                    '}';
        }

        /**
         * States other than CONNECTED are only logged, and the packet is still delivered. Delivery
         * runs in this order: filter, then lastActivity, then stats listeners, then the handler,
         * and last onFrame with the filtered buffer. On a BufferUnderflowException the raw packet
         * is hex-dumped to stderr and the exception is rethrown to readMessages.
         */
        private void processPacket(byte[] packet, Connection source) {
            try {
                if (state == ConnectionInfo.State.CONNECTING) {
                    log.log(Level.INFO, "processPacket while CONNECTING");
                }
                else if (state == ConnectionInfo.State.CLOSING) {
                    log.log(Level.INFO, "processPacket while CLOSING");
                }
                else if (state == ConnectionInfo.State.DISCONNECTED) {
                    log.log(Level.INFO, "processPacket while DISCONNECTED");
                }

                NodeMsg msg = new NodeMsg(packet, source);
                NodeMsg filtered = filter.filter(msg);
                if (filtered == null) return;
                long receiveTime = System.currentTimeMillis();
                lastActivity = receiveTime;
                notifyListenersReceived(filtered, receiveTime);
                sequencer.handle(filtered);
                _listener.onFrame(filtered.getBuffer(), ConnectionImpl.this);
            }
            catch (BufferUnderflowException e) {
                System.err.println("Buffer underflow. Packet data:");
                System.err.println(HexDump.dump(packet));
                throw e;
            }
        }
    }

    /**
     * The sole consumer of _sendQueue. It runs until it is interrupted or the socket fails, then
     * marks the connection DISCONNECTED.
     */
    private final class SocketWriterThread extends Thread {
        private volatile AtomicBoolean closeRequested = new AtomicBoolean(true);
        /**
         * Reused for every gzip bundle and reset before each use, so one bundle's bytes never
         * carry into the next.
         */
        protected final ByteArrayOutputStream bundleBuffer = new ByteArrayOutputStream(32768);

        SocketWriterThread(String name) {
            super(name);
        }

        @Override
        public final void run() {
            try {
                writeLoop();
            }
            catch (InterruptedException ignored) {
            }
            catch (Throwable e) {
                DebugLog.reportUnhandled("SocketWriterRunnable.run", e);
            }
            finally {
                state = ConnectionInfo.State.DISCONNECTED;
            }
        }

        /**
         * The interrupt breaks the take in writeBatch or the hold-back sleep in writeMessages.
         * writeLoop rethrows the InterruptedException and run swallows it.
         */
        final void close() {
            if (closeRequested.getAndSet(true)) {
                interrupt();
            }
        }

        /**
         * The output stream is read once into a local. SocketException and EOFException end the
         * writer. Other IOExceptions are logged and the loop starts over with a fresh batch, so
         * the messages of the failed batch are dropped without onSent.
         */
        private void writeLoop() throws InterruptedException {
            DataOutputStream outputStream = ConnectionImpl.this.outputStream;
            while (true) {
                try {
                    writeBatch(outputStream);
                }
                catch (SocketException e) {
                    if (state == ConnectionInfo.State.CLOSING) {
                        return;
                    }
                    else {
                        log.log(Level.INFO, "Socket closed by remote application shutdown");
                        return;
                    }
                }
                catch (EOFException e) {
                    DebugLog.debug("Socket closed by remote close. State = " + state);
                    return;
                }
                catch (IOException e) {
                    log.log(Level.WARNING, "IOException in socket thread", e);
                }
                catch (InterruptedException e) {
                    DebugLog.debug("Socket writer interrupted: " + state +
                            " " + Thread.currentThread());
                    throw e;
                }
                catch (Throwable e) {
                    DebugLog.reportUnhandled("SocketRunnable.writerLoop", e);
                }
            }
        }

        /**
         * Blocks on take for the first message, then drains up to 99 more without waiting, so each
         * batch holds 1 to 100 messages. onSent runs for each message only after the whole batch
         * has been written and flushed.
         */
        private void writeBatch(DataOutputStream dataOutput)
                throws InterruptedException, IOException {
            final BlockingQueue<QueueMsg> batch = new ArrayBlockingQueue<>(100);
            while (true) {
                batch.add(_sendQueue.take());
                _sendQueue.drainTo(batch, 99);

                if (zipBundles && totalSize(batch) >= zipLimit) {
                    if (traceZip) {
                        writeAndLogBundle(batch, dataOutput);
                    }
                    else {
                        writeZipped(batch, dataOutput);
                    }
                }
                else {
                    writeMessages(batch, dataOutput);
                }
                for (QueueMsg msg : batch) {
                    msg.onSent();
                }

                batch.clear();
            }
        }

        /**
         * Does the same as writeZipped but also prints the sizes and the elapsed milliseconds, for
         * example 5000 bytes zipped to 800.
         */
        private void writeAndLogBundle(BlockingQueue<QueueMsg> batch, DataOutputStream dataOutput)
                throws IOException, InterruptedException {
            int uncompressedSize = totalSize(batch);
            long startNs = System.nanoTime();
            int compressedSize = writeZipped(batch, dataOutput);
            double timeMs = (System.nanoTime() - startNs) / 1e6;
            System.out.println("Bundle zipped from " + uncompressedSize + " to " +
                    compressedSize + " bytes in " + timeMs + " ms");
        }

        /**
         * Markers with null data count as 0 bytes, so a connect() marker never pushes a batch over
         * zipLimit.
         */
        private static int totalSize(Collection<QueueMsg> batch) {
            int totalSize = 0;
            for (final QueueMsg m : batch) {
                totalSize += m.getSize();
            }
            return totalSize;
        }

        /**
         * Writes one frame: the four marker bytes, a 4-byte big-endian length, then the gzip data.
         * The gzip data holds the batch's messages back to back, exactly as writeMessages would
         * write them plain. The bundle is compressed into memory first because its length has to
         * be written before it. Returns the compressed size.
         */
        private int writeZipped(BlockingQueue<QueueMsg> batch, DataOutputStream dataOutput)
                throws IOException, InterruptedException {
            bundleBuffer.reset();
            GZIPOutputStream zipOut = new GZIPOutputStream(bundleBuffer);
            writeMessages(batch, zipOut);
            zipOut.finish();
            zipOut.flush();
            zipOut.close();

            dataOutput.write(bundleMagic);
            dataOutput.writeInt(bundleBuffer.size());
            bundleBuffer.writeTo(dataOutput);
            dataOutput.flush();

            return bundleBuffer.size();
        }

        /**
         * When timeoutMillis is set, sleeps until each message's deadline, so every message waits
         * at least timeoutMillis after it was queued. A message queued at 1000 with 50 ms and
         * reached at 1020 sleeps 30 ms. A sequence of 0 is replaced in the queued copy by the
         * handler's hop count; other values, such as -1, are written as they are.
         */
        private void writeMessages(BlockingQueue<QueueMsg> batch,
                                   final OutputStream dataOutput)
                throws InterruptedException, IOException {
            for (QueueMsg msg : batch) {
                if (timeoutMillis != 0) {
                    long now = System.currentTimeMillis();
                    long delayTime = Math.max(0, msg.getDeadline() - now);
                    if (delayTime != 0) {
                        sleep(delayTime);
                    }
                }
                byte[] message = msg.getData();
                if (message != null) {

                    int seq = NodeMsg.getMessageSeq(message);
                    if (seq == 0) {
                        NodeMsg.setMessageSeq(message, sequencer.getHopCount());
                    }
                    dataOutput.write(message);
                    if (config.traceMessages) {
                        System.out.println("Wrote " + HexDump.dump(message));
                    }
                }
            }
            // One flush per batch. In the zipped path the target is the gzip stream over
            // bundleBuffer.
            dataOutput.flush();
        }
    }

    /**
     * One queued send: a private copy of the bytes, the source category used by grouping queues,
     * and a deadline in epoch milliseconds (0 for none). Subclasses may override onSent, which the
     * writer calls after the batch that holds the message is flushed.
     */
    public static class QueueMsg {
        private final byte[] data;
        private final int category;
        private long deadline;

        public QueueMsg(byte[] data, int category, long deadline) {
            this.data = data;
            this.category = category;
            this.deadline = deadline;
        }

        public final byte[] getData() {
            return data;
        }

        /**
         * Null data marks a connect() marker, which counts as 0 bytes.
         */
        public final int getSize() {
            return data != null ? data.length : 0;
        }

        public final int getCategory() {
            return category;
        }

        public final long getDeadline() {
            return deadline;
        }


        public void onSent() {
        }

    }
}
