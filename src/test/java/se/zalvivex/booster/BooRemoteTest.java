/*
 * Starts BooRemote once per class against a shared fixture of two peered boosters. Each test feeds
 * it lines on standard input, with alpha's address as the argument or as the first answer. Each
 * test then checks the captured output with substring or row-position assertions.
 */
package se.zalvivex.booster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import se.zalvivex.booster.types.EndpointInfo;

/**
 * BooRemote's commands, each run through its own command loop on its standard streams against two
 * peered boosters (alpha = 1, beta = 2) that each serve a leaf with one endpoint.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class BooRemoteTest {

    /**
     * Shared by all tests and stopped once after the last one.
     */
    private static BooRemoteFixture nodes;
    private static String alpha;

    /**
     * JUnit creates one temporary directory for the whole class, since the field is static.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void startBoosters() throws Exception {
        // Returns only once both boosters see each other and each has at least four external
        // endpoints.
        nodes = new BooRemoteFixture();
        alpha = nodes.address(nodes.alpha);
    }

    @AfterAll
    static void stopBoosters() {
        nodes.stop();
    }

    @Test
    void singleCommandRunsOnTheBoosterAndPrintsItsOutput() {
        // With the address and a command as arguments, BooRemote runs that one command and prints
        // exactly the booster's reply.
        assertEquals(String.format("alpha ran: show version%n"), BooRemoteFixture.run("", alpha, "show", "version"));
    }

    @Test
    void promptedBoosterRunsCommandsOnItselfAndOnItsPeer() {
        // The first answer is a port nothing listens on, so the connection fails and the prompt
        // comes again. Alpha then succeeds. The test expects the text after "@beta" to reach beta
        // with its leading space, hence "ran:  show".
        String out = BooRemoteFixture.run(lines("127.0.0.1:" + closedPort(), alpha, "show version", "@beta show peers"));
        assertContains(out,
                "Failed to initialize Leaf",
                "Connected to alpha(1)",
                "Current target is alpha",
                "[alpha]alpha> alpha ran: show version",
                "beta ran:  show peers");
    }

    @Test
    void boosterConnectsAnewFromSettingsFileOrReportsFailure() throws Exception {
        // Written as XML Properties because that is the format the test's settings file uses;
        // booster.address points at beta.
        Properties settings = new Properties();
        settings.setProperty("Name", "settings leaf");
        settings.setProperty("IP.host", "localhost");
        settings.setProperty("IP.port", "0");
        settings.setProperty("booster.address", nodes.address(nodes.beta));
        Path file = dir.resolve("beta.xml");
        try (OutputStream stream = Files.newOutputStream(file)) {
            settings.storeToXML(stream, null);
        }
        // Reconnects to beta from the file, then tries a closed port. After that the test expects
        // "show y" to report that no booster is connected.
        String out = session("!booster " + file, "show x", "!b 127.0.0.1:" + closedPort(), "show y");
        assertContains(out,
                "[beta]beta> beta ran: show x",
                "Failed to initialize Leaf",
                "Not connected > Not connected to booster");
        // The failed connection must appear as a message and not as an unexpected exception.
        assertFalse(out.contains("Unexpected exception"), out);
    }

    @Test
    void unknownHostIsReportedAsAFailedConnection() {
        // A host in the reserved .invalid domain cannot resolve, both at the first prompt and for
        // "!b".
        String out = BooRemoteFixture.run(lines("nohost.invalid:1", alpha, "!b nohost.invalid:1", "show y"));
        assertContains(out, "Failed to initialize Leaf", "Connected to alpha(1)", "Not connected > Not connected to booster");
        assertFalse(out.contains("Unexpected exception"), out);
    }

    @Test
    void targetListsBoostersAndSwitchesOnlyToManagementEndpoints() {
        String list = BooRemoteFixture.run("", alpha, "!target");
        // The listing holds the two boosters but not the leaf endpoint federate-a.
        assertTrue(row(list, "alpha") >= 0 && row(list, "beta") >= 0, list);
        assertEquals(-1, row(list, "federate-a"), list);

        // "!t 2" selects by booster id. The prompt then shows the connected booster in brackets
        // and the target after it.
        String out = session("!t 2", "show x", "!t nobody", "!t federate-a");
        assertContains(out,
                "Current target is beta",
                "[alpha]beta> beta ran: show x",
                "Unknown booster: nobody",
                "Target federate-a is not a Booster Management endpoint");
    }

    @Test
    void connectionsShowsTheBoosterConnection() {
        // The connection line shows alpha's LAN address followed by CONNECTED.
        String out = session("!x");
        assertContains(out, "Connections", nodes.alpha.getLanConnectionPointAddress() + "  CONNECTED");
    }

    @Test
    void endpointsFiltersByNicknameAndSortsByColumn() {
        // The filter "A" is expected to match alpha, beta, federate-a and federate-b. It is
        // expected to drop endpoints named by address, and "-sort:2" orders the kept rows by name.
        String out = session("!e A -sort:2");
        int alphaRow = row(out, "alpha");
        int betaRow = row(out, "beta");
        int federateA = row(out, "federate-a");
        assertTrue(alphaRow >= 0 && betaRow > alphaRow && federateA > betaRow && row(out, "federate-b") > federateA, out);
        assertEquals(-1, row(out, "127\\.0\\.0\\.1:\\d+"), out);
    }

    @Test
    void locateFindsAnEndpointOfTheOtherBooster() {
        // federate-b is registered only at beta, so finding it from alpha goes through the peer;
        // ghost does not exist.
        String out = session("!l federate-b", "!l ghost");
        assertContains(out, "Endpoint located: {'federate-b'", "Failed to locate");
    }

    @Test
    void guidFindsAnEndpointByItsGuid() {
        // The GUID is taken from beta's leaf when the fixture is built.
        String out = session("!g " + nodes.betaEndpointGuid);
        assertContains(out, "Found as {'federate-b'");
    }

    @Test
    void configShowsTheLanConnectionPoint() {
        String out = session("!c");
        assertTrue(Pattern.compile("LAN connection point: 127\\.0\\.0\\.1:\\d+").matcher(out).find(), out);
    }

    @Test
    void runReadsNestedScriptsSkippingComments() throws Exception {
        // The '#' line must be skipped, not sent to the booster.
        Path inner = Files.writeString(dir.resolve("inner.txt"), lines("# show comment", "show inner"));
        Path outer = Files.writeString(dir.resolve("outer.txt"), lines("show outer", "!run " + inner, "@beta show after"));
        String out = session("!run " + outer, "show last");
        int first = out.indexOf("alpha ran: show outer");
        int second = out.indexOf("alpha ran: show inner");
        int third = out.indexOf("beta ran:  show after");
        int last = out.indexOf("alpha ran: show last");
        // The strict order shows that the nested script runs in place before the rest of the outer
        // script and before the next input line.
        assertTrue(first > 0 && second > first && third > second && last > third, out);
        assertFalse(out.contains("ran: #"), out);
    }

    @Test
    void helpListsLocalCommandsAndUnknownCommandIsReported() {
        String out = session("!h", "!nosuch");
        assertContains(out, "The following local commands are available:", "Q      quit", "Unknown command");
    }

    @Test
    void quitEndsTheSessionAndLeavesTheBooster() throws Exception {
        // Lines after "!q" must not be sent.
        String out = session("!q", "show after quit");
        assertFalse(out.contains("ran: show after quit"), out);
        // Waits until alpha no longer lists this client's endpoint.
        LoopbackBoosters.waitFor(() -> clientEndpoints() == 0);

        String noBooster = BooRemoteFixture.run("");
        // With no argument and empty input, the output ends at the first prompt.
        assertTrue(noBooster.endsWith("Specify internal address of booster or name of configuration file: "), noBooster);
    }

    private static void assertContains(String out, String... parts) {
        for (String part : parts) {
            // The whole output is the failure message, so a failed test shows what was printed.
            assertTrue(out.contains(part), out);
        }
    }

    /** Where the table row of the endpoint with the given nickname starts in the output, or -1. */
    private static int row(String out, String nickname) {
        // Matches a row start: leading spaces, a number, a dotted number, then the nickname and a
        // space, as in "  3 1.0 alpha ". The nickname is used as a regex, which is how the address
        // pattern is passed in.
        Matcher matcher = Pattern.compile("(?m)^ +\\d+ +\\d+\\.\\d+ +" + nickname + " ").matcher(out);
        return matcher.find() ? matcher.start() : -1;
    }

    private static String session(String... lines) {
        // Passes alpha's address as the only argument, so the lines run against alpha.
        return BooRemoteFixture.run(lines(lines), alpha);
    }

    private static String lines(String... lines) {
        // The trailing newline lets the last line be read as a full line.
        return String.join("\n", lines) + "\n";
    }

    private static int closedPort() {
        try {
            // A port that was just free, so nothing should be listening when the client connects.
            return LoopbackBoosters.freePort();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int clientEndpoints() {
        int count = 0;
        for (EndpointInfo info : nodes.alpha.getExternalEndpoints()) {
            // Only endpoints with protocol 3 and type 2 count.
            if (info.getProtocol() == 3 && info.getType() == 2) {
                count++;
            }
        }
        return count;
    }
}
