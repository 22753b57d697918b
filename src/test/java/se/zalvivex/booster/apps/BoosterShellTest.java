package se.zalvivex.booster.apps;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import se.zalvivex.booster.BoosterFactory;
import se.zalvivex.booster.BoosterNode;
import se.zalvivex.booster.EndpointSink;
import se.zalvivex.booster.LoopbackBoosters;
import se.zalvivex.booster.options.PkcsKeyStore;
import se.zalvivex.booster.util.LicenseManager;
import se.zalvivex.booster.util.StdoutMirror;

/**
 * The booster server behind the licence gate, built as BoosterApp builds it after the check
 * (BoosterFactory2.create, BoosterServer.run) from a settings file and a list of two boosters, in
 * a JVM of its own and driven through its console shell. Without a licence the core stays
 * offline.
 */
@Timeout(120)
class BoosterShellTest {

    private static final Pattern PROMPT = Pattern.compile("(?s)(.*)Booster(\\([a-z-]+\\))?[>#] $");

    private static Path dir;
    private static int sshPort;
    private static Process server;
    private static OutputStream toShell;
    private static final StringBuffer console = new StringBuffer();

    /**
     * Starts a class of the build in a new JVM, in the given directory, with the Java preference
     * stores (the licence settings) in an empty folder there.
     */
    static Process startJava(Path workDir, String mainClass, String... args) throws IOException {
        Path prefs = Files.createDirectories(workDir.resolve("prefs").resolve("system").resolve(".systemPrefs")).getParent();
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED",
                "--add-exports", "java.base/sun.security.pkcs10=ALL-UNNAMED",
                "--add-exports", "java.base/sun.security.tools.keytool=ALL-UNNAMED",
                "--add-exports", "java.base/sun.security.util=ALL-UNNAMED",
                "-Djava.awt.headless=true", "-Djava.util.prefs.systemRoot=" + prefs,
                "-Djava.util.prefs.userRoot=" + workDir.resolve("prefs").resolve("user"),
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(workDir.toFile())
                .redirectError(workDir.resolve("stderr.txt").toFile()).start();
    }

