/*
 * Runs one shell over the process's standard input and output on a daemon thread. It first logs
 * the user in, or takes the guest account when there is no authenticator or no account, then
 * starts a shell from the factory with an environment naming that user. Login reads input one byte
 * at a time, so the shell's console gets all later input. stop destroys the shell and interrupts
 * the login thread; no exit callback is set.
 */
package se.zalvivex.cli;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.sshd.common.channel.PtyMode;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.Signal;
import org.apache.sshd.server.SignalListener;

import se.zalvivex.cli.userdb.UserDatabaseAuthenticator;

/**
 * Runs a shell on the process's standard input and output. When an authenticator is set and the
 * user database holds accounts, the user logs in first.
 */
public class StdioServer {
    private final InAppShellFactory shellFactory;
    private UserDatabaseAuthenticator authenticator;
    private Thread thread;
    private Command shell;

    public StdioServer(InAppShellFactory shellFactory) {
        this.shellFactory = shellFactory;
    }

    public void setAuthenticator(UserDatabaseAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public void start() throws IOException {
        InputStream in = System.in;
        PrintStream out = System.out;
        // System.in and System.out are taken when start runs, and start returns at once.
        thread = new Thread(() -> run(in, out), "stdio shell");
        thread.setDaemon(true);
        thread.start();
    }

    private void run(InputStream in, PrintStream out) {
        try {
            String user = login(in, out);
            if (user == null) {
                return;
            }
            // Only reached after a login; when input ends first, no shell is made.
            shell = shellFactory.create();
            shell.setInputStream(in);
            shell.setOutputStream(out);
            shell.setErrorStream(out);
            // The shell starts its own thread, so this thread ends here.
            shell.start(new StdioEnvironment(user));
        } catch (IOException e) {
            out.println("Console failed: " + e.getMessage());
        }
    }

    /**
     * @return the user, or null when the input ends first
     */
    private String login(InputStream in, PrintStream out) throws IOException {
        if (authenticator == null || !authenticator.hasAccounts()) {
            // No login is asked for, and the shell runs as the guest account.
            return new GuestAccount().getName();
        }
        // Repeats until a user and password pass, or until input ends during either question.
        while (true) {
            out.print("Username: ");
            out.flush();
            String user = readLine(in);
            if (user == null) return null;
            String password = readPassword(in, out);
            if (password == null) return null;
            if (authenticator.authenticate(user, password, null)) {
                return user;
            }
            out.println("Login incorrect");
        }
    }

    /**
     * Without echo where the process has a terminal.
     */
    private static String readPassword(InputStream in, PrintStream out) throws IOException {
        // With a terminal, the password is read through Console, not from in; without one, it is a
        // visible line of in.
        Console terminal = System.console();
        if (terminal != null) {
            char[] password = terminal.readPassword("Password: ");
            // Console returns null at end of input, which ends the login.
            return password == null ? null : new String(password);
        }
        out.print("Password: ");
        out.flush();
        return readLine(in);
    }

    /**
     * Reads byte by byte, so that no input of the shell is taken.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Stops at '\n' and drops every '\r', so "root\r\n" gives "root"; input that ends before a
        // newline gives null, dropping the partial line.
        while ((b = in.read()) != '\n') {
            if (b == -1) return null;
            if (b != '\r') line.write(b);
        }
        // Bytes are decoded once the line is whole, so multi-byte UTF-8 characters survive the
        // byte loop.
        return line.toString(StandardCharsets.UTF_8);
    }

    public void stop() {
        // Both checks make stop do nothing for a part that has not started yet.
        if (shell != null) {
            try {
                shell.destroy();
            } catch (Exception e) {
                // the shell ends with its thread
            }
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    private static class StdioEnvironment implements Environment {
        private final Map<String, String> env = new HashMap<>();

        /**
         * USER is the only variable, and the shell reads it as its user name.
         */
        StdioEnvironment(String user) {
            env.put(ENV_USER, user);
        }

        @Override
        public Map<String, String> getEnv() {
            return env;
        }

        @Override
        public Map<PtyMode, Integer> getPtyModes() {
            // No pty modes are given, and the signal listener methods below ignore their
            // listeners.
            return new HashMap<>();
        }

        @Override
        public void addSignalListener(SignalListener listener, Signal... signal) {
        }

        @Override
        public void addSignalListener(SignalListener listener, Collection<Signal> signals) {
        }

        @Override
        public void addSignalListener(SignalListener listener) {
        }

        @Override
        public void removeSignalListener(SignalListener listener) {
        }
    }
}
