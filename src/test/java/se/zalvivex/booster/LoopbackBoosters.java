package se.zalvivex.booster;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import se.zalvivex.booster.apps.NullServiceAnnouncer;
import se.zalvivex.booster.impl.Availability;
import se.zalvivex.booster.util.net.LocalAddresses;

/**
 * Booster nodes and 002 leaves on 127.0.0.1 for tests, created through BoosterFactory behind an
 * availability check of the test's own, on the reference configuration.
 */
public final class LoopbackBoosters {

    public static final long WAIT_MILLIS = 30_000;
    private static final Set<Integer> GIVEN_PORTS = new HashSet<>();

    private final List<BoosterNode> nodes = new ArrayList<>();
    private final List<LeafNode> leaves = new ArrayList<>();
    private final String previousLocalAddress;

    public LoopbackBoosters() {
        previousLocalAddress = System.setProperty(LocalAddresses.LOCAL_ADDRESS_PROPERTY, "127.0.0.1");
        System.setProperty("Booster.dontSaveMasterList", "true");
    }

    /**
     * @param boosters the booster list, e.g. from {@link #boosterList}
     */
    public BoosterNode startNode(String name, int id, int extPort, String boosters, String deny,
                                 CommandExecutor executor, Availability licence) {
        Config config = ConfigFactory.parseString(
                "booster { Name = " + name + ", Booster { Id = " + id + ", UpdatePeriod = 2s }\n"
                        + "Ext.IP { addr = localhost, port = \"" + extPort + "\" }\n"
                        + "Int.IP { addr = localhost, port = \"0\" }\n"
                        + "LeafIP { allow = \"127.0.0.1\", deny = \"" + deny + "\" } }")
                .withFallback(ConfigFactory.defaultReference());
        BoosterNode node = BoosterFactory.createBoosterNode(NullServiceAnnouncer.getInstance(), config,
                ConfigFactory.parseString(boosters), ConfigFactory.parseString("Boosters {}"), executor, null,
                licence);
        nodes.add(node);
        node.init();
        node.start();
        return node;
    }

    public LeafNode startLeaf(BoosterNode node) throws IOException {
        return startLeaf("leaf of " + node.getName(), address(node));
    }

    /**
     * A leaf on the booster whose internal port is at the given address.
     */
    public LeafNode startLeaf(String name, String boosterAddress) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("Name", name);
        properties.setProperty("IP.host", "localhost");
        properties.setProperty("IP.port", "0");
        properties.setProperty("booster.address", boosterAddress);
        LeafNode leaf = LeafNodeFactory.createLeafNode();
        leaves.add(leaf);
        leaf.init(properties);
        return leaf;
    }

    public static String address(BoosterNode node) {
        return "127.0.0.1:" + node.getLanConnectionPointAddress().getPort();
    }

    /**
     * A booster list of alpha (id 1) and beta (id 2) on the given external ports.
     */
    public static String boosterList(int alphaPort, int betaPort) {
        return "Boosters { alpha { id = 1, address = \"127.0.0.1:" + alphaPort + "\" }, "
                + "beta { id = 2, address = \"127.0.0.1:" + betaPort + "\" } }";
    }

    public static boolean online(BoosterNode node, String peer) {
        return node.getBoosterPeer(peer) != null && "Online".equals(node.getBoosterPeer(peer).getStatus());
    }

    public void stop() {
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

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("condition not met in time");
            }
            Thread.sleep(100);
        }
    }

    /**
     * A free port, never one this JVM was given before (the system may hand out a closed port again).
     */
    public static synchronized int freePort() throws IOException {
        while (true) {
            try (ServerSocket socket = new ServerSocket(0)) {
                if (GIVEN_PORTS.add(socket.getLocalPort())) {
                    return socket.getLocalPort();
                }
            }
        }
    }
}
