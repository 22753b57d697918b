/*
 * Builds one shell per ssh channel or console, each on its own daemon thread. The thread creates
 * the user session and console, reports the login and prints the welcome, then loops: it reads a
 * line with the session's prompt, trims it, hands it to the command handler and flushes. The
 * server must set the streams and exit callback before start, because the thread reads them when
 * it begins. The loop ends at end of input, on ExitSession, or on Quit, which also calls the
 * context's exit hook. The exit callback then runs however the loop ended.
 */
package se.zalvivex.cli;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.sshd.common.Factory;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;

import jline.console.completer.Completer;

/**
 * Creates the interactive shells, for ssh channels and for the console. A shell reads command
 * lines and hands them to the command handler until the user exits or the input ends. The user
 * is the one named by the USER variable of the shell's environment.
 */
public class InAppShellFactory implements Factory<Command> {
    private static final Logger log = Logger.getLogger(InAppShellFactory.class.getName());

    /**
     * What a shell does with its lines.
     */
    public interface CommandHandler {
        CommandAction execute(String line, ConsoleHelper console, PrintWriter out, UserSession session);

        void printWelcome(PrintWriter out);

        String getPrompt(UserSession session);

        List<Completer> getCompleters(UserSession session);
    }

    public enum CommandAction {
        Ok, Unknown, ExitSession, Quit
    }

    private final ConsoleFactory consoleFactory;
    private final UserSessionFactory sessionFactory;
    private final CommandHandler handler;
    private final CommandContext2 context;

    public InAppShellFactory(ConsoleFactory consoleFactory, UserSessionFactory sessionFactory, CommandHandler handler, CommandContext2 context) {
        this.consoleFactory = consoleFactory;
        this.sessionFactory = sessionFactory;
        this.handler = handler;
        this.context = context;
    }

    @Override
    public Command create() {
        return new Shell();
    }

    private class Shell implements Command, Runnable {
        private InputStream in;
        private OutputStream out;
        private ExitCallback exitCallback;
        private String userName;
        /**
         * Set by start, so destroy does nothing before that.
         */
        private Thread thread;

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        /**
         * The error stream is dropped, and all output goes through the console's writer.
         */
        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            exitCallback = callback;
        }

        @Override
        public void start(Environment env) {
            userName = env.getEnv().get(Environment.ENV_USER);
            thread = new Thread(this, "shell " + userName);
            // Daemon, so an open shell does not keep the process alive.
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void run() {
            try {
                UserSession session = sessionFactory.createSession(userName);
                ConsoleHelper console = consoleFactory.create(in, out);
                PrintWriter writer = console.getWriter();
                context.onLogin(userName);
                handler.printWelcome(writer);
                console.setCompleters(handler.getCompleters(session));
                String line;
                // The prompt is fetched again for each line, so it follows changes that commands
                // make to the session.
                while ((line = console.readLine(handler.getPrompt(session))) != null) {
                    CommandAction action = handler.execute(line.trim(), console, writer, session);
                    // Flushed after each command so its output is out before the next prompt
                    // blocks on input.
                    writer.flush();
                    // Ok and Unknown keep the loop going, and ExitSession only ends this shell.
                    if (action == CommandAction.ExitSession) {
                        break;
                    }
                    if (action == CommandAction.Quit) {
                        context.onExit();
                        break;
                    }
                }
            } catch (Exception e) {
                // A failure is logged but still ends in exit status 0 below.
                log.log(Level.WARNING, "Shell of " + userName + " failed", e);
            } finally {
                // Null when no exit callback was set, as with StdioServer's shell.
                if (exitCallback != null) {
                    exitCallback.onExit(0);
                }
            }
        }

        @Override
        public void destroy() {
            if (thread != null) {
                thread.interrupt();
            }
        }
    }
}