    /**
     * The server JVM: what BoosterApp does after its licence gate, with the settings file and the
     * booster lists of the given directory.
     */
    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args[0]);
        Config merged = ConfigFactory.parseFile(dir.resolve("settings.conf").toFile()).atKey("booster")
                .withFallback(ConfigFactory.load());
        StdoutMirror.ensureInitialized();
        PkcsKeyStore keystore = new PkcsKeyStore(dir.resolve("keystore.p12").toString(), "secret");
        // BoosterApp starts the licence manager before its gate; the licence stays invalid.
        LicenseManager.start(new LicenseManager.LicenseStatusListener.LicenseStatusAdapter());
        CountDownLatch stopLatch = new CountDownLatch(1);
        TestController controller = new TestController(merged, dir.resolve("boosterlist.conf").toFile(),
                dir.resolve("childboosterlist.conf").toFile(), stopLatch);
        BoosterServer server = BoosterFactory2.create(merged, controller.list, controller.childList, keystore, controller);
        controller.server = server;
        Thread running = new Thread(() -> server.run(stopLatch));
        running.start();
        if (args.length > 1) {
            bringCoreOnline(server, merged, controller, keystore, Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        }
        running.join();
        System.exit(0);
    }

    /**
     * Past the core's licence check (which fails here): starts beta (id 2) in this JVM with a leaf
     * endpoint "pong", then the core's node as OfflineState.start does after its licence line, with
     * an availability that answers yes, and puts the core in its online state.
     */
    private static void bringCoreOnline(BoosterServer server, Config merged, TestController controller,
                                        PkcsKeyStore keystore, int alphaPort, int betaPort) throws Exception {
        LoopbackBoosters boosters = new LoopbackBoosters();
        BoosterNode beta = boosters.startNode("beta", 2, betaPort, LoopbackBoosters.boosterList(alphaPort, betaPort), "",
                (line, context) -> { }, () -> true);
        boosters.startLeaf(beta).registerEndpoint(7, 1, "pong", "beta side", new EndpointSink.Adapter());
        ((CountDownLatch) field(BoosterServer.class, "startedLatch").get(server)).await();
        BoosterCore core = (BoosterCore) field(BoosterServer.class, "core").get(server);
        BoosterNode node = BoosterFactory.createBoosterNode(NullServiceAnnouncer.getInstance(), merged, controller.list,
                controller.childList, keystore, () -> true);
        node.init();
        node.start();
        Constructor<?> online = Class.forName(BoosterCore.class.getName() + "$OnlineState")
                .getDeclaredConstructor(BoosterCore.class, BoosterNode.class, ServiceAnnouncer.class);
        online.setAccessible(true);
        field(BoosterCore.class, "state").set(core, online.newInstance(core, node, NullServiceAnnouncer.getInstance()));
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @BeforeAll
    @Timeout(60)
    static void startServer() throws Exception {
        startServer(18601, 18602, false);
    }

    /**
     * Starts the server JVM with alpha and beta on the given ports in its booster list, its core
     * online when asked, and logs in on its console.
     */
    static void startServer(int alphaPort, int betaPort, boolean online) throws Exception {
        dir = Files.createTempDirectory("boostershell");
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            sshPort = probe.getLocalPort();
        }
        write("settings.conf", "Name = alpha\nBooster.Id = 1\n"
                + "Ext.IP { addr = localhost, port = " + alphaPort + " }\nInt.IP { addr = localhost, port = 0 }\n"
                + "disableBonjour = true\ndb.directory = db\nlog.directory = log\n"
                + "cli { stdio.console.factory = default\n"
                + "  ssh { enable = true, host = \"127.0.0.1\", port = " + sshPort + ", keys.directory = keys } }\n");
        // The user database of the ssh shell: tester, password "secret".
        Files.createDirectories(dir.resolve("db"));
        write("db/users.txt", "tester:User:" + HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest("secret".getBytes(StandardCharsets.UTF_8))) + "\n");
        write("boosterlist.conf", "Name = \"Test network\"\nBoosters {\n"
                + "  alpha { id = 1, address = \"127.0.0.1:" + alphaPort + "\" }\n"
                + "  beta { id = 2, address = \"127.0.0.1:" + betaPort + "\" }\n}\n");
        write("childboosterlist.conf", "Name = Children\nBoosters {}\n");
        server = online ? startJava(dir, BoosterShellTest.class.getName(), dir.toString(), "" + alphaPort, "" + betaPort)
                : startJava(dir, BoosterShellTest.class.getName(), dir.toString());
        toShell = server.getOutputStream();
        Thread reader = new Thread(() -> {
            try (Reader in = new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)) {
                int c;
                while ((c = in.read()) != -1) {
                    console.append((char) c);
                }
            } catch (IOException e) {
                // the server has ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        // With accounts in the user database the console asks for a login first.
        assertTrue(run("tester", "secret").contains("Welcome to Booster"));
    }

    @AfterAll
    @Timeout(30)
    static void stopServer() throws Exception {
        try {
            toShell.write("quit\nyes\n".getBytes(StandardCharsets.UTF_8));
            toShell.flush();
            assertTrue(server.waitFor(20, TimeUnit.SECONDS));
            assertTrue(withoutPeerStatus(console.toString()).endsWith("Shutting down\n"), console.toString());
        } finally {
            server.destroyForcibly();
        }
    }

    private static File write(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    /**
     * Sends the lines (a command and the answers to its questions) and returns the output up to
     * the next shell prompt.
     */
    static String run(String... lines) throws Exception {
        int mark = console.length();
        toShell.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        toShell.flush();
        return awaitPrompt(mark);
    }

    /**
     * The text without the peer status lines that the node prints at any time, between prompts.
     */
    private static String withoutPeerStatus(String text) {
        return text.replaceAll("(alpha|beta) is (Connecting|Handshaking|Online|Offline)\n", "");
    }

    private static String awaitPrompt(int mark) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            String text = console.substring(mark);
            Matcher m = PROMPT.matcher(withoutPeerStatus(text));
            if (m.matches()) {
                Thread.sleep(100);
                if (console.length() == mark + text.length()) {
                    return m.group(1);
                }
            } else {
                if (!server.isAlive()) {
                    throw new AssertionError("server ended: " + text);
                }
                Thread.sleep(20);
            }
        }
        throw new AssertionError("no prompt: " + console.substring(mark));
    }

    @Test
    void showCommands() throws Exception {
        assertTrue(run("show version").startsWith("Booster 99.99.99-tt build"));
        assertTrue(run("show peers").contains("Core is offline"));
        assertTrue(run("show topology").contains("Core is offline"));
        assertTrue(run("show status").contains("Core is offline"));
        assertTrue(run("show queues").contains("Core is offline"));
        assertTrue(run("show connections").contains("Command failed: Core is offline"));
        assertTrue(run("show endpoints -x").contains("Invalid argument: -x"));
        assertTrue(run("show adapters").contains("Available network adapters:"));
        assertTrue(run("show users").contains("tester (user)"));
        assertTrue(run("show license").contains("License lost!"));
        run("advanced");
        assertTrue(run("show threads").contains("Thread[shell tester"));
        run("basic");
        String log = run("show log 1000");
        assertTrue(log.contains("Starting Booster"), log);
        assertTrue(log.contains("No valid license!"), log);
        assertTrue(run("show log 0").contains("must be between 1 and 1000"));
    }

    @Test
    void configureCommands() throws Exception {
        run("enable", "advanced", "configure");
        run("booster", "name gamma");
        assertTrue(run("id 300").contains("must be between 0 and 255"));
        run("id 3", "child enable", "exit");
        run("external", "adapter 127.0.0.1", "port 18700", "exit");
        run("internal", "adapter 127.0.0.1", "port 18701", "bridge enable", "advertised", "127.0.0.1:18701", "exit");
        run("security", "level encrypted", "exit");
        assertTrue(run("restrictions", "deny 300.1.1.1").contains("'300.1.1.1' is not a valid denied range"));
        run("allow 127.0.0.1", "exit");
        run("admin", "name Ada", "email ada@example.com", "phone 123", "exit");
        run("ssh", "adapter 127.0.0.1", "timeout 60", "enable", "exit");
        run("set booster.Booster.sendBufferSize 65536");
        String commit = run("exit", "yes");
        assertTrue(commit.contains("New settings have been committed"), commit);
        String shown = run("show config booster");
        for (String expected : List.of("Booster name = gamma", "Booster id = 3", "Child mode = true", "External port = 18700",
                "Internal adapter = 127.0.0.1", "Internal port = 18701", "Security level = encrypted",
                "Allowed IP range = 127.0.0.1", "Admin name = Ada", "Admin email = ada@example.com", "Admin phone = 123",
                "Ssh idle timeout = 60 seconds", "booster.Booster.sendBufferSize = 65536", "booster.Int.bridgedMode = true",
                "Advertised address = 127.0.0.1:18701")) {
            assertTrue(shown.contains(expected), expected + " in " + shown);
        }
        run("basic", "disable");
    }

    @Test
    void setupWizard() throws Exception {
        run("enable");
        // Admin details keep their current values; id 9 is not in the list and is asked again.
        String setup = run("setup", "", "", "", "no", "9", "2", "", "", "", "", "yes");
        assertTrue(setup.contains("Please enter one of 1, 2"), setup);
        assertTrue(setup.contains("Booster name has been set to beta"), setup);
        assertTrue(setup.contains("- External port:       18602"), setup);
        assertTrue(setup.contains("Setup complete. Use 'start' command to start core."), setup);
        String shown = run("show config booster");
        assertTrue(shown.contains("Booster name = beta") && shown.contains("Booster id = 2")
                && shown.contains("Internal port = 8688") && shown.contains("Child mode = false"), shown);
        run("disable");
    }

    @Test
    void globalBoosterListCommands() throws Exception {
        run("enable");
        String list = run("gbl list");
        assertTrue(list.contains("Test network") && list.contains("alpha") && list.contains("127.0.0.1  18602"), list);
        run("gbl name Renamed");
        assertTrue(run("gbl add 5 gamma 127.0.0.1 18605").contains("Global booster list has been modified"));
        assertTrue(run("gbl add 6 gamma 127.0.0.1 18606").contains("Booster 'gamma' already exists"));
        run("gbl edit gamma 7 delta 127.0.0.1 18607");
        list = run("gbl list");
        assertTrue(list.contains("List name: Renamed") && list.contains("delta") && list.contains("18607")
                && !list.contains("gamma"), list);
        String exported = dir.resolve("exported.conf").toString();
        assertTrue(run("gbl export " + exported).contains("Exported booster list"));
        assertTrue(run("gbl remove nosuch").contains("Cannot remove unknown booster 'nosuch'"));
        run("gbl remove delta");
        assertFalse(run("gbl list").contains("delta"));
        assertTrue(run("gbl import " + exported, "yes").contains("has been imported"));
        assertTrue(run("gbl reload").contains("Global booster list has been reloaded"));
        assertTrue(Files.readString(dir.resolve("boosterlist.conf")).contains("delta"));
        run("gbl remove delta", "gbl reload", "disable");
    }

    @Test
    void childBoosterListCommands() throws Exception {
        run("enable");
        run("cbl name Kids");
        assertTrue(run("cbl add 20 kid").contains("Child booster list has been modified"));
        assertTrue(run("cbl add 21 alpha").contains("Booster 'alpha' already exists"));
        run("cbl edit kid 21 kid2");
        String list = run("cbl list");
        assertTrue(list.contains("List name: Kids") && list.contains("kid2") && list.contains("21"), list);
        String exported = dir.resolve("children.conf").toString();
        assertTrue(run("cbl export " + exported).contains("Exported child booster list"));
        assertTrue(run("cbl remove nosuch").contains("Cannot remove unknown child booster 'nosuch'"));
        run("cbl remove kid2");
        assertTrue(run("cbl import " + exported, "yes").contains("has been imported"));
        assertTrue(run("cbl reload").contains("Child booster list has been reloaded"));
        assertTrue(Files.readString(dir.resolve("childboosterlist.conf")).contains("kid2"));
        run("disable");
    }

    @Test
    void securityCommands() throws Exception {
        run("enable");
        assertTrue(run("security cert sign").contains("This booster cannot sign certificates"));
        String bootstrap = run("security bootstrap", "Test Net", "Ada", "Example Org", "30");
        assertTrue(bootstrap.contains("Master private key and certificate generated."), bootstrap);
        String request = run("security cert request", "Bob");
        Matcher csr = Pattern.compile("(?s)-----BEGIN [A-Z ]+-----.*?-----END [A-Z ]+-----").matcher(request);
        assertTrue(csr.find(), request);
        assertTrue(run("security cert sign", "").contains("Cancelled."));
        String sign = run("security cert sign", csr.group(), "", "yes", "no", "30");
        assertTrue(sign.contains("Request submitted by Booster operator 'Bob'."), sign);
        Matcher reply = Pattern.compile("(?s)(-----BEGIN CERTIFICATE-----.*-----END CERTIFICATE-----)").matcher(sign);
        assertTrue(reply.find(), sign);
        String imported = run("security cert import", "yes", reply.group(1), "", "yes");
        assertTrue(imported.contains("Signed certificates installed."), imported);
        String info = run("security info");
        assertTrue(info.contains("Network name:                        Test Net"), info);
        assertTrue(run("security cert list").contains("Test Net"));
        assertTrue(run("security reset", "yes").contains("Security info has been reset."));
        assertFalse(run("security info").contains("Test Net"));
        run("disable");
    }

    @Test
    void logCommands() throws Exception {
        assertTrue(run("log info").contains("Booster Event Log written to directory: '" + dir.resolve("log")));
        run("enable", "log level fine");
        assertTrue(run("log info").contains("Logging level for java.util.logging: FINE"));
        assertTrue(run("log level loud").contains("Cannot match: loud"));
        run("log mirror enable");
        assertTrue(run("log info").contains("Mirroring is active."));
        run("log mirror disable", "log level info", "disable");
    }

    @Test
    void peerAndCoreCommands() throws Exception {
        assertTrue(run("ping", "").contains("Missing <name/id>"));
        assertTrue(run("ping beta").contains("Command failed: Core is offline"));
        assertTrue(run("purge beta").contains("Command requires privileged mode"));
        run("enable");
        assertTrue(run("purge beta").contains("Command failed: Core is offline"));
        assertTrue(run("unreg -y").contains("Please specify pattern to identify endpoint(s)"));
        assertTrue(run("unreg -y beta").contains("Command failed: Core is offline"));
        assertTrue(run("start").contains("Cannot start core: No valid license!"));
        assertTrue(run("shutdown").isEmpty());
        run("disable");
    }

    @Test
    void sshServesTheShell() throws Exception {
        SshClient client = SshClient.setUpDefaultClient();
        client.start();
        try (ClientSession session = client.connect("tester", "127.0.0.1", sshPort).verify(10000).getSession()) {
            session.addPasswordIdentity("secret");
            session.auth().verify(10000);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (ChannelExec channel = session.createExecChannel("show version")) {
                channel.setOut(output);
                channel.open().verify(10000);
                channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 10000);
            }
            assertTrue(output.toString(StandardCharsets.UTF_8).contains("Booster 99.99.99-tt build"), output.toString());
        } finally {
            client.stop();
        }
    }
}
