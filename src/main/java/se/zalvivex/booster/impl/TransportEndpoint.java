/*
 * Owns a node's listening sockets: a TCP server socket and, unless tcpOnly, a UDP socket, both
 * bound in bind. bind must run before start, which launches the daemon accept and UDP reader
 * threads; stop closes both sockets so the blocked threads end on SocketException, then joins
 * them. Each accepted socket becomes a ConnectionImpl from the factory and goes to the
 * AcceptListener; each datagram passes MagicFilter, is reported to the listeners and goes to the
 * ConnectionCallback. Being a TrafficListener passed into every connection, it also relays their
 * events to its own listeners.
 */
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
import se.zalvivex.booster.util.IntRangeSet;
import se.zalvivex.booster.util.IoUtils;
import se.zalvivex.booster.util.NetworkAddresses;
import se.zalvivex.booster.util.Result;
import se.zalvivex.booster.util.ThreadJoiner;
import se.zalvivex.booster.util.net.LocalAddresses;

public class TransportEndpoint implements TrafficListener, Transport {

  private static final Logger logger = Logger.getLogger(TransportEndpoint.class.getName());
  private final boolean zipAllowed;

  private final String name;
  private final boolean bindLocalOnly;

  /**
   * Set by bind: the advertised host, the chosen adapter or the local host, with the TCP server
   * port.
   */
  private VNodeAddress localAddress;
  private String logName;

  private ServerSocket serverSocket;
  private Thread acceptThread;
  private final AcceptListener connectionSink;
  private final ConnectionCallback callback;
  private final boolean tcpOnly;

  private DatagramSocket udpSocket;
  private InetAddress udpHost;
  private int udpPort;
  private Thread udpThread;

  private final ConnectionImpl.ConnectionFactory connectionFactory;
  /**
   * Copy-on-write, so the notify methods iterate safely while addListener runs on another thread.
   */
  private final List<TrafficListener> listeners = new CopyOnWriteArrayList<TrafficListener>();
  private InetAddress bindAddress;
  private InetAddress resolvedBindAddress;
  private InetAddress hostAddress;

  /**
   * The constructor replaces this with MagicFilter, so datagrams without the magic value are
   * dropped.
   */
  private MessageFilter messageFilter = MessageFilter.PASS_THROUGH;

  public TransportEndpoint(AcceptListener connectionSink,
                           ConnectionCallback callback,
                           boolean tcpOnly,
                           boolean ignoredFlag,
                           boolean zipAllowed,
                           String name,
                           boolean bindLocalOnly,
                           ConnectionImpl.ConnectionFactory connectionFactory) {
    this.connectionSink = connectionSink;
    this.callback = callback;
    this.tcpOnly = tcpOnly;
    this.zipAllowed = zipAllowed;
    this.name = name;
    this.connectionFactory = connectionFactory;
    messageFilter = new MagicFilter();

    this.bindLocalOnly = bindLocalOnly;
  }

  @Override
  public VNodeAddress bind(String host, IntRangeSet portRange, IntRangeSet udpPortRange, String name, int rangeSize)
    throws IOException {
    // The name argument only labels log lines; getBoosterName returns the name given to the
    // constructor.
    this.logName = name;
    resolveBindAddress(host);

    TcpPortFinder finder = new TcpPortFinder(portRange, false);
    serverSocket = finder.bindServerSocket(resolvedBindAddress, 0, rangeSize);
    // The advertised host is the chosen adapter, or the local host when none was chosen, even when
    // the server socket was bound with a null address.
    if (bindAddress != null) {
      hostAddress = bindAddress;
    } else {
      hostAddress = LocalAddresses.getLocalHost();
    }
    localAddress = VNodeAddress.createVNodeAddress(hostAddress.getHostAddress(), serverSocket.getLocalPort());

    acceptThread = new Thread(new AcceptLoop(), "Accept Thread for " + localAddress);
    acceptThread.setDaemon(true);

    if (!tcpOnly) {
      UdpPortBinder binder = new UdpPortBinder(udpPortRange, PortRestriction.All, false, false);
      udpSocket = binder.bindDatagramSocket(rangeSize, 65536);
      // udpHost is null for host all or localhost; getBoundAddress then builds an address with a
      // null host.
      udpHost = bindAddress;
      udpPort = udpSocket.getLocalPort();

      udpThread = new Thread(new UdpReader(), "UDP Reader Thread for " + udpHost + ":" + udpPort);
      udpThread.setDaemon(true);
    }

    return localAddress;
  }

  /**
   * all and localhost, in any case, both leave bindAddress null; any other host must pass
   * LocalAddresses.findAdapter or InvalidLocalAddressException is thrown, and a loopback adapter
   * is refused with IOException.
   */
  protected void resolveBindAddress(String host) throws IOException {
    bindAddress = null;
    if (host.equalsIgnoreCase("all")) {
      bindAddress = null;
    } else if (host.equalsIgnoreCase("localhost")) {
      bindAddress = null;
    } else {
      Result result = LocalAddresses.findAdapter(host);
      if (result.isFailure()) throw new InvalidLocalAddressException("'" + host + "' is not a unique local adapter reference: " + result.getMessage());
      bindAddress = (InetAddress) result.getValue();
      if (bindAddress != null && bindAddress.isLoopbackAddress()) throw new IOException("Shouldn't bind to loopback address");
    }
    // With bindLocalOnly the server socket is bound with a null address even when an adapter was
    // chosen, while localAddress still advertises that adapter.
    if (bindLocalOnly) {
      resolvedBindAddress = null;
    } else {
      resolvedBindAddress = bindAddress;
    }
  }

  @Override
  public void start() {
    // Requires bind first; before it acceptThread is null and this throws NullPointerException.
    acceptThread.start();
    if (udpThread != null) {
      udpThread.start();
    }
  }

