/*
 * Runs real booster processes and drives them by typing commands on their consoles, checking each
 * reply, peering, tracing and the licence gate. startTwoPeers launches alpha and beta once for the
 * whole class, each in its own JVM through ConsoleBoosterBehindGate with its own preferences roots
 * and home directory, and waits until each sees the other online. The pair stays up across all
 * tests, so the @Order values matter: later tests (purge, disable, reset) change state that
 * earlier ones read. A Console gathers a process's standard output on a daemon thread; run types a
 * line and returns what came before the next "running> " or "config> " prompt. stopAll kills every
 * process started through start.
 */
package se.zalvivex.booster.apps;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import se.zalvivex.booster.EndpointMessage;
import se.zalvivex.booster.EndpointSink;
import se.zalvivex.booster.LeafNode;
import se.zalvivex.booster.LoopbackBoosters;
import se.zalvivex.booster.Transport;
import se.zalvivex.booster.config.BoosterConfig;

/**
 * The console booster (003 Booster) run as a user runs it: each booster is a process of its own
 * whose console is its standard input and output. Behind the licence check (ConsoleBoosterBehindGate
 * builds Booster and runs its command loop as main does after the check), alpha and beta name
 * each other as peers in their settings files and peer on the loopback address.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConsoleBoosterTest {

    /**
     * Upper bound for every polling wait here: Console.await, awaitReply, process exits, the trace
     * file poll and the leaf inbox.
     */
    private static final long WAIT_MILLIS = 30_000;
    private static final String LOOPBACK = "127.0.0.1";

    private static final List<Console> consoles = new ArrayList<>();
    /**
     * One temporary directory for the whole class, shared by the settings files, each booster's
     * working directory, the master list files and the trace files.
     */
    @TempDir
    static Path dir;
    private static int alphaPort;
    private static int betaPort;
    private static Console alpha;
    private static Console beta;

    /**
     * Both ports are chosen before either settings file is written, because each file names the
     * other booster's port as its peer.
     */
    @BeforeAll
    static void startTwoPeers() throws Exception {
        alphaPort = freePort();
        betaPort = freePort();
        alpha = start(settings("alpha", 1, alphaPort, "beta", betaPort), "alpha");
        beta = start(settings("beta", 2, betaPort, "alpha", alphaPort), "beta");
        // awaitPrompt(0) reads from the very start of the output, so it includes the
        // initialization message printed before the first prompt.
        assertTrue(alpha.awaitPrompt(0).contains("Booster alpha initialized"));
        assertTrue(beta.awaitPrompt(0).contains("Booster beta initialized"));
        // Peering is asynchronous, so this retries "b beta" until the status line says Online; the
        // tests that follow assume the two are connected.
        awaitOnline(alpha, "beta");
        awaitOnline(beta, "alpha");
    }

    @AfterAll
    static void stopAll() throws InterruptedException {
        for (Console console : consoles) {
            // Waits at most 10 seconds per process so that one that will not die cannot hold up
            // the others.
            console.process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Runs Booster's own main, not the gate, with preferences roots and user.home in a new empty
     * directory, so nothing stored by other runs is found. The process is not put in consoles
     * because it must end by itself.
     */
    @Test
    @Order(1)
    void mainWithoutLicenceTellsHowToActivateOneAndEnds() throws Exception {
        Path home = Files.createTempDirectory(dir, "nolicence");
        Files.createDirectories(home.resolve("system").resolve(".systemPrefs"));
        Path settings = settings("alpha", 1, alphaPort, "beta", betaPort);
        Process process = new ProcessBuilder(java(),
                "-Djava.util.prefs.systemRoot=" + home.resolve("system"),
                "-Djava.util.prefs.userRoot=" + home.resolve("user"),
                "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"),
                Booster.class.getName(), settings.toString())
                .directory(home.toFile()).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            // This line answers the "Press any key" question; closing standard input afterwards
            // means the process cannot block on a read that never comes.
            in.write(System.lineSeparator().getBytes(UTF_8));
        }
        assertTrue(process.waitFor(WAIT_MILLIS, TimeUnit.MILLISECONDS));
        // Standard error is merged into this stream by redirectErrorStream, so the messages are
        // found whichever stream prints them.
        String output = new String(process.getInputStream().readAllBytes(), UTF_8);
        assertEquals(0, process.exitValue());
        assertTrue(output.contains("No active license found."), output);
        assertTrue(output.contains("To activate a license, run the Acme Booster(tm) License Activator tool"), output);
        assertTrue(output.contains("Press any key to shut down Booster(tm)."), output);
        // "> " matches either prompt, so this checks the booster stopped before loading settings
        // or offering a command line.
        assertFalse(output.contains("Using settings file") || output.contains("initialized")
                || output.contains("> "), output);
    }

    @Test
    @Order(2)
    void programsOwnNodeRefusesPeersWithoutLicence() throws Exception {
        // -programnode makes the gate use the three-argument Booster constructor, so the node runs
        // its own licence check; startPair gives the option only to delta, and await(0, ...)
        // searches all of delta's output.
        Console delta = startPair("delta", 4, "epsilon", "-programnode")[0];
        delta.await(0, "Rejecting peer epsilon due to no valid license");
    }

    @Test
    @Order(2)
    void serviceModeRunsWithoutConsoleUntilARemoteQuit() throws Exception {
        // Only the first booster gets -service; zeta is an ordinary console booster used to send
        // it the remote quit.
        Console[] pair = startPair("service", 6, "zeta", "-service");
        Console service = pair[0];
        Console zeta = pair[1];
        zeta.awaitPrompt(0);
        awaitOnline(zeta, "service");
        // By now zeta sees the service booster online, so the service has started, yet it must not
        // have printed any prompt.
        assertFalse(service.output.toString().contains("> "));
        zeta.run("on service quit");
        // The only way left to stop the service is the quit run through "on"; the process must
        // then end within WAIT_MILLIS.
        assertTrue(service.process.waitFor(WAIT_MILLIS, TimeUnit.MILLISECONDS));
    }

    @Test
    @Order(2)
    void settingsAreEditedSavedAndLoadedByANewInstance() throws Exception {
        // No settings file and -noinit, so the booster starts empty: "init" then fails and "save"
        // has no file name to use.
        Console config = start(null, "gamma", "-noinit");
        config.awaitPrompt(0);
        // gamma is never initialized after this, so this port is only a value that must come back
        // from the saved file.
        int port = freePort();
        Path saved = dir.resolve("gamma.xml");
        assertReply(config, "b", "Id   Name");
        assertReply(config, "init", "Failed to initialize Booster");
        assertReply(config, "save", "No current file name for settings file.");
        config.run("name gamma");
        // The error names the accepted range, 1 to 255, so 0 is refused and 3 is kept.
        assertReply(config, "id 0", "Booster id must be a number from 1 to 255");
        config.run("id 3");
        config.run("adminphone +46 13 12 34");
        config.run("ae admin@gamma.test");
        config.run("ext " + LOOPBACK + ":" + port);
        // The .invalid top-level domain is reserved and never resolves, so the reply must be the
        // unknown-host error.
        assertReply(config, "int nosuchhost.invalid:1", "Unknown host specified.");
        config.run("int " + LOOPBACK + ":0");
        config.run("allow " + LOOPBACK);
        config.run("deny 10.0.0.1");
        config.run("peer alpha " + LOOPBACK + ":" + alphaPort);
        assertReply(config, "security bogus", "Invalid security level: bogus");
        config.run("security medium");
        assertReply(config, "peer alpha", "alpha @ " + LOOPBACK + ":" + alphaPort);
        assertReply(config, "save " + saved, "Saving settings to " + saved);

        // gamma2 gets its own working directory and preferences, so the saved file is the only
        // thing passed from gamma to it.
        Console loaded = start(saved, "gamma2", "-noinit");
        loaded.awaitPrompt(0);
        String shown = loaded.run("config");
        for (String line : new String[] {"Booster name:       gamma", "Booster id:         3",
                "Admin phone number: +46 13 12 34", "Admin email:        admin@gamma.test",
                "Internal address:   " + LOOPBACK + ":0", "External address:   " + LOOPBACK + ":" + port,
                "Allowed range:      " + LOOPBACK, "Denied range:       10.0.0.1",
                "Security level:     medium", "alpha @ " + LOOPBACK + ":" + alphaPort}) {
            assertTrue(shown.contains(line), line + " in " + shown);
        }
        // write, not run: the confirmation question is not followed by a prompt, so the wait looks
        // for the question itself, only in output after this point.
        loaded.write("quit");
        loaded.await(loaded.output.length(), "Are you sure (yes/no)?");
        // Answering "no" must leave the booster running, because run waits for the next prompt;
        // "quit -y" then ends it without asking.
        loaded.run("no");
        loaded.write("quit -y");
        assertTrue(loaded.process.waitFor(WAIT_MILLIS, TimeUnit.MILLISECONDS));
    }

    @Test
    @Order(3)
    void boosterInformationShowsThePeerAndItsTraffic() throws Exception {
        // Retried because beta's id reaches alpha only after peering; "b beta" shows the booster's
        // settings, Booster.Id among them.
        awaitReply(alpha, "b beta", "Booster.Id: 2");
        String boosters = alpha.run("boosters");
        // One line of the table: id 2, name beta, a time such as "12ms", "0.5ms" or "-1s", then
        // beta's address.
        assertTrue(Pattern.compile("(?m)^\\s*2\\s+beta\\s+-?\\d+(\\.\\d+)?m?s\\s+" + Pattern.quote(LOOPBACK + ":" + betaPort))
                .matcher(boosters).find(), boosters);
        // "bet" is only a prefix, yet the details shown are beta's, so the command matches a
        // booster by the start of its name.
        String details = alpha.run("b bet");
        assertTrue(details.contains("Name:                beta"), details);
        assertTrue(details.contains("Status:              Online"), details);

        String endpoints = alpha.run("e");
        assertTrue(endpoints.contains("alpha") && endpoints.contains("beta"), endpoints);
        String route = alpha.run("route");
        // The route table lists the peer but not the local booster.
        assertTrue(route.contains("beta") && !route.contains("alpha"), route);
        // The endpoint argument is compiled as a regular expression, so an unclosed group is
        // reported as a syntax error.
        assertReply(alpha, "e (", "Regex syntax error");
        String topology = alpha.run("t");
        assertTrue(topology.contains("beta @ " + LOOPBACK + ":" + betaPort), topology);
        String connections = alpha.run("x");
        // Either booster may have dialled the other, so the connection can show up under either
        // port.
        assertTrue(connections.contains(LOOPBACK + ":" + betaPort) || connections.contains(LOOPBACK + ":" + alphaPort),
                connections);
        assertReply(alpha, "a", "Adapters:");

        String stat = alpha.run("stat");
        // Each statistic has two numeric columns; counts returns both, and the loop checks the
        // same rules on each.
        int[] biggest = counts(stat, "Biggest packet \\(bytes\\)");
        int[] smallest = counts(stat, "Smallest packet \\(bytes\\)");
        int[] average = counts(stat, "Average packet \\(bytes\\)");
        int[] mean = counts(stat, "Mean flow \\(bytes/s\\)");
        int[] total = counts(stat, "Total flow \\(bytes\\)");
        for (int i = 0; i < 2; i++) {
            assertTrue(biggest[i] > average[i] && average[i] >= smallest[i], stat);
            // Integer division: a total flow of 1234 bytes must show a mean of 1234 / 60 = 20.
            assertEquals(total[i] / 60, mean[i], stat);
        }
    }

    @Test
    @Order(3)
    void topologyListsThePeersEndpointsUnderItOnBothBoosters() throws Exception {
        // The peer's line must be followed directly by its endpoint, indented two spaces; the
        // platform line separator is used because the booster prints with it. Retried until the
        // peer's endpoint has arrived.
        awaitReply(alpha, "t", "beta @ " + LOOPBACK + ":" + betaPort + System.lineSeparator() + "  Endpoint: beta(");
        awaitReply(beta, "t", "alpha @ " + LOOPBACK + ":" + alphaPort + System.lineSeparator() + "  Endpoint: alpha(");
    }

    @Test
    @Order(7)
    void endpointCommandsRegisterListUnregisterAndPurge() throws Exception {
        assertReply(alpha, "register", "Missing nickname");
        // The id the booster must report for endpoint 77 of booster 1, computed by the same
        // BoosterConfig method.
        int id = BoosterConfig.constructId(1, 77);
        assertReply(alpha, "register probe 1 77", "Registered probe as " + id);
        assertReply(alpha, "e probe", BoosterConfig.formatEndpointId(id));
        assertReply(alpha, "unreg", "Please specify pattern to identify endpoint(s)");
        // -y skips the confirmation, so run returns with the deletion result and not a question.
        String deleted = alpha.run("unreg -y probe");
        assertTrue(deleted.contains("probe") && deleted.contains("Endpoints deleted"), deleted);
        assertFalse(alpha.run("e probe").contains("probe"));

        alpha.run("register ofbeta 2 5");
        alpha.run("register orphan 9 5");
        String orphans = alpha.run("e -orphans");
        // Booster 9 is no peer, so its endpoint 9.5 counts as an orphan; beta (id 2) is a peer, so
        // 2.5 does not.
        assertTrue(orphans.contains(" 9.5 ") && !orphans.contains(" 2.5 "), orphans);
        assertReply(alpha, "purge", "Please specify name of peer booster to purge");
        assertReply(alpha, "purge nosuch", "Unknown peer: nosuch");
        // A peer is purged by name and shown with its address; an unknown name is refused first.
        assertReply(alpha, "purge beta", "Purging beta [" + LOOPBACK + ":" + betaPort + "]");
        // Booster 9 is no peer, so it is purged by number, which removes the orphan endpoint.
        assertReply(alpha, "purge 9", "Purging 9");
        String left = alpha.run("e");
        assertTrue(left.contains("beta") && !left.contains("ofbeta") && !left.contains("orphan"), left);
    }

    @Test
    @Order(4)
    void execonRunsTheCommandOnTheOtherBoosterAndShowsItsResult() throws Exception {
        // Re-checked because the tests before may have left the peering in any state.
        awaitOnline(alpha, "beta");
        assertReply(alpha, "on", "Missing booster");
        assertReply(alpha, "on beta", "Missing command");
        assertReply(alpha, "on nosuch version", "Unknown booster");
        int start = alpha.output.length();
        // The result of a remote command arrives after alpha's next prompt, so await scans from
        // the length recorded before the command was typed. The command text is echoed with a
        // leading space.
        alpha.run("on beta id");
        assertTrue(alpha.await(start, "Booster id: 2").contains("Result of ' id' on 2."));
        start = alpha.output.length();
        alpha.run("on beta bogus");
        // An unknown command is run remotely too, and beta's error comes back under the same
        // result header.
        assertTrue(alpha.await(start, "Unknown command: bogus").contains("Result of ' bogus' on 2."));
    }

    @Test
    @Order(5)
    void masterListIsLoadedShownAndActivatedOnThePeers() throws Exception {
        assertReply(alpha, "sml", "Masterlist is empty");
        assertReply(alpha, "lml", "Missing filename");
        assertReply(alpha, "lml nosuch.txt", "Cannot find master list file nosuch.txt.");
        Path list = dir.resolve("masterlist.txt");
        // One line per booster, name and address separated by a comma.
        Files.writeString(list, "alpha," + LOOPBACK + ":" + alphaPort + "\nbeta," + LOOPBACK + ":" + betaPort + "\n");
        alpha.run("lml " + list);
        String shown = alpha.run("sml");
        assertTrue(shown.contains("Masterlist (2 entries)") && shown.contains("beta, " + LOOPBACK + ":" + betaPort),
                shown);
        alpha.run("aml");
        // "aml" sends the list to the peers; beta gets it asynchronously, so its "sml" is retried
        // until both entries show.
        awaitReply(beta, "sml", "Masterlist (2 entries)");
    }

    @Test
    @Order(6)
    void masterListFileWithBlankLinesIsLoaded() throws Exception {
        Path list = dir.resolve("blanklines.txt");
        // Blank lines between and after entries must not count as entries, so the list still has
        // two.
        Files.writeString(list, "alpha," + LOOPBACK + ":" + alphaPort + "\n\nbeta," + LOOPBACK + ":" + betaPort + "\n\n");
        alpha.run("lml " + list);
        assertReply(alpha, "sml", "Masterlist (2 entries)");
    }

    @Test
    @Order(8)
    void sessionCommandsTraceVerboseAndHelp() throws Exception {
        // Runs on beta so that alpha's trace and endpoint state is not involved.
        assertReply(beta, "version", BoosterConfig.LONG_VERSION);
        assertReply(beta, "help", "The following commands are available:");
        assertReply(beta, ".help", "The following HIDDEN commands are available:");
        assertReply(beta, "threads", "Thread[");
        assertReply(beta, "verbose bogus", "Invalid logging level: bogus");
        assertReply(beta, "verbose fine", "Logging level FINE on se.zalvivex.booster");
        beta.run("verbose info");
        assertReply(beta, "trace", "No current file name for trace file.");
        // Recorded before tracing starts, so the wait below finds only trace lines printed after
        // it.
        int start = beta.output.length();
        assertReply(beta, "trace console", "Tracing to console");
        // Remote traffic from alpha gives beta's trace something to print as an "Ext In " line.
        alpha.run("on beta version");
        beta.await(start, "Ext In ");
        beta.run("notrace");
        beta.run("trace off");
        assertReply(beta, "mirror bogus", "Syntax: Mirror [on|off]");
        assertReply(beta, "nosuchcommand", "Unknown command: nosuchcommand");
    }

    @Test
    @Order(8)
    void traceToAFileWritesTheTracedLines() throws Exception {
        Path trace = dir.resolve("trace.txt");
        assertReply(alpha, "trace " + trace, "Tracing to " + trace);
        beta.run("on alpha version");
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        // The trace reaches the file asynchronously, so the file is read again every 200 ms until
        // the line shows or WAIT_MILLIS passes.
        while (!Files.readString(trace).contains("Ext In ")) {
            assertTrue(System.currentTimeMillis() < end, "no trace lines in " + trace);
            Thread.sleep(200);
        }
        alpha.run("trace off");
    }

    @Test
    @Order(8)
    void traceOffClosesTheTraceFile() throws Exception {
        // Linux lists a process's open files as symbolic links under /proc/<pid>/fd; where that
        // directory is missing the test is skipped.
        Path fds = Path.of("/proc", String.valueOf(alpha.process.pid()), "fd");
        assumeTrue(Files.isDirectory(fds));
        Path trace = dir.resolve("closed.txt");
        assertReply(alpha, "trace " + trace, "Tracing to " + trace);
        // toRealPath because the descriptor links point to the resolved path, and the temporary
        // directory may itself be reached through a link.
        assertTrue(isOpen(fds, trace.toRealPath()));
        alpha.run("trace off");
        // Checked as soon as run returns, so the file must already be closed when the prompt after
        // "trace off" appears.
        assertFalse(isOpen(fds, trace.toRealPath()));
    }

    /**
     * Two leaves, one on each booster, exchange a message of a protocol the booster has no decoder
     * for while the receiving booster traces.
     */
    @Test
    @Order(8)
    void traceShowsAndDeliversMessagesOfAProtocolWithoutDecoder() throws Exception {
        // The leaves run in this test's JVM; each connects to the internal address its booster's
        // topology shows.
        LoopbackBoosters leaves = new LoopbackBoosters();
        LeafNode sender = leaf(leaves, beta);
        LeafNode receiver = leaf(leaves, alpha);
        BlockingQueue<EndpointMessage> inbox = new LinkedBlockingQueue<>();
        try {
            // The receiving sink puts each delivered message on the queue so the test can wait for
            // it.
            int to = receiver.registerEndpoint(1, 7, "receiver", "", new EndpointSink.Adapter() {
                @Override
                public void receiveMessage(EndpointMessage message) {
                    inbox.add(message);
                }
            });
            int from = sender.registerEndpoint(1, 7, "sender", "", new EndpointSink.Adapter());
            sender.getEndpoint("receiver");
            sender.link(to, from);
            // Recorded before trace is turned on, so only the trace lines of the message below are
            // searched.
            int start = alpha.output.length();
            assertReply(alpha, "trace console", "Tracing to console");
            sender.sendEndpointMessage(new EndpointMessage((short) 1, (short) 7, from, new int[] {to},
                    "hello".getBytes(UTF_8), Transport.RELIABLE));
            // The message must be delivered even though the booster traces it as a protocol it
            // cannot decode.
            assertNotNull(inbox.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS));
            alpha.await(start, "Unknown protocol: 7");
            alpha.run("trace off");
        } finally {
            // Stops the leaves even when an assertion fails, so their connections do not stay on
            // the boosters.
            leaves.stop();
        }
    }

    /**
     * Last, as reset clears the endpoint tables: a peer connection the node closes itself
     * (disable, enable, disconnect) is taken off its connection table, so the peer comes back.
     */
    @Test
    @Order(9)
    void peerCommandsPingDisableEnableDisconnectAndReset() throws Exception {
        awaitOnline(alpha, "beta");
        assertReply(alpha, "ping", "Please specify name of peer booster to ping");
        assertReply(alpha, "ping nosuch", "Unknown peer: nosuch");
        String ping = alpha.run("ping beta");
        // A ping sends four requests; each reply line must give beta's address and a time in ms.
        assertEquals(4, count(ping, "Reply from " + LOOPBACK + ":" + betaPort + ": \\d+ ms"), ping);
        alpha.run("push");

        assertReply(alpha, "disable nosuch", "Unknown peer: nosuch");
        int start = alpha.output.length();
        assertReply(alpha, "disable beta", "Disabling beta [" + LOOPBACK + ":" + betaPort + "]");
        // After disabling, alpha refuses beta's next connection attempt; the wait scans only
        // output after the command.
        alpha.await(start, "Rejecting disabled peer beta");
        assertReply(alpha, "enable beta", "Enabling beta");
        assertReply(alpha, "disconnect nosuch", "Unknown peer: nosuch");
        start = alpha.output.length();
        // disconnect drops the connection, and beta must come back online by itself afterwards.
        assertReply(alpha, "disconnect beta", "Bouncing beta");
        alpha.await(start, "beta is Online");

        assertReply(alpha, "e", "alpha");
        alpha.run("reset");
        // After reset alpha no longer lists even its own endpoint.
        assertFalse(alpha.run("e").contains("alpha"));
    }

    /**
     * Types the command and checks that its reply holds the expected text.
     */
    private static void assertReply(Console console, String command, String expected) throws Exception {
        String reply = console.run(command);
        assertTrue(reply.contains(expected), command + ": no " + expected + " in " + reply);
    }

    private static void awaitOnline(Console console, String peer) throws Exception {
        // Retries the details command until the peer's status line reads Online.
        awaitReply(console, "b " + peer, "Status:              Online");
    }

    /**
     * Types the command until its reply holds the expected text.
     */
    private static void awaitReply(Console console, String command, String expected) throws Exception {
        // One deadline for the whole loop, with 200 ms between attempts; the command is typed
        // again on each try.
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!console.run(command).contains(expected)) {
            assertTrue(System.currentTimeMillis() < end, command + ": no " + expected);
            Thread.sleep(200);
        }
    }

    /**
     * A leaf node in this process on the booster's internal port, which its topology shows.
     */
    private static LeafNode leaf(LoopbackBoosters leaves, Console booster) throws Exception {
        // The first line after the "Topology" header is the local booster, "name @ host:port"; the
        // internal port is set to 0 in the settings and chosen at run time, so it can only be read
        // here.
        Matcher lan = Pattern.compile("Topology\\R(\\S+) @ (\\S+)").matcher(booster.run("t"));
        assertTrue(lan.find());
        return leaves.startLeaf("leaf of " + lan.group(1), lan.group(2));
    }

    /**
     * Whether the process has the file open, by its open file descriptors.
     */
    private static boolean isOpen(Path fds, Path file) throws IOException {
        try (Stream<Path> open = Files.list(fds)) {
            // Each entry is a link to a file the process holds open; reading one fails if that
            // descriptor closes after the listing.
            return open.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file);
                } catch (IOException e) {
                    return false; // closed meanwhile
                }
            });
        }
    }

    private static int[] counts(String text, String label) {
        // The label is a regular expression, so callers escape its parentheses; only the first
        // match is used, and its two integers are the two columns.
        Matcher m = Pattern.compile(label + ":\\s+(\\d+)\\s+(\\d+)").matcher(text);
        assertTrue(m.find(), label + " in " + text);
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    private static int count(String text, String regex) {
        // Counts non-overlapping matches, so four reply lines give 4.
        Matcher m = Pattern.compile(regex).matcher(text);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    private static Path settings(String name, int id, int extPort, String peer, int peerPort) throws IOException {
        Properties settings = new Properties();
        settings.setProperty("Name", name);
        settings.setProperty("Booster.Id", String.valueOf(id));
        settings.setProperty("Ext.IP.host", "localhost");
        settings.setProperty("Ext.IP.port", String.valueOf(extPort));
        settings.setProperty("Int.IP.host", "localhost");
        // Port 0 lets the booster pick any free internal port, which leaf() later reads from the
        // topology.
        settings.setProperty("Int.IP.port", "0");
        settings.setProperty("booster1.name", peer);
        settings.setProperty("booster1.address", LOOPBACK + ":" + peerPort);
        // The file is named after the booster, so calling again with the same name overwrites it;
        // the licence test rewrites alpha.xml with the same content.
        Path file = dir.resolve(name + ".xml");
        try (OutputStream out = Files.newOutputStream(file)) {
            settings.storeToXML(out, "Booster settings for " + name);
        }
        return file;
    }

    /**
     * Starts two boosters that name each other as peers, with ids id and id + 1; the options go
     * to the first.
     */
    private static Console[] startPair(String first, int id, String second, String... options) throws IOException {
        int firstPort = freePort();
        int secondPort = freePort();
        // The first booster gets id and the second id + 1, each naming the other's port as its
        // peer; only the first gets the options.
        return new Console[] {start(settings(first, id, firstPort, second, secondPort), first, options),
                start(settings(second, id + 1, secondPort, first, firstPort), second)};
    }

    private static Console start(Path settings, String name, String... options) throws IOException {
        // The working directory is named after the booster, so each process has its own
        // preferences, home and stderr.log; createDirectories does not fail if it already exists.
        Path work = Files.createDirectories(dir.resolve(name));
        Files.createDirectories(work.resolve("system").resolve(".systemPrefs"));
        // The localAddress property gives each booster the loopback address; the preferences roots
        // and user.home keep its stored state inside its working directory.
        List<String> command = new ArrayList<>(List.of(java(),
                "-Dse.zalvivex.booster.localAddress=" + LOOPBACK,
                "-Djava.util.prefs.systemRoot=" + work.resolve("system"),
                "-Djava.util.prefs.userRoot=" + work.resolve("prefs"),
                "-Duser.home=" + work,
                "-cp", System.getProperty("java.class.path"),
                ConsoleBoosterBehindGate.class.getName()));
        if (settings != null) {
            command.add(settings.toString());
        }
        command.addAll(List.of(options));
        // Standard error goes to stderr.log, so the Console sees only standard output and prompts
        // are not mixed with error text.
        Console console = new Console(new ProcessBuilder(command).directory(work.toFile())
                .redirectError(work.resolve("stderr.log").toFile()).start());
        consoles.add(console);
        return console;
    }

    private static String java() {
        // The java launcher of the JVM running the test, so the boosters run on the same runtime
        // and classpath.
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    private static int freePort() throws IOException {
        return LoopbackBoosters.freePort();
    }

    /**
     * A booster process's console: lines typed on its standard input, and what it prints.
     */
    private static final class Console {
        private final Process process;
        private final Writer input;
        /**
         * A StringBuffer because the reader thread appends while the test thread reads lengths and
         * substrings.
         */
        private final StringBuffer output = new StringBuffer();

        Console(Process process) {
            this.process = process;
            input = new OutputStreamWriter(process.getOutputStream(), UTF_8);
            // Reads one character at a time, so a prompt with no line break after it shows up at
            // once. The thread is a daemon so it cannot keep the test JVM alive.
            Thread reader = new Thread(() -> {
                try (Reader from = new InputStreamReader(process.getInputStream(), UTF_8)) {
                    int c;
                    while ((c = from.read()) != -1) {
                        output.append((char) c);
                    }
                } catch (IOException e) {
                    // the process ended
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void write(String line) throws IOException {
            input.write(line + System.lineSeparator());
            // Flushed so the booster sees the line now and not when the writer's buffer fills.
            input.flush();
        }

        /**
         * Types the line and returns what the booster printed before its next prompt.
         */
        String run(String line) throws Exception {
            // The length before typing marks where this command's reply starts; output printed
            // later by something else can still fall inside it.
            int start = output.length();
            write(line);
            return awaitPrompt(start);
        }

        String awaitPrompt(int start) throws Exception {
            String text = await(start, "running> ", "config> ");
            // Cuts at the last prompt found: "Booster id: 2\nrunning> " gives "Booster id: 2\n".
            return text.substring(0, Math.max(text.lastIndexOf("running> "), text.lastIndexOf("config> ")));
        }

        /**
         * Waits for one of the texts after the start position and returns the output from there.
         */
        String await(int start, String... texts) throws Exception {
            long end = System.currentTimeMillis() + WAIT_MILLIS;
            while (System.currentTimeMillis() < end) {
                // Math.min keeps the substring valid if start is past the output gathered so far.
                String text = output.substring(Math.min(start, output.length()));
                for (String expected : texts) {
                    if (text.contains(expected)) {
                        return text;
                    }
                }
                // If the process has ended and nothing arrived since this snapshot, waiting longer
                // cannot help, so the test fails at once with the output.
                if (!process.isAlive() && output.length() == start + text.length()) {
                    fail("booster ended: " + text);
                }
                Thread.sleep(20);
            }
            // fail returns its generic type, so it also serves as this method's return value.
            return fail("none of " + List.of(texts) + " in " + output.substring(Math.min(start, output.length())));
        }
    }
}
