/*
 * Starts two booster nodes on the loopback address that share one booster list, waits until each
 * reports the other online, and attaches one leaf to each. The tests then check endpoint lookup
 * across boosters, messages in both directions, endpoint removal, the management endpoint, and
 * that a leaf is refused by a deny range or a failed licence check. Every test shares the static
 * nodes and leaves built once in startTwoPeers, so endpoints registered by one test stay visible
 * to the others; each test therefore registers under its own names. The helpers poll up to a fixed
 * limit instead of sleeping a fixed time.
 */
package se.zalvivex.booster.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.zalvivex.booster.BaseBoosterEventListener;
import se.zalvivex.booster.LoopbackBoosters;
import se.zalvivex.booster.BoosterNode;
import se.zalvivex.booster.EndpointMessage;
import se.zalvivex.booster.EndpointSink;
import se.zalvivex.booster.LeafNode;
import se.zalvivex.booster.ProtobufMessage;
import se.zalvivex.booster.Transport;
import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.boostermanagement.BoosterManagementProtocol;
import se.zalvivex.boostermanagement.protobuf.ReportBoosterNetwork;
import se.zalvivex.boostermanagement.protobuf.ReportExecCmd;
import se.zalvivex.boostermanagement.protobuf.RequestBoosterNetwork;
import se.zalvivex.boostermanagement.protobuf.RequestExecCmd;