  @Override
  public void stop() {
    // Closing the sockets first makes the blocked accept and receive throw SocketException, which
    // ends both loops so the joins can finish.
    IoUtils.close(serverSocket);
    IoUtils.close(udpSocket);
    ThreadJoiner.joinThread(acceptThread, false);
    ThreadJoiner.joinThread(udpThread, false);
  }

  public void sendDatagram(DatagramPacket packet) throws IOException {
    // Needs the UDP socket that bind creates only when tcpOnly is false.
    udpSocket.send(packet);
  }

  @Override
  public VNodeAddress resolveAddress(VNodeAddress address) throws UnknownHostException {
    String host = address.getHost();
    int port = address.getPort();
    // Resolves the host to a numeric address and keeps the port unchanged.
    return VNodeAddress.createVNodeAddress(NetworkAddresses.resolveAddress(host).getHostAddress(), port);
  }

  @Override
  public String getBoosterName() {
    return name;
  }

  public VNodeAddress getLocalAddress() {
    return localAddress;
  }

  @Override
  public VNodeAddress getBoundAddress() {
    // Example: with tcpOnly false, host all and UDP on port 5000, this returns
    // createVNodeAddress(null, 5000).
    if (tcpOnly) {
      return null;
    }
    if (udpHost == null) {
      return VNodeAddress.createVNodeAddress(null, udpPort);
    }
    return VNodeAddress.createVNodeAddress(udpHost.getHostAddress(), udpPort);
  }

  @Override
  public void addListener(TrafficListener listener) {
    listeners.add(listener);
  }

  private void notifySent(NodeMsg msg, Connection connection, long timestamp) {
    for (TrafficListener listener : listeners) {
      listener.onMessageWritten(msg, connection, timestamp);
    }
  }

  private void notifyConnectionEvent(Connection connection, long elapsedMillis, long idleMillis) {
    for (TrafficListener listener : listeners) {
      listener.onRoundTrip(connection, elapsedMillis, idleMillis);
    }
  }

  private void notifyReceived(NodeMsg msg, Connection connection, long timestamp) {
    for (TrafficListener listener : listeners) {
      listener.onMessageRead(msg, connection, timestamp);
    }
  }

  /**
   * handleAccepted passes this endpoint to each new connection as its listener, so connection
   * events arrive here and fan out to every registered listener.
   */
  @Override
  public void onMessageRead(NodeMsg msg, Connection connection, long timestamp) {
    notifyReceived(msg, connection, timestamp);
  }

  @Override
  public void onMessageWritten(NodeMsg msg, Connection connection, long timestamp) {
    notifySent(msg, connection, timestamp);
  }

  @Override
  public void onRoundTrip(Connection connection, long elapsedMillis, long idleMillis) {
    notifyConnectionEvent(connection, elapsedMillis, idleMillis);
  }

  @Override
  public InetAddress getBindAddress() {
    return bindAddress;
  }

  // -- Private Classes --

  private class AcceptLoop implements Runnable {
    @Override
    public void run() {
      // Only SocketException, which a closed server socket raises, ends the loop; every other
      // failure is logged or ignored and accepting goes on.
      while (true) {
        try {
          Socket socket = serverSocket.accept();
          handleAccepted(socket);
        } catch (SocketException se) {
          return;
        } catch (EOFException e) {
        } catch (IOException e) {
          logger.log(Level.WARNING, logName + " - Accept failed", e);
          e.printStackTrace();
        } catch (InterruptedException e) {
        } catch (Throwable unhandled) {
          logger.log(Level.WARNING, logName + " - Unexpected exception", unhandled);
        }
      }
    }

    private void handleAccepted(Socket socket) throws IOException, InterruptedException {
      logger.info(logName + " - Accepting connection on " + socket);

      // Until onAccept returns, a failure in create, attach or onAccept closes the socket in the
      // finally block; after that the sink owns it.
      boolean handed = false;
      try {
        ConnectionImpl connection = connectionFactory.create(callback, localAddress, getBoundAddress(), TransportEndpoint.this, tcpOnly, zipAllowed);
        connection.attach(socket);
        connectionSink.onAccept(connection);
        handed = true;
      } finally {
        if (!handed) {
          IoUtils.closeQuietly(socket);
        }
      }
    }
  }

  private class UdpReader implements Runnable {

    @Override
    public void run() {
      ConnectionCallback localCallback = callback;
      // One buffer of 65536 bytes is reused for every datagram.
      byte buffer[] = new byte[65536];
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      while (true) {
        try {
          // receive shrinks the packet length to the datagram's size, so it is reset each time:
          // after a 300-byte datagram, a later 1000-byte one would otherwise be cut to 300.
          packet.setLength(buffer.length);
          udpSocket.receive(packet);
          // Copies exactly the received bytes, since the next receive overwrites the shared
          // buffer.
          byte[] message = new byte[packet.getLength()];
          System.arraycopy(buffer, 0, message, 0, message.length);
          handleDatagram(message, null);
        } catch (SocketException se) {
          return;
        } catch (EOFException e) {
          logger.log(Level.WARNING, "EOFException in socket thread", e);
        } catch (IOException e) {
          logger.log(Level.WARNING, "IOException in socket thread", e);
        }
      }
    }

    private void handleDatagram(byte[] bytes, Connection connection) {
      NodeMsg msg = new NodeMsg(bytes, connection);
      msg = messageFilter.filter(msg);
      if (msg == null) {
        return;
      }

      long now = System.currentTimeMillis();
      // Listeners see the filtered message with a null connection, stamped just before delivery.
      notifyReceived(msg, null, now);

      // Delivered with a null connection, since a datagram arrives on no Connection.
      callback.deliver(msg.getBuffer(), null);
    }
  }
}
