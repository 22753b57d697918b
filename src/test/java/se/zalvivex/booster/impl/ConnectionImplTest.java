/*
 * Builds a ConnectionImpl over a real accepted loopback socket whose other end is a plain Socket,
 * then feeds it a registration greeting. The first test checks that the remote guid from the
 * greeting is kept, and the second writes a bad packet header from the plain socket and waits for
 * the connection to close. The callback ignores delivered messages; its onClosed releases the
 * latch that the second test waits on.
 */
package se.zalvivex.booster.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.config.SecurityLevel;
import se.zalvivex.booster.impl.message.RegisterMsg;
import se.zalvivex.booster.types.VNodeAddress;

/**
 * One accepted connection on the loopback address, its peer a plain socket.
 */
class ConnectionImplTest {

    private final CountDownLatch closed = new CountDownLatch(1);

    private final ConnectionCallback callback = new ConnectionCallback() {
        @Override
        public void deliver(byte[] message, Connection fromConnection) {
        }

        @Override
        public void onClosed(Connection connection) {
            closed.countDown();
        }
    };

    /**
     * The order matters: the connection is created first, the peer connects, the accepted socket
     * is attached, and only then is the greeting processed.
     */
    private ConnectionImpl accept(ServerSocket server, Socket peer, String realm) throws Exception {
        ConnectionImpl.ConnectionFactory factory = new ConnectionImpl.ConnectionFactory(new ConnectionOptionsBuilder().build(), null);
        TransportEndpoint endpoint = new TransportEndpoint(connection -> { }, callback, true, false, false, "test", false, factory);
        VNodeAddress local = VNodeAddress.createVNodeAddress("127.0.0.1", server.getLocalPort());
        ConnectionImpl connection = factory.create(callback, local, null, endpoint, true, false);
        peer.connect(server.getLocalSocketAddress());
        connection.attach(server.accept());
        // The greeting is serialized and parsed back, so acceptConnection sees a message rebuilt
        // from bytes, as it would arrive from the network; the realm comes from the caller.
        RegisterMsg msg = new RegisterMsg(local, "!guid-1", realm, Set.of("highTie"));
        connection.acceptConnection(local, new RegisterMsg(msg.toByteArray(), null), SecurityLevel.OPEN);
        return connection;
    }

    @Test
    void greetingWithAnUnknownHostKeepsTheRemoteGuid() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Socket peer = new Socket()) {
            // Names under .invalid never resolve, so the remote guid must survive a failed host
            // lookup.
            ConnectionImpl connection = accept(server, peer, "no-such-host.invalid:9000");
            assertEquals("!guid-1", connection.getRemoteGuid());
            connection.close();
        }
    }

    @Test
    void packetWithAnInvalidLengthClosesTheConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Socket peer = new Socket()) {
            ConnectionImpl connection = accept(server, peer, "");
            byte[] header = new byte[NodeMsg.NODE_HEADER_SIZE];
            System.arraycopy(NodeMsg.MAGIC, 0, header, 0, 4);
            header[7] = 5; // a packet length shorter than the header itself
            OutputStream out = peer.getOutputStream();
            // Only the header is written, with no body, so the connection must close on the header
            // alone; the latch wait detects the close.
            out.write(header);
            out.flush();
            assertTrue(closed.await(10, TimeUnit.SECONDS), "connection not closed");
            connection.close();
        }
    }
}
