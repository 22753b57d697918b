/*
 * Starts a ShellServer that reads either a scripted stdin or a loopback ssh port. Its stub command
 * context holds an admin name and an external port, and the test adds two configure subcommands
 * that edit those keys. The console tests feed a login, commands and a configure session through
 * System.in, then read back captured stdout or the event log. Committing a configure session
 * completes the committed future with the changed keys. Each test gets user alice in a temporary
 * user database. Afterwards the shell is stopped and hostkey.ser is deleted unless it existed
 * before. Two tests check table padding and password storage directly.
 */
package se.zalvivex.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.future.AuthFuture;
import org.apache.sshd.client.session.ClientSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import se.zalvivex.cli.table.TextTable;
import se.zalvivex.cli.userdb.UserDb;

/**
 * Drives a shell server with the configure commands the booster adds, on the console and over ssh.
 */
@Timeout(30)
class ShellServerCliTest {

    @TempDir
    Path dir;

    /**
     * Completed by reconfigure with the keys a commit changed. Tests wait on it for at most 10
     * seconds.
     */
    private final CompletableFuture<Config> committed = new CompletableFuture<>();
    /**
     * Collects the lines the shell passes to its event consumer. Copy-on-write, since the shell
     * may add lines from its own threads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final File hostKey = new File("hostkey.ser");
    private boolean hostKeyExisted;
    private ShellServer shell;

    private final CommandContext2 context = new BaseCommandContext() {
        @Override
        public Config getConfig() {
            // Parsed anew on each call. HOCON nests the dotted keys, so booster.Admin.name reads
            // Ada and booster.Ext.IP.port reads 8686.
            return ConfigFactory.parseString("booster { Admin.name = Ada, Ext.IP.port = 8686 }");
        }

        @Override
        public List<ReconfAction> getReconfActions(Config changes) {
            return List.of();
        }

        @Override
        public void reconfigure(Config pending, Config changes) {
            committed.complete(changes);
        }

        @Override
        public boolean isManagedKey(String key) {
            return key.startsWith("booster.");
        }

        @Override
        public boolean isBasicSetting(String key) {
            return true;
        }

        @Override
        public List<String> getSummaryKeys() {
            return List.of("booster.Admin.name", "booster.Ext.IP.port");
        }

        @Override
        public String getLabel(String key) {
            // Every key other than the admin name gets the External port label.
            return key.equals("booster.Admin.name") ? "Admin name" : "External port";
        }

        @Override
        public void printWelcome(PrintWriter out) {
            out.println("Welcome");
        }

        @Override
        public void onExit() {
        }

        @Override
        public void onLogin(String userName) {
        }
    };

    @BeforeEach
    void createUser() throws Exception {
        // Writes the user file under the temporary folder, and startShell loads it again from
        // there.
        UserDb.load(dir.toString()).add("alice", "secret");
        // Recorded before any shell runs, so stop deletes only a host key that the test created.
        hostKeyExisted = hostKey.exists();
    }

    @AfterEach
    void stop() {
        if (shell != null) {
            shell.stop();
        }
        if (!hostKeyExisted) {
            hostKey.delete();
        }
    }

    private void startShell(boolean ssh, boolean stdio) {
        // Port 0 lets the ssh server bind any free port, which getSshPort reports later. The two
        // flags switch ssh and the stdio console on or off.
        Config config = ConfigFactory.parseString("cli { application.name = Booster, "
                + "ssh { enable = " + ssh + ", host = \"127.0.0.1\", port = 0, idle-timeout = 20s, "
                + "keys.directory = \"" + dir.resolve("keys") + "\", console.factory = default }, "
                + "stdio { enable = " + stdio + ", console.factory = default } }");
        shell = new ShellServer(config, UserDb.load(dir.toString()), context, events::add);
        ParseNode root = shell.getRootNode();
        // Adds both settings under the existing configure node. The integer setting accepts only 0
        // to 65535.
        root.getChild("configure")
                .add(ShellServer.commandWithArgs("name", "Set admin name", new StringSetting(context, "<name>", "admin name", "booster.Admin.name")))
                .add(ShellServer.commandWithArgs("port", "Set external port", new IntegerSetting(context, "<port>", "external port", "booster.Ext.IP.port", 0, 65535)));
        shell.setRootNode(root);
    }

    @Test
    void consoleLogsInAndCommitsSettingsOnExit() throws Exception {
        // The first password is wrong, so exactly one "Login incorrect" is expected. After help
        // and a filtered show, a privileged configure sets the name and commits with yes.
        // Configure after disable must be refused, and the local console refuses the final exit.
        String script = "alice\nwrong\nalice\nsecret\n"
                + "help\n"
                + "show config | include Admin\n"
                + "enable\nconfigure\nname Grace\nexit\nyes\n"
                + "disable\nconfigure\n"
                + "exit\n";
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        try {
            // The streams are swapped only around startShell, yet output is read from the buffer
            // later, so the shell must keep using the streams it was given at start.
            System.setIn(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
            startShell(false, true);
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }

        // Blocks until the commit confirmed by "yes" reaches reconfigure.
        Config changes = committed.get(10, TimeUnit.SECONDS);
        assertEquals("Grace", changes.getString("booster.Admin.name"));
        // Only changed keys are passed on, and the port was never set.
        assertFalse(changes.hasPath("booster.Ext.IP.port"));

        String text = awaitOutput(output, "Cannot exit from local console");
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // is the number of occurrences, here exactly one.
        assertEquals(1, text.split("Login incorrect", -1).length - 1);
        assertTrue(text.contains("Type '?' for the commands available here"));
        assertTrue(text.contains("    Admin name = Ada\n"));
        // The "include Admin" filter must drop the port line from show config.
        assertFalse(text.contains("External port"));
        assertTrue(text.contains("Booster(config)# "));
        assertTrue(text.contains("Admin name=Grace (old value: Ada)"));
        assertTrue(text.contains("New settings have been committed"));
        // Produced by configure after disable.
        assertTrue(text.contains("Command requires privileged mode"));
    }

    @Test
    void committedSettingsReachEventLog() throws Exception {
        InputStream stdin = System.in;
        try {
            System.setIn(new ByteArrayInputStream("alice\nsecret\nenable\nconfigure\nname Grace\nexit\nyes\n".getBytes(StandardCharsets.UTF_8)));
            startShell(false, true);
        } finally {
            System.setIn(stdin);
        }
        committed.get(10, TimeUnit.SECONDS);
        long end = System.currentTimeMillis() + 10000;
        List<String> logged = List.of("Settings updated:", "    Admin name=Grace (old value: Ada)");
        // The log lines may arrive after the commit completes, so the events are polled every 20
        // ms for up to 10 seconds.
        while (!events.containsAll(logged) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(events.containsAll(logged), events.toString());
    }

    @Test
    void stoppedSshServerIsNotRunning() {
        startShell(true, false);
        assertTrue(shell.isSshRunning());
        shell.stop();
        assertFalse(shell.isSshRunning());
    }

    @Test
    void tableCellLongerThan512Pads() {
        StringWriter out = new StringWriter();
        TextTable.print(new Object[][] {{"a", "1"}, {"b".repeat(600), "2"}}, new PrintWriter(out));
        // "a" plus 601 spaces is 602 characters: the 600-wide first column and a two-space gap. So
        // a cell longer than 512 still sets the column width.
        assertTrue(out.toString().startsWith("a" + " ".repeat(601) + "1"), out.toString());
    }

    @Test
    void equalPasswordsAreStoredUnalike() throws Exception {
        UserDb.load(dir.toString()).add("bob", "secret");
        // users.txt holds one line per user. Alice and bob share a password, yet their third
        // colon-separated fields must differ.
        List<String> lines = java.nio.file.Files.readAllLines(dir.resolve("users.txt"));
        assertFalse(lines.get(0).split(":")[2].equals(lines.get(1).split(":")[2]), lines.toString());
        UserDb db = UserDb.load(dir.toString());
        assertTrue(db.authenticate("alice", "secret") && db.authenticate("bob", "secret"));
        assertFalse(db.authenticate("bob", "wrong"));
    }

    @Test
    void sshRefusesWrongPasswordAndServesUser() throws Exception {
        startShell(true, false);
        // The port actually bound in place of 0.
        int port = shell.getSshPort();
        SshClient client = SshClient.setUpDefaultClient();
        client.start();
        try {
            try (ClientSession session = client.connect("alice", "127.0.0.1", port).verify(10000).getSession()) {
                session.addPasswordIdentity("wrong");
                AuthFuture auth = session.auth();
                auth.await(10000);
                // A wrong password must end in a failed authentication, not an exception.
                assertFalse(auth.isSuccess());
            }
            try (ClientSession session = client.connect("alice", "127.0.0.1", port).verify(10000).getSession()) {
                session.addPasswordIdentity("secret");
                session.auth().verify(10000);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (ChannelShell channel = session.createShellChannel()) {
                    // The whole script is sent as input, and output and error both go to one
                    // buffer.
                    channel.setIn(new ByteArrayInputStream("show config\nexit\n".getBytes(StandardCharsets.UTF_8)));
                    channel.setOut(output);
                    channel.setErr(output);
                    channel.open().verify(10000);
                    // 'exit' ends the session, and the server closes the channel
                    assertTrue(channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 10000).contains(ClientChannelEvent.CLOSED));
                }
                String text = output.toString(StandardCharsets.UTF_8);
                assertTrue(text.contains("Welcome"));
                assertTrue(text.contains("    Admin name = Ada\n"));
                // Without a filter, show config lists both summary keys.
                assertTrue(text.contains("    External port = 8686\n"));
            }
        } finally {
            client.stop();
        }
    }

    private static String awaitOutput(ByteArrayOutputStream output, String last) throws InterruptedException {
        // Polls the growing buffer every 20 ms for up to 10 seconds until the marker appears, then
        // asserts it and prints all output on failure.
        long end = System.currentTimeMillis() + 10000;
        String text = output.toString(StandardCharsets.UTF_8);
        while (!text.contains(last) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            text = output.toString(StandardCharsets.UTF_8);
        }
        assertTrue(text.contains(last), text);
        return text;
    }
}