/**
 * Two booster nodes on the loopback address that name each other in their booster lists, each
 * with a 002 leaf, created through BoosterFactory behind a licence check of the test's own.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS)
class BoosterNodeLoopbackTest {

    /**
     * Upper bound in milliseconds for the polls in findByName, Inbox.next and the exec-result
     * loop; it is well below the 120-second class timeout, so a stalled wait fails on its
     * assertion first.
     */
    private static final long WAIT_MILLIS = 30_000;

    /**
     * Every node and leaf in this class, including those started inside the refusal tests, is
     * started through this one instance, and stopAll calls only its stop().
     */
    private static LoopbackBoosters boosters;
    private static BoosterNode alpha;
    private static BoosterNode beta;
    private static LeafNode alphaLeaf;
    private static LeafNode betaLeaf;

    @BeforeAll
    static void startTwoPeers() throws Exception {
        boosters = new LoopbackBoosters();
        int alphaExt = freePort();
        int betaExt = freePort();
        // Both nodes get the same list naming both external ports, so each finds the other as a
        // peer.
        String list = LoopbackBoosters.boosterList(alphaExt, betaExt);
        // An empty deny string and a licence check that always passes let these nodes accept
        // leaves, unlike the nodes in the two refusal tests.
        alpha = startNode("alpha", 1, alphaExt, list, "", () -> true);
        beta = startNode("beta", 2, betaExt, list, "", () -> true);
        // Leaves are attached only after each side sees the other online, so every test starts
        // with the peering in place.
        waitFor(() -> LoopbackBoosters.online(alpha, "beta") && LoopbackBoosters.online(beta, "alpha"));
        alphaLeaf = startLeaf(alpha);
        betaLeaf = startLeaf(beta);
    }

    @AfterAll
    static void stopAll() {
        boosters.stop();
    }

    @Test
    void endpointsAreFoundAcrossBoostersAndMessagesArriveBothWays() throws Exception {
        Inbox alphaInbox = new Inbox();
        Inbox betaInbox = new Inbox();
        // Both endpoints use type 7 and protocol 1; only the names differ, and findByName looks
        // them up by those names.
        int alphaId = alphaLeaf.registerEndpoint(7, 1, "ping", "alpha side", alphaInbox);
        int betaId = betaLeaf.registerEndpoint(7, 1, "pong", "beta side", betaInbox);

        // Polled rather than read once, because an endpoint registered on beta reaches alpha's
        // leaf only after the boosters exchange it.
        EndpointInfo pong = findByName(alphaLeaf, "pong");
        assertEquals(betaId, pong.getId());
        EndpointInfo ping = findByName(betaLeaf, "ping");
        assertEquals(alphaId, ping.getId());
        // A lookup by the guid from the name lookup must resolve to the same id.
        EndpointInfo byGuid = alphaLeaf.findEndpointByGuid(pong.getGuid());
        assertNotNull(byGuid);
        assertEquals(betaId, byGuid.getId());

        alphaLeaf.link(betaId, alphaId);
        alphaLeaf.sendEndpointMessage(new EndpointMessage((short) 1, (short) 7, alphaId, new int[] {betaId},
                "to beta".getBytes(), Transport.RELIABLE));
        assertEquals("to beta", payloadOf(betaInbox.next()));
        betaLeaf.sendEndpointMessage(new EndpointMessage((short) 2, (short) 7, betaId, new int[] {alphaId},
                "to alpha".getBytes(), Transport.RELIABLE));
        assertEquals("to alpha", payloadOf(alphaInbox.next()));
        // The third send repeats the route with Transport.BESTEFFORT, and the test requires that
        // it also arrives over loopback.
        betaLeaf.sendEndpointMessage(new EndpointMessage((short) 3, (short) 7, betaId, new int[] {alphaId},
                "best effort".getBytes(), Transport.BESTEFFORT));
        assertEquals("best effort", payloadOf(alphaInbox.next()));
    }

    @Test
    void aMessageToADestroyedLocalEndpointFails() throws Exception {
        Inbox inbox = new Inbox();
        // Source and destination are the same id, so the message stays on alpha's leaf.
        int id = alphaLeaf.registerEndpoint(7, 1, "destroyed", "", inbox);
        alphaLeaf.sendEndpointMessage(new EndpointMessage((short) 4, (short) 7, id, new int[] {id},
                "before".getBytes(), Transport.RELIABLE));
        // The first delivery proves the route works, so the IOException after destroyEndpoint can
        // only come from the destroyed endpoint.
        assertEquals("before", payloadOf(inbox.next()));
        alphaLeaf.destroyEndpoint(id);
        assertThrows(IOException.class, () -> alphaLeaf.sendEndpointMessage(new EndpointMessage((short) 5,
                (short) 7, id, new int[] {id}, "after".getBytes(), Transport.RELIABLE)));
    }

    @Test
    void removingAReplacedConnectionKeepsTheNewerOne() {
        // Uses ConnectionTable directly, with no network.
        ConnectionTable table = new ConnectionTable();
        Connection older = new NullConnection();
        Connection newer = new NullConnection();
        table.put(VNodeAddress.NO_ADDRESS, older);
        table.put(VNodeAddress.NO_ADDRESS, newer);
        // The address was overwritten by newer, so removing older must not clear the entry; the
        // assertion requires that remove matches the stored connection, not only the address.
        table.remove(older);
        assertSame(newer, table.get(VNodeAddress.NO_ADDRESS));
    }

    @Test
    void endpointsAreListedByTypeAndByTypeAndProtocol() throws Exception {
        int id = alphaLeaf.registerEndpoint(9, 4, "typed", "", new Inbox());
        // getEndpoints(9) filters by type alone and getEndpoints(9, 4) by type and protocol; the
        // new id must appear in both.
        assertTrue(alphaLeaf.getEndpoints(9).stream().anyMatch(e -> e.getId() == id));
        assertTrue(alphaLeaf.getEndpoints(9, 4).stream().anyMatch(e -> e.getId() == id));
    }

    @Test
    void getEndpointGivesUpAfterItsTimeoutAndStopsLooking() throws Exception {
        // The outer five-second preemptive limit catches a getEndpoint that ignores its own 500 ms
        // timeout; the inner assertion requires a TimeoutException.
        assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertThrows(TimeoutException.class, () -> alphaLeaf.getEndpoint("never", 500, TimeUnit.MILLISECONDS)));
        // Waits until no thread named "Locate never" is left, so the search must stop once the
        // timeout has passed.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Locate never")));
    }

    @Test
    void purgeAndUnregisterRemoveEndpointsOnBothBoosters() throws Exception {
        int first = betaLeaf.registerEndpoint(7, 1, "purged", "", new Inbox());
        int second = alphaLeaf.registerEndpoint(7, 1, "unregistered", "", new Inbox());
        // Each endpoint must first have spread to the other booster, so that the removals below
        // are checked on both sides.
        waitFor(() -> known(alpha, first) && known(beta, second));

        // 2 is the id given to beta in startTwoPeers; first was registered on beta, so purging
        // from alpha must drop it on both boosters.
        alpha.purgeEndpoints(2);
        waitFor(() -> !known(alpha, first) && !known(beta, first));

        Set<EndpointInfo> gone = new HashSet<>();
        // Collects beta's entries for second, which was registered through alpha, and unregisters
        // them on beta; both boosters must then forget it.
        for (EndpointInfo info : beta.getExternalEndpoints()) {
            if (info.getId() == second) {
                gone.add(info);
            }
        }
        beta.unregisterEndpoints(gone);
        waitFor(() -> !known(alpha, second) && !known(beta, second));
    }

    @Test
    void managementEndpointAnswersExecAndNetworkRequests() throws Exception {
        Inbox inbox = new Inbox();
        // A client endpoint of the management protocol, so that the management endpoint's replies
        // have a target.
        int own = alphaLeaf.registerEndpoint(BoosterManagementProtocol.ENDPOINT_TYPE_CLIENT,
                BoosterManagementProtocol.BOOSTER_PROTOCOL, "remote management", "", inbox);
        // Replies with these two codes must arrive as ProtobufMessage, which the casts after each
        // send rely on.
        alphaLeaf.registerEndpointMessageFactory(BoosterManagementProtocol.REPORT_EXEC_CMD, ProtobufMessage.FACTORY);
        alphaLeaf.registerEndpointMessageFactory(BoosterManagementProtocol.REPORT_BOOSTER_NETWORK, ProtobufMessage.FACTORY);
        // The management endpoint is found under the booster's own name.
        EndpointInfo management = findByName(alphaLeaf, "alpha");
        alphaLeaf.link(management.getId(), own);

        alphaLeaf.sendEndpointMessage(new ProtobufMessage(own, new int[] {management.getId()},
                BoosterManagementProtocol.BOOSTER_PROTOCOL, BoosterManagementProtocol.REQUEST_EXEC_CMD,
                RequestExecCmd.newBuilder().setCmd("show version").build()));
        ProtobufMessage reply = (ProtobufMessage) inbox.next();
        assertEquals(BoosterManagementProtocol.REPORT_EXEC_CMD, reply.getMessageCode());
        ReportExecCmd report = ReportExecCmd.parseFrom(reply.getCodedInputStream());
        assertTrue(report.getSuccess());
        // The exec handler given in startNode prints "ran: " before the command, so "show version"
        // yields "ran: show version".
        assertEquals("ran: show version", report.getResult());

        alphaLeaf.sendEndpointMessage(new ProtobufMessage(own, new int[] {management.getId()},
                BoosterManagementProtocol.BOOSTER_PROTOCOL, BoosterManagementProtocol.REQUEST_BOOSTER_NETWORK,
                RequestBoosterNetwork.newBuilder().setEverything(true).build()));
        reply = (ProtobufMessage) inbox.next();
        assertEquals(BoosterManagementProtocol.REPORT_BOOSTER_NETWORK, reply.getMessageCode());
        ReportBoosterNetwork network = ReportBoosterNetwork.parseFrom(reply.getCodedInputStream());
        Set<String> names = new HashSet<>();
        for (ReportBoosterNetwork.Booster booster : network.getBoostersList()) {
            names.add(booster.getName());
        }
        // With everything set, the network report must name exactly the two boosters.
        assertEquals(Set.of("alpha", "beta"), names);

        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        alpha.addEventListener(new BaseBoosterEventListener() {
            @Override
            public void notifyMessage(String message) {
                messages.add(message);
            }
        });
        // The remote result comes back as an event message. Other messages may come first, so the
        // loop skips those until one starts with "Result of 'show peers'", and a null after
        // WAIT_MILLIS of silence ends the loop and fails the assertion below.
        alpha.sendExec("show peers", "beta");
        String result = messages.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
        while (result != null && !result.startsWith("Result of 'show peers'")) {
            result = messages.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
        }
        assertNotNull(result);
        // Beta runs the same handler as alpha, so its result ends in "ran: show peers".
        assertTrue(result.endsWith("ran: show peers"), result);
    }

    @Test
    void leafFromDeniedRangeIsRefused() throws Exception {
        int ext = freePort();
        // A one-node list naming only itself, with the loopback address denied, so attaching a
        // leaf from loopback must throw IOException.
        BoosterNode closed = startNode("closed", 3, ext,
                "Boosters { closed { id = 3, address = \"127.0.0.1:" + ext + "\" } }", "127.0.0.1", () -> true);
        assertThrows(IOException.class, () -> startLeaf(closed));
    }

    @Test
    void leafIsRefusedWithoutLicence() throws Exception {
        int ext = freePort();
        // The licence check always answers false, so attaching a leaf must throw IOException.
        BoosterNode unlicensed = startNode("unlicensed", 4, ext,
                "Boosters { unlicensed { id = 4, address = \"127.0.0.1:" + ext + "\" } }", "", () -> false);
        assertThrows(IOException.class, () -> startLeaf(unlicensed));
    }

    private static BoosterNode startNode(String name, int id, int extPort, String list, String deny,
                                         Availability licence) {
        // Every node gets an exec handler that prints "ran: " followed by the command through its
        // context; the management test checks for that text.
        return boosters.startNode(name, id, extPort, list, deny, (line, context) -> context.print("ran: " + line),
                licence);
    }

    private static LeafNode startLeaf(BoosterNode node) throws IOException {
        return boosters.startLeaf(node);
    }

    private static EndpointInfo findByName(LeafNode leaf, String name) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        EndpointInfo info = leaf.findEndpoint(name);
        // Retries every 100 ms until the endpoint appears or WAIT_MILLIS has passed; a null result
        // fails with the name as the message.
        while (info == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            info = leaf.findEndpoint(name);
        }
        assertNotNull(info, name);
        return info;
    }

    private static boolean known(BoosterNode node, int id) {
        for (EndpointInfo info : node.getExternalEndpoints()) {
            if (info.getId() == id) {
                return true;
            }
        }
        return false;
    }

    private static String payloadOf(EndpointMessage message) {
        // The payload runs from getEndpointPayloadOffset to the end of the buffer and is decoded
        // with the default charset, the same one getBytes() used when sending.
        byte[] bytes = message.getBuffer();
        int offset = message.getEndpointPayloadOffset();
        return new String(bytes, offset, bytes.length - offset);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        LoopbackBoosters.waitFor(condition);
    }

    private static int freePort() throws IOException {
        return LoopbackBoosters.freePort();
    }

    /**
     * receiveMessage queues arriving messages so that the test thread can block on next() until
     * one arrives.
     */
    private static class Inbox extends EndpointSink.Adapter {
        private final BlockingQueue<EndpointMessage> messages = new LinkedBlockingQueue<>();

        @Override
        public void receiveMessage(EndpointMessage message) {
            messages.add(message);
        }

        EndpointMessage next() throws InterruptedException {
            EndpointMessage message = messages.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
            assertNotNull(message, "no message arrived");
            return message;
        }
    }
}
