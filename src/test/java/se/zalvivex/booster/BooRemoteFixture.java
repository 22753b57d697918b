package se.zalvivex.booster;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import se.zalvivex.booster.apps.NullServiceAnnouncer;
import se.zalvivex.booster.util.net.LocalAddresses;

/**
 * Two peered booster nodes on 127.0.0.1 (ids 1 and 2, named alpha and beta) behind an availability
 * check of the test's own, each with a 002 leaf holding one endpoint; BooRemote is run against them
 * with its standard streams redirected.
 */
final class BooRemoteFixture {

    static final long WAIT_MILLIS = 30_000;

    final List<BoosterNode> nodes = new ArrayList<>();
    final List<LeafNode> leaves = new ArrayList<>();
    final BoosterNode alpha;
    final BoosterNode beta;
    final LeafNode alphaLeaf;
    final LeafNode betaLeaf;
    final String betaEndpointGuid;
    private final String previousLocalAddress;

    BooRemoteFixture() throws Exception {
        previousLocalAddress = System.setProperty(LocalAddresses.LOCAL_ADDRESS_PROPERTY, "127.0.0.1");
        System.setProperty("Booster.dontSaveMasterList", "true");
        int alphaExt = freePort();
        int betaExt = freePort();
        String boosters = "Boosters { alpha { id = 1, address = \"127.0.0.1:" + alphaExt + "\" }, "
                + "beta { id = 2, address = \"127.0.0.1:" + betaExt + "\" } }";
        alpha = startNode("alpha", 1, alphaExt, boosters);
        beta = startNode("beta", 2, betaExt, boosters);
        waitFor(() -> online(alpha, "beta") && online(beta, "alpha"));
        alphaLeaf = startLeaf(alpha);
        betaLeaf = startLeaf(beta);
        alphaLeaf.registerEndpoint(7, 1, "federate-a", "alpha side", new EndpointSink.Adapter());
        betaEndpointGuid = betaLeaf.getEndpointGuid(
                betaLeaf.registerEndpoint(7, 1, "federate-b", "beta side", new EndpointSink.Adapter()));
        waitFor(() -> alpha.getExternalEndpoints().size() >= 4 && beta.getExternalEndpoints().size() >= 4);
    }

    void stop() {
        for (LeafNode leaf : leaves) {
            leaf.shutdown();
        }
        for (BoosterNode node : nodes) {
            node.shutdown();
        }
        if (previousLocalAddress == null) {
            System.clearProperty(LocalAddresses.LOCAL_ADDRESS_PROPERTY);
        } else {
            System.setProperty(LocalAddresses.LOCAL_ADDRESS_PROPERTY, previousLocalAddress);
        }
    }

    String address(BoosterNode node) {
        return "127.0.0.1:" + node.getLanConnectionPointAddress().getPort();
    }

    /**
     * Runs BooRemote.main as a user would, with the given lines as standard input, and returns what
     * it wrote to standard output.
     */
    static String run(String input, String... args) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(bytes, true));
        try {
            BooRemote.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String output = bytes.toString();
        System.out.println(output);
        return output;
    }

    private BoosterNode startNode(String name, int id, int extPort, String boosters) {
        Config config = ConfigFactory.parseString(
                "booster { Name = " + name + ", isChild = false\n"
                        + "Booster { Id = " + id + ", sendBufferSize = 32768, queueLength = 50, intQueueLength = 50,"
                        + " extQueueLength = 50, Timeout = 20s, FatalTimeout = 0, UpdatePeriod = 2s,"
                        + " sendOnlyMyEndpoints = false, fatalTimeoutActions = \"Disconnect,Remove\" }\n"
                        + "Admin { name = admin, email = \"\", phone = \"\" }\n"
                        + "Advertised.address = \"\"\n"
                        + "Ext { IP { addr = localhost, port = \"" + extPort + "\" }, alwaysListenToWildcard = false }\n"
                        + "Int { IP { addr = localhost, port = \"0\" }, alwaysListenToWildcard = false,"
                        + " advertisedAddress = \"\", bridgedMode = false, sendBestEffortAsReliable = true }\n"
                        + "LeafIP { allow = \"127.0.0.1\", deny = \"\" }\n"
                        + "Security.level = open\n"
                        + "Connection { Timeout = 20s, KeepAlive.Timeout = 60s }\n"
                        + "se.pitch.booster { intguid = \"\", extguid = \"\", rejectDuplicateId = false,"
                        + " simulatedLatency = 0, tracePackets = false, enableNagle = false, disableKeepAlive = false,"
                        + " disableRoundRobin = false, connectionTimeout = 20s, userBufferedInputStream = false,"
                        + " inputBufferSize = 32768, userBufferedOutputStream = false, outputBufferSize = 32768,"
                        + " zipLimit = 1000, sslHandshakeTimeout = 20s, disableRingbackOnExt = false } }")
                .withFallback(ConfigFactory.defaultReference());
        BoosterNode node = BoosterFactory.createBoosterNode(NullServiceAnnouncer.getInstance(), config,
                ConfigFactory.parseString(boosters), ConfigFactory.parseString("Boosters {}"),
                (line, context) -> context.println(name + " ran: " + line), null, () -> true);
        nodes.add(node);
        node.init();
        node.start();
        return node;
    }

    private LeafNode startLeaf(BoosterNode node) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("Name", "leaf of " + node.getName());
        properties.setProperty("IP.host", "localhost");
        properties.setProperty("IP.port", "0");
        properties.setProperty("booster.address", address(node));
        LeafNode leaf = LeafNodeFactory.createLeafNode();
        leaves.add(leaf);
        leaf.init(properties);
        return leaf;
    }

    private static boolean online(BoosterNode node, String peer) {
        return node.getBoosterPeer(peer) != null && "Online".equals(node.getBoosterPeer(peer).getStatus());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("condition not met in time");
            }
            Thread.sleep(100);
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
