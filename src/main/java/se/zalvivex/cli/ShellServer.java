/*
 * Runs an interactive command-line shell over Apache SSHD and over standard input/output, matching
 * each typed line against a tree of command nodes and running the command of the node it ends on.
 * The constructor only wires session factories and the configure and users mode actions; nothing
 * listens until setRootNode stores the finished tree and starts the servers. Every line, from
 * either server or from an ssh exec request, goes through ShellCallbacks.execute to
 * executeCommand. That method splits off an optional "| begin/include/exclude regex" output
 * filter, walks the tokens down the tree while checking privilege and settings level, and then
 * executes the final node. Setting edits stay in the session's own config until commitAction diffs
 * them against the service host and calls reconfigure, which restarts ssh when any ssh key
 * changed; config, appName and rootNode are shared by all sessions and replaced during
 * reconfiguration.
 */
package se.zalvivex.cli;

import java.io.Closeable;
import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.sshd.server.Command;
import org.apache.sshd.server.CommandFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SessionAware;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.CachingPublicKeyAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.session.SessionFactory;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.Completer;
import jline.console.completer.NullCompleter;
import se.zalvivex.cli.commands.AdvancedModeCommand;
import se.zalvivex.cli.commands.BasicModeCommand;
import se.zalvivex.cli.commands.Console;
import se.zalvivex.cli.commands.ExitCommand;
import se.zalvivex.cli.commands.ExportCommand;
import se.zalvivex.cli.commands.HelpCommand;
import se.zalvivex.cli.commands.ImportCommand;
import se.zalvivex.cli.commands.ListConfigCommand;
import se.zalvivex.cli.commands.Settings;
import se.zalvivex.cli.table.ConfigChanges;
import se.zalvivex.cli.table.ListUtil;
import se.zalvivex.cli.table.TextTable;
import se.zalvivex.cli.userdb.UserAccount;
import se.zalvivex.cli.userdb.UserDatabase;
import se.zalvivex.cli.userdb.UserDatabaseAuthenticator;

/**
 * Owns the lifetime of the ssh and stdio servers, the command tree they share, and the per-line
 * parser they both delegate to.
 */
public class ShellServer {

    private static final Logger log = Logger.getLogger(ShellServer.class.getName());

    /**
     * If a committed change touches any of these keys, reconfigActions reports a disruptive action
     * and onConfigChanged stops and restarts the ssh server.
     */
    private static final ImmutableSet<String> sshSettingKeys = new ImmutableSet.Builder<String>()
            .add("cli.ssh.port")
            .add("cli.ssh.host")
            .add("cli.ssh.enable")
            .add("cli.ssh.idle-timeout")
            .build();
    /**
     * Not final because onConfigChanged replaces it; startSshServer reads port, host, key
     * directory and idle timeout from whichever config is current at that moment.
     */
    private Config config;

    /**
     * Console factory for ssh sessions
     */
    private ConsoleFactory sshConsole;

    /**
     * Console factory for the stdio session
     */
    private ConsoleFactory stdioConsole;

    /**
     * Looks up the account for the ssh login name and throws IllegalArgumentException for a name
     * the database does not know; SshCommand also uses it for exec requests.
     */
    private final UserSessionFactory sshUserSessions;
    /**
     * Ignores the name it is given and always builds a session for guestAccount, passing false as
     * the last constructor argument where the ssh factory passes true; the stdio server uses it.
     */
    private final UserSessionFactory guestSessions;
    private final UserDatabase userDatabase;
    /**
     * Both session factories read this field when a session is created, so sessions always start
     * on whatever tree is stored at that time.
     */
    private ParseNode rootNode;
    private final InAppShellFactory.CommandHandler shellCallbacks;
    private StdioServer stdioServer;
    private String appName;
    /**
     * Supplies the live config, managed-key checks, setting labels, reconfiguration and the
     * welcome text used by the shell.
     */
    private final CommandContext2 serviceHost;
    private SshServer sshServer;

    /**
     * Receives ssh start and failure messages and the lines describing committed settings.
     */
    private final EventLog eventLog;

    /**
     * Switches the session into configureNode so later lines are matched against that node's
     * children instead of the root.
     */
    private final CliCommand configModeAction;
    private final ParseNode configureNode;
    /**
     * Switches the session into usersNode for user-management commands, the same way
     * configModeAction does for configuration.
     */
    private final CliCommand usersModeAction;
    private final ParseNode usersNode;

    /**
     * Builds the mode nodes with no children yet; buildCommandTree adds their subcommands and
     * setRootNode later starts the servers.
     */
    public ShellServer(Config config, UserDatabase userDatabase, CommandContext2 serviceHost, EventLog eventLog) {
        this.config = config;
        this.serviceHost = serviceHost;
        this.eventLog = eventLog;
        this.appName = config.getString("cli.application.name");
        this.userDatabase = userDatabase;
        this.rootNode = createNode("root", "<placeholder>");  // Will be replaced by actual tree before starting servers
        // Assigned here although declared near the end of the class; the guest session factory
        // reads it only when a session is created.
        guestAccount = new GuestAccount();
        sshUserSessions = new UserSessionFactory() {
            @Override
            public UserSession createSession(String userName) {
                // A name with no account makes session creation fail with an exception instead of
                // returning a session.
                UserAccount account = userDatabase.findAccount(userName);
                if (account == null) {
                    throw new IllegalArgumentException("No such user");
                }
                return new UserSessionImpl(userName, account, userDatabase, rootNode, appName, true);
            }
        };
        guestSessions = new UserSessionFactory() {
            @Override
            public UserSession createSession(String userName) {
                return new UserSessionImpl(guestAccount.getName(), guestAccount, userDatabase, rootNode, appName, false);
            }
        };
        shellCallbacks = createShellCallbacks();

        // execute reads configureNode only when the command runs, which is after the constructor
        // has assigned it a few lines below.
        configModeAction = new CliCommand() {
            @Override
            public void execute() {
                session.setMode(configureNode);
                // The prompt name gets a suffix such as "(config)"; getPrompt then appends "# " or
                // "> " depending on privilege.
                session.setPrompt("" + appName + "(config)");
                out.println("Enter configuration commands. End with 'exit'");
            }
        };
        // Created with Privileged mode, so executeCommand refuses it with "Command requires
        // privileged mode" until the session is privileged.
        configureNode = createPrivilegedStopNoArgsNode("configure", "Enter configuration mode", ParseNode.Mode.Privileged, configModeAction);

        usersModeAction = new CliCommand() {
            @Override
            public void execute() {
                session.setMode(usersNode);
                session.setPrompt("" + appName + "(users)");
                out.println("Enter user management commands. End with 'exit'");
            }
        };
        // A StopOrGo node, so the '?' help in executeCommand shows both its children and "<cr>",
        // letting a line either end at "users" or continue into a subcommand.
        usersNode = createStopOrGoNodeWithMode("users", "Manage the user account database", ParseNode.Mode.Privileged, usersModeAction);
    }

    /**
     * Runs for the configure-mode "exit". It diffs the session config against the server config
     * over managed keys, prints the changes and any disruptive warnings, then asks yes/no/cancel.
     * Yes reconfigures the service host; no discards the pending values; cancel, or an IOException
     * from reconfigure, leaves the session in configuration mode with its edits kept.
     */
    private final CliCommand commitAction = new CliCommand() {
        @Override
        public void execute() throws IOException {
            // Commit or abort the pending settings
            boolean success = true;
            try {
                Config currentConfig = session.getSessionConfig();
                Config serverConfig = serviceHost.getConfig();
                Config changedSettings = ConfigFactory.empty();
                SortedSet<String> changedKeys = Sets.newTreeSet();
                // Covers every key in the session config; a key the server does not have yields a
                // null server value, so it always counts as changed.
                for (Map.Entry<String, ?> entry : currentConfig.entrySet()) {
                    String key = entry.getKey();
                    if (!serviceHost.isManagedKey(key)) continue;   // Don't allow commands to edit hidden or unregistered settings
                    String currentLocalValue = currentConfig.getString(key);
                    String serverValue = configValueOrNull(serverConfig, key);
                    // Values are compared as strings, so with "cli.ssh.port" at 2022 in the
                    // session and 22 on the server the key is recorded as changed.
                    if (!currentLocalValue.equals(serverValue)) {
                        changedKeys.add(key);
                        // Stores the original ConfigValue rather than its string, so the value
                        // keeps its type when passed to reconfigure.
                        changedSettings = changedSettings.withValue(key, currentConfig.getValue(key));
                    }
                }

                // Returning here still runs the finally block with success true, so the session is
                // cleared and sent back to the root prompt.
                if (changedKeys.isEmpty()) {
                    out.println("No new settings to commit");
                    return;
                }

                out.println("   There are pending changes to the configuration that are not saved:");

                // Collected while printing but written to eventLog only after reconfigure, so a
                // declined commit leaves no event.
                List<String> log = Lists.newArrayList();
                log.add("Settings updated:");
                // Give priority to print and log module settings
                for (Iterator<String> iterator = changedKeys.iterator(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    if (!serviceHost.isManagedKey(key)) continue;
                    if (!serviceHost.isBasicSetting(key)) continue;
                    String currentLocalValue = currentConfig.getString(key);
                    String serverValue = configValueOrNull(serverConfig, key);
                    if (currentLocalValue.equals(serverValue)) continue;
                    // Basic settings are shown under their label, for example "Port=2022 (old
                    // value: 22)", while other keys are printed by their full path below.
                    String alias = serviceHost.getLabel(key);
                    out.printf("    %s=%s (old value: %s)\n", alias, currentLocalValue, serverValue);
                    log.add(String.format("    %s=%s (old value: %s)", alias, currentLocalValue, serverValue));
                    iterator.remove();
                }
                // Show all other changes as well
                for (String key : changedKeys) {
                    if (!serviceHost.isManagedKey(key)) continue;
                    String currentLocalValue = currentConfig.getString(key);
                    String serverValue = configValueOrNull(serverConfig, key);
                    if (currentLocalValue.equals(serverValue)) continue;
                    out.printf("    %s=%s (old value: %s)\n", key, currentLocalValue, serverValue);
                    log.add(String.format("    %s=%s (old value: %s)", key, currentLocalValue, serverValue));
                }

                // Only disruptive actions are printed, so the user sees before answering that, for
                // example, ssh connections will drop.
                for (ReconfAction action : serviceHost.getReconfActions(changedSettings)) {
                    if (action.type == ReconfAction.Type.Disruptive) {
                        out.println(action.message);
                    }
                }

                ConsoleHelper.Response response = console.askYesNoCancel("Do you want to save the changes? [yes/no/cancel]: ");
                // "No" falls through to default: success stays true, so the finally block clears
                // the session's pending values and returns it to the root.
                switch (response) {
                    case Yes:
                        try {
                            // Passes the whole session config as the new config and only the
                            // differing values as the change set.
                            serviceHost.reconfigure(currentConfig, changedSettings);
                            log.forEach(eventLog::addEvent);
                            out.println("New settings have been committed");
                            break;
                        } catch (IOException e) {
                            out.println(e.getMessage());
                            success = false;
                            break;
                        } catch (RuntimeException e) {
                            log.forEach(eventLog::addEvent);
                            out.println("New settings have been saved");
                            out.println("New settings caused failure: " + e.getMessage());
                            break;
                        }
                    case Cancel:
                        success = false;
                        break;
                    default:
                        break;
                }
            } finally {
                // Also runs on the early return and on any exception other than the two handled
                // above; only cancel and a failed save skip the reset.
                if (success) {
                    session.clear();
                    session.setMode(rootNode);
                    session.setPrompt(appName);
                }
            }
        }

        // Returns null for a missing key, so any session value compared against it is reported as
        // changed with "old value: null".
        private String configValueOrNull(Config config, String key) {
            return config.hasPath(key) ? config.getString(key) : null;
        }
    };

    private InAppShellFactory.CommandHandler createShellCallbacks() {
        return new ShellCallbacks();
    }

    /**
     * Builds a new root tree on each call and returns it. It attaches subcommands to the
     * constructor's configureNode and usersNode so that entering those modes moves sessions into
     * these subtrees.
     */
    public ParseNode buildCommandTree() {
        // User independent actions
        CliCommand shutdownAction = new CliCommand() {
            @Override
            public void execute() throws IOException {
                prepare();
                // A no answer returns with no result set; only a yes sets Quit, which
                // executeCommand passes on as InAppShellFactory.CommandAction.Quit.
                boolean isYes = console.confirm("Are you sure you want to terminate Booster? [yes/no]: ");
                if (!isYes) return;  // Just cancel

                out.println("Shutting down");
                setResult(CommandAction.Quit);
            }
        };

        ParseNode showNode = createNode("show|s", "Show information on selected items");
        // basicNode and advancedNode, like showNode, are added both at the root and under
        // configure's "do", so the same node objects are reachable from two parents.
        ParseNode basicNode = createStopNoArgsNode("basic", "Set basic mode", new BasicModeCommand());
        ParseNode advancedNode = createStopNoArgsNode("advanced", "Set advanced mode", new AdvancedModeCommand());

        // A local final root, which the exit command below returns sessions to; this is the new
        // tree, not the rootNode field.
        final ParseNode root = createNode("root", "<placeholder>");
        // Attached only under usersNode; configure mode uses its own "exit" that runs commitAction
        // instead.
        ParseNode exitNode = createStopNoArgsNode("exit", "Exit to top level", new CliCommand() {
            @Override
            public void execute() throws IOException {
                session.setMode(root);
                session.setPrompt(appName);
            }
        });

        // The root holds help, show, configure, users, enable/disable, basic/advanced, exit and
        // quit; configure's own "exit" is the commit step, and "quit" asks to terminate the whole
        // application.
        root
                .add(createStopNoArgsNode("help", "Show basic help information", new HelpCommand()))
                .add(showNode
                        .add(createStopWithArgsNode("config", "Show current configuration", new ListConfigCommand(serviceHost)))
                        .add(createStopNoArgsNode("user", "Show current user", new CliCommand() {
                            @Override
                            public void execute() throws IOException {
                                out.println(session.getAccount().getName());
                            }
                        }))
                )
                .add(configureNode
                        .add(createNode("do", "Execute top-level command")
                                .add(showNode)
                                .add(basicNode)
                                .add(advancedNode)
                        )
                        .add(createStopWithArgsNode("import", "Import settings from file", new ImportCommand()))
                        .add(createStopWithArgsNode("export", "Export settings to file", new ExportCommand(serviceHost)))
                        .add(createStopNoArgsNode("exit", "Exit from configuration mode and apply changes", commitAction))
                )
                .add(usersNode
                        .add(createStopNoArgsNode("list", "List all user accounts", new ListUsersCommand()))
                        .add(createStopWithArgsNode("add", "Add a user account", new AddUserCommand(serviceHost)))
                        .add(createStopWithArgsNode("edit", "Edit a user account", new EditUserCommand(serviceHost)))
                        .add(createStopWithArgsNode("key", "Specify a public key", new PublicKeyCommand(config.getString("cli.ssh.keys.directory"))))
                        .add(createStopWithArgsNode("remove", "Remove a user account", new RemoveUserCommand()))
                        .add(exitNode)
                )
                .add(createStopNoArgsNode("enable", "Enter Privileged mode", new Settings()))
                .add(createStopNoArgsNode("disable", "Exit Privileged mode", new Console()))
                .add(basicNode)
                .add(advancedNode)
                .add(createStopNoArgsNode("exit", "Exit remote session", new ExitCommand()))
                .add(createStopNoArgsNode("quit", "Terminates " + appName, shutdownAction));

        return root;
    }

    /**
     * Builds a new tree on every call rather than returning the rootNode field.
     */
    public ParseNode getRootNode() {
        return buildCommandTree();
    }

    /**
     * The public command, commandWithArgs, commandWithOptions and modeNode overloads are aliases
     * for the create* factories below, for code that builds its own subtrees.
     */
    public static ParseNode command(String name, String info) {
        return createNode(name, info);
    }

    public static ParseNode command(String name, String info, ParseNode.Mode mode) {
        return createNodeWithMode(name, info, mode);
    }

    public static ParseNode command(String name, String info, ParseNode.SettingsLevel level) {
        return createNodeWithLevel(name, info, level);
    }

    public static ParseNode command(String name, String info, CliCommand command) {
        return createStopNoArgsNode(name, info, command);
    }

    public static ParseNode command(String name, String info, ParseNode.Mode mode, CliCommand command) {
        return createPrivilegedStopNoArgsNode(name, info, mode, command);
    }

    /**
     * Without an explicit mode this overload uses ParseNode.Mode.User and gives the node the
     * requested settings level.
     */
    public static ParseNode command(String name, String info, ParseNode.SettingsLevel level, CliCommand command) {
        return createLevelStopNoArgsNode(name, info, ParseNode.Mode.User, level, command);
    }

    public static ParseNode command(String name, String info, ParseNode.Mode mode, ParseNode.SettingsLevel level, CliCommand command) {
        return createLevelStopNoArgsNode(name, info, mode, level, command);
    }

    public static ParseNode commandWithArgs(String name, String info, CliCommand command) {
        return createStopWithArgsNode(name, info, command);
    }

    public static ParseNode commandWithArgs(String name, String info, ParseNode.Mode mode, CliCommand command) {
        return createStopWithArgsNodeWithMode(name, info, mode, command);
    }

    /**
     * Builds exactly the same StopWithArgs node as commandWithArgs; the two names differ only for
     * callers.
     */
    public static ParseNode commandWithOptions(String name, String info, CliCommand command) {
        return createStopWithArgsNode(name, info, command);
    }

    public static ParseNode commandWithOptions(String name, String info, ParseNode.Mode mode, CliCommand command) {
        return createStopWithArgsNodeWithMode(name, info, mode, command);
    }

    public static ParseNode modeNode(String name, String info, CliCommand command) {
        return createStopOrGoNode(name, info, command);
    }

    /**
     * executeCommand stops matching tokens at a stop node and hands the rest of the tokenizer to
     * its command.
     */
    public static ParseNode createStopNoArgsNode(String name, String info, CliCommand command) {
        return new SimpleParseNode(name, command, ParseNode.Type.StopNoArgs, info);
    }

    /**
     * Despite its name it uses whatever mode it is given, so passing ParseNode.Mode.User gives an
     * unprivileged node.
     */
    public static ParseNode createPrivilegedStopNoArgsNode(String name, String info, ParseNode.Mode mode, CliCommand runnable) {
        return new SimpleParseNode(name, runnable, ParseNode.Type.StopNoArgs, mode, info);
    }

    public static ParseNode createLevelStopNoArgsNode(String name, String info, ParseNode.Mode mode, ParseNode.SettingsLevel level, CliCommand command) {
        return new SimpleParseNode(name, command, ParseNode.Type.StopNoArgs, level, mode, info);
    }

    /**
     * StopWithArgs nodes also stop token matching, leaving the remaining tokens in the tokenizer
     * for the command to read as arguments.
     */
    public static ParseNode createStopWithArgsNode(String name, String info, CliCommand command) {
        return new SimpleParseNode(name, command, ParseNode.Type.StopWithArgs, info);
    }

    public static ParseNode createStopWithArgsNodeWithMode(String name, String info, ParseNode.Mode mode, CliCommand command) {
        return new SimpleParseNode(name, command, ParseNode.Type.StopWithArgs, mode, info);
    }

    public static ParseNode createLevelStopWithArgsNode(String name, String info, ParseNode.SettingsLevel level, CliCommand command) {
        return new SimpleParseNode(name, command, ParseNode.Type.StopWithArgs, level, info);
    }

    /**
     * Nodes at the Advanced level are refused while walking a line unless the session mode is
     * Advanced, and canAccessNode hides them from help and completion in Basic mode.
     */
    public static ParseNode createAdvancedStopWithArgsNode(String name, String info, CliCommand command) {
        return new SimpleParseNode(name, command, ParseNode.Type.StopWithArgs, ParseNode.SettingsLevel.Advanced, info);
    }

    public static ParseNode createAdvancedStopWithArgsNodeWithMode(String name, String info, ParseNode.Mode mode, CliCommand command) {
        return new SimpleParseNode(name, command, ParseNode.Type.StopWithArgs, ParseNode.SettingsLevel.Advanced, mode, info);
    }

    /**
     * StopOrGo nodes carry a command yet still have children, so a line may either end at them or
     * continue into a child.
     */
    public static ParseNode createStopOrGoNode(String name, String info, CliCommand command) {
        return new SimpleParseNode(name, command, ParseNode.Type.StopOrGo, info);
    }

    public static ParseNode createStopOrGoNodeWithMode(String name, String info, ParseNode.Mode mode, CliCommand runnable) {
        return new SimpleParseNode(name, runnable, ParseNode.Type.StopOrGo, mode, info);
    }

    /**
     * Internal nodes carry no command and only group their children, like "show" and the temporary
     * root.
     */
    public static ParseNode createNode(String name, String info) {
        return new SimpleParseNode(name, ParseNode.Type.Internal, info);
    }

    public static ParseNode createNodeWithLevel(String name, String info, ParseNode.SettingsLevel level) {
        return new SimpleParseNode(name, ParseNode.Type.Internal, level, info);
    }

    public static ParseNode createNodeWithMode(String name, String info, ParseNode.Mode mode) {
        return new SimpleParseNode(name, ParseNode.Type.Internal, info, mode);
    }

    /**
     * Replaces the tree and starts both servers; sessions created after this call start on the new
     * tree.
     */
    public void setRootNode(ParseNode root) {
        this.rootNode = root;
        startServers();
    }

    /**
     * Consoles must exist first because both servers' shell factories capture the console factory
     * fields when they are created.
     */
    private void startServers() {
        initConsoles();
        startSshIfEnabled();
        startStdioIfEnabled();
    }

    private void initConsoles() {
        sshConsole = createConsole(config.getString("cli.ssh.console.factory"), false);
        stdioConsole = createConsole(config.getString("cli.stdio.console.factory"), true);
    }

    /**
     * Names are compared exactly, so "jline" and "ssh" select those factories and anything else,
     * including "JLine", gets the default factory.
     */
    private ConsoleFactory createConsole(String factoryType, boolean stdIo) {
        ConsoleFactory console;
        if (factoryType.equals("jline")) {
            console = ConsoleFactories.createJline(stdIo);
        } else if (factoryType.equals("ssh")) {
            console = ConsoleFactories.createSsh(stdIo);
        } else {
            console = ConsoleFactories.createDefault(stdIo);
        }
        return console;
    }

    protected void startStdioIfEnabled() {
        if (config.getBoolean("cli.stdio.enable")) {
            startStdioServer();
        }
    }

    /**
     * A stdio start failure is only logged, so the ssh server started before it keeps running.
     */
    private void startStdioServer() {
        try {
            runStdioServer();
        } catch (IOException e) {
            log.warning("Failed to start stdio server: '" + e.getMessage() + "'");
        }
    }

    private void runStdioServer() throws IOException {
        // The stdio shell always runs sessions for the guest account, whatever the authenticator
        // set below decides.
        InAppShellFactory shellFactory = new InAppShellFactory(stdioConsole, guestSessions, shellCallbacks, serviceHost);

        stdioServer = new StdioServer(shellFactory);
        stdioServer.setAuthenticator(new UserDatabaseAuthenticator(userDatabase));
        stdioServer.start();
    }

    protected void startSshIfEnabled() {
        boolean sshEnabled = config.getBoolean("cli.ssh.enable");
        if (sshEnabled) {
            startSshServerSafely();
        } else {
            eventLog.addEvent("ssh is disabled");
        }
    }

    /**
     * BindException is caught before IOException because it is a subclass. Both paths clear
     * sshServer, since startSshServer may have assigned it before start failed, and isSshRunning
     * then reports false.
     */
    private void startSshServerSafely() {
        try {
            startSshServer();
        } catch (BindException e) {
            int port = config.getInt("cli.ssh.port");
            String msg = "Failed to start ssh server. Port " + port + " already in use.";
            eventLog.addEvent(msg);
            log.warning(msg);
            serviceHost.logMessage(msg);
            sshServer = null;
        } catch (IOException e) {
            String msg = "Failed to start ssh server: '" + e.getMessage() + "'";
            eventLog.addEvent(msg);
            log.warning(msg);
            serviceHost.logMessage(msg);
            sshServer = null;
       }
    }

    // 'Throws IOException' when we can't start due to e.g. port already taken
    private void startSshServer() throws IOException {
        // Read from the current config, so after onConfigChanged swaps the config a restart binds
        // the new port and host.
        int port = config.getInt("cli.ssh.port");
        String host = config.getString("cli.ssh.host");

        sshServer = SshServer.setUpDefaultServer();
        sshServer.setPasswordAuthenticator(new UserDatabaseAuthenticator(userDatabase));
        UserKeyAuthenticator authenticator = new UserKeyAuthenticator(userDatabase, config.getString("cli.ssh.keys.directory") );
        // Wraps the key authenticator so that results are cached for the SSHD session instead of
        // being recomputed for every key offer.
        sshServer.setPublickeyAuthenticator(new CachingPublicKeyAuthenticator(authenticator));
        sshServer.setPort(port);
        // An empty host string becomes null, which describeListenAddress reports as "all
        // adapters".
        sshServer.setHost(host.isEmpty() ? null : host);
        // The host key is kept in "hostkey.ser" relative to the working directory and generated if
        // the file is missing, so clients see the same key across restarts.
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File("hostkey.ser")));
        // SSHD takes the timeout as a string of milliseconds, for example a configured "10m"
        // becomes "600000".
        sshServer.getProperties().put("idle-timeout", String.valueOf(config.getDuration("cli.ssh.idle-timeout", TimeUnit.MILLISECONDS)));
        // Interactive ssh shells use sshUserSessions, so the login name must match an account in
        // the database.
        sshServer.setShellFactory(new InAppShellFactory(sshConsole, sshUserSessions, shellCallbacks, serviceHost));
        // Handles "ssh host command" exec requests by running that single line through SshCommand.
        sshServer.setCommandFactory(new CommandFactory() {
            @Override
            public Command createCommand(String command) {
                return new SshCommand(command, shellCallbacks);
            }
        });

        SessionFactory sessionFactory = SessionFactories.create(sshServer, eventLog);
        sshServer.setSessionFactory(sessionFactory);

        sshServer.start();
        // Computed after start from the server's host setting, so the message reflects what SSHD
        // was given.
        String strAdapters = describeListenAddress();
        eventLog.addEvent("Accepting ssh connections on port " + port + ", " + strAdapters);
        serviceHost.logMessage("Accepting ssh connections on port " + port + ", " + strAdapters);
    }

    /**
     * Returns "all adapters" for a null host, "adapters h1,h2" for a comma list and "adapter h1"
     * for a single name.
     */
    private String describeListenAddress() {
        String host = sshServer.getHost();
        return host == null ? "all adapters" : (host.contains(",") ? "adapters " + host : "adapter " + host);
    }

    public void shutdown() {
        stopSshServer();
        if (stdioServer != null) {
            stdioServer.stop();
        }
    }

    public void stop() {
        shutdown();
    }

    /**
     * A stop failure is only printed; the field is cleared either way so the server counts as not
     * running.
     */
    private void stopSshServer() {
        try {
            if (sshServer != null)
                sshServer.stop();
        } catch (IOException e) {
            e.printStackTrace();
        }
        sshServer = null;
    }

    /**
     * Any change among the ssh keys yields one disruptive action; otherwise the empty list is
     * returned. Both results are immutable.
     */
    public List<ReconfAction> reconfigActions(Config changes) {
        List<ReconfAction> actions = Collections.emptyList();
        if (ConfigChanges.whichChanges(changes, sshSettingKeys)) {
            actions = ImmutableList.of(ReconfAction.disruptive("Configuration change will disrupt all ssh connections"));
        }
        return actions;
    }

    /**
     * appName is updated first, before the ssh check. The new config is stored before
     * startSshIfEnabled so the restarted server reads the new port and host, while stopSshServer
     * still acts on the server built from the old settings.
     */
    public void onConfigChanged(Config newConfig, Config changes) {
        this.appName = newConfig.getString("cli.application.name");

        if (ConfigChanges.whichChanges(changes, sshSettingKeys)) {
            stopSshServer();
            config = newConfig;
            startSshIfEnabled();
        } else {
            config = newConfig;
        }
    }

    public List<ReconfAction> getReconfActions(Config changes) {
        return reconfigActions(changes);
    }

    public void reconfigure(Config newConfig, Config changes) {
        onConfigChanged(newConfig, changes);
    }

    /**
     * The handler that both shell factories and SshCommand call for every line, prompt, welcome
     * text and completion request.
     */
    private class ShellCallbacks implements InAppShellFactory.CommandHandler {
        @Override
        public InAppShellFactory.CommandAction execute(String line, ConsoleHelper helper, PrintWriter writer, UserSession session) {
            return executeCommand(line, helper, writer, session);
        }

        @Override
        public void printWelcome(PrintWriter writer) {
            serviceHost.printWelcome(writer);
        }

        /**
         * Privileged sessions get "#" and others ">", for example "app(config)# " or "app> ".
         */
        @Override
        public String getPrompt(UserSession session) {
            String sessionName = session.getPromptName();
            String prompt;
            if (session.isPrivileged()) {
                prompt = sessionName + "# ";
            } else {
                prompt = sessionName + "> ";
            }
            return prompt;
        }

        /**
         * The completer rebuilds its alternatives from the session's current node on every call,
         * so completion follows mode changes such as entering configuration mode.
         */
        @SuppressWarnings("unchecked")
        @Override
        public List<Completer> getCompleters(final UserSession session) {
            Completer completer = new Completer() {
                @Override
                public int complete(String buffer, int cursor, List<CharSequence> candidates) {

                    List<Completer> alternatives = Lists.newArrayList();
                    // Starts from the current mode's children with an empty prefix list, so
                    // completion never offers commands outside the current mode.
                    addEntryCompleters(session.getCurrentNode().getEntries(), ImmutableList.of(), alternatives);
                    return new AggregateCompleter(alternatives).complete(buffer, cursor, candidates);
                }

                // Adds one group of alternatives for each child, each carrying the completers of
                // the path that leads to it.
                private void addEntryCompleters(List<NodeEntry> entries, ImmutableList<Completer> prevCompleters, List<Completer> alternatives) {
                    for (NodeEntry e : entries) {
                        ParseNode node = e.getNode();
                        addNodeCompleters(node, prevCompleters, alternatives);
                    }
                }

                // Each path from the current node down to a final or childless node becomes one
                // ArgumentCompleter: "show config" gives show's completer, config's completer and
                // a NullCompleter, so nothing is offered past the end. Nodes the session cannot
                // access are skipped together with their whole subtree.
                private void addNodeCompleters(ParseNode node, ImmutableList<Completer> prevCompleters, List<Completer> alternatives) {
                    if (!canAccessNode(session, node)) return;
                    ImmutableList<Completer> completers = ListUtil.append(prevCompleters, node.getCompleter());
                    List<NodeEntry> entries = node.getEntries();
                    if (node.isFinal() || entries.isEmpty()) {
                        completers = ListUtil.append(completers, new NullCompleter());
                        alternatives.add(new ArgumentCompleter(completers));
                    } else {
                        addEntryCompleters(entries, completers, alternatives);
                    }
                }
            };
            return Collections.singletonList(completer);
        }
    }

    /**
     * Returns Ok for empty input, help, refusals and handled errors, Unknown for lines that do not
     * match, and passes on ExitSession or Quit from the executed command. Matching starts at the
     * session's current mode node, not at the root.
     */
    private InAppShellFactory.CommandAction executeCommand(String line, ConsoleHelper console, PrintWriter stdout, UserSession userSession) {

        if (line.isEmpty()) {
            return InAppShellFactory.CommandAction.Ok;
        }

        ParseNode currentNode = userSession.getCurrentNode();
        PrintWriter currentStdout = stdout;
        //
        // Check if output should be filtered and if so initialize a filtering PrintStream
        //
        Pattern filterPattern = Pattern.compile("(.*) +\\| +(\\w+) +(.+)$");
        // The filter needs spaces around '|': "show config | include port" runs "show config" and
        // keeps only lines matching "port", while "a|include x" is parsed as an ordinary line. The
        // greedy first group splits at the last such " | word " in the line.
        Matcher matcher = filterPattern.matcher(line);
        if (matcher.matches()) {
            line = matcher.group(1);
            String filterDirective = matcher.group(2);

            // A regex compile error from the filter constructors is turned into "Incorrect regex
            // syntax" instead of failing the line.
            LineFilter filter = null;
            try {
                if (filterDirective.equalsIgnoreCase("begin")) {
                    filter = new BeginFilter(matcher.group(3));
                } else if (filterDirective.equalsIgnoreCase("include")) {
                    filter = new IncludeFilter(matcher.group(3));
                } else if (filterDirective.equalsIgnoreCase("exclude")) {
                    filter = new ExcludeFilter(matcher.group(3));
                } else {
                    stdout.println("Invalid filter directive: '" + filterDirective +  "'. Valid filter directives are: begin, include and exclude");
                    return InAppShellFactory.CommandAction.Ok;
                }
            } catch (PatternSyntaxException e) {
                stdout.println("Incorrect regex syntax: " + e.getMessage());
                return InAppShellFactory.CommandAction.Ok;
            }
            // Only the command's output goes through the filter; parser messages and help below
            // still use the unfiltered stdout.
            currentStdout = new PrintWriter(new FilteredLineWriter(stdout, filter));
        }

        Tokenizer tokenizer = new Tokenizer(line);

        String token;
        // Counts matched tokens, so '?' as the very first token is told apart from '?' after a
        // complete command.
        int tokenNo = 0;
        while (true) {
            try {
                token = tokenizer.next();
            } catch (IOException e) {
                stdout.println("Error reading input");
                return InAppShellFactory.CommandAction.Ok;
            }
            if (token == null) break;

            if (token.equals("?")) {
                // After at least one matched token, a '?' on a final node can only be followed by
                // Enter, so "<cr>" is the only hint.
                if (currentNode.isFinal() && tokenNo != 0) {
                    stdout.println("     <cr>");
                } else if (currentNode.isStop()) {
                    currentNode.printHelp(stdout);
                } else if (currentNode.isStopOrGo()) {
                    printNodeHelp(currentNode, stdout, userSession);
                    if (tokenNo != 0) {
                        stdout.println("     <cr>");
                    }
                } else {
                    printNodeHelp(currentNode, stdout, userSession);
                }
                return InAppShellFactory.CommandAction.Ok;
            }

            // A final node accepts no further words, so "exit now" on a final "exit" node is
            // rejected as extraneous input.
            if (currentNode.isFinal() && tokenNo != 0) {
                stdout.println("Extraneous input beyond '" + currentNode.getName() + "'");
                return InAppShellFactory.CommandAction.Unknown;
            }

            // "sh?" lists the current node's accessible children whose names start with "sh"
            // instead of running anything.
            if (token.endsWith("?")) { // Help request
                token = token.substring(0, token.length() - 1);
                printMatchingHelp(currentNode, token, stdout, userSession);
                return InAppShellFactory.CommandAction.Ok;
            }

            // Try to match any part of current command line with the tree model
            ParseNode nextNode = currentNode.match(token);
            // A word that no child of the current node matches ends the line with Unknown.
            if (nextNode == null) {
                stdout.println("Cannot match: " + token);
                return InAppShellFactory.CommandAction.Unknown;
            }

            currentNode = nextNode;
            //
            // A matching node found, check if user is allowed to access it
            //
            if (currentNode.isPrivileged() && !userSession.isPrivileged()) {
                stdout.println("Command requires privileged mode");
                return InAppShellFactory.CommandAction.Ok;
            }
            if (userSession.getMode() != UserSession.Mode.Advanced && currentNode.getSettingsLevel() == ParseNode.SettingsLevel.Advanced) {
                stdout.println("Command requires advanced mode");
                return InAppShellFactory.CommandAction.Ok;
            }
            //
            // A matching node found, now handle the case when no arguments are expected
            //

            if (currentNode.isStop()) {
                // Stops matching here; any remaining tokens stay in the tokenizer for the node's
                // command to read as arguments.
                break;
            }

            tokenNo++;
        }

        //
        // All tokens consumed, now handle the case when too few arguments exists
        //
        if (currentNode.isIncomplete()) {
            // An incomplete node, such as a group reached with no subcommand, prints its choices
            // instead of running anything.
            printNodeHelp(currentNode, stdout, userSession);
            return InAppShellFactory.CommandAction.Ok;
        }

        //
        // All tokens consumed, check for trailing '?' allowed by StopNoArgs or StopWithArgs.
        // Handle case when trailing '?' not allowed - it will/should cause syntax error
        //
        try {
            // Peeks at the token after the matched node; pushBack below returns it so the command
            // still sees its full argument list.
            token = tokenizer.next();
            if (Strings.nullToEmpty(token).equals("?")) {
                if (!currentNode.isStop()) {
                    // Trailing '?' is not allowed, but print available alternatives anyway
                    currentNode.printHelp(stdout);
                    return InAppShellFactory.CommandAction.Ok;
                }
                // The '?' is pushed back so the stop node's command prints its own argument help;
                // it is expected to end with CommandCancelledException, so a normal return is
                // reported as an internal error.
                tokenizer.pushBack();
                try {
                    currentNode.execute(tokenizer, console, currentStdout, userSession);
                } catch (CommandCancelledException e) {
                    return InAppShellFactory.CommandAction.Ok;
                }
                stdout.println("Internal error - command should only print help");
                return InAppShellFactory.CommandAction.Ok;
            } else {
                tokenizer.pushBack();
            }

            // Check node access another time - Handle case when node ends with 'StopOrGo'
            if (currentNode.isPrivileged() && !userSession.isPrivileged()) {
                stdout.println("Command requires privileged mode");
                return InAppShellFactory.CommandAction.Ok;
            }
            if (!isNodeAllowed(currentNode, userSession.getAccount())) {
                stdout.println("User does not have required privileges");
                return InAppShellFactory.CommandAction.Ok;
            }
            if (currentNode.getSettingsLevel() == ParseNode.SettingsLevel.Advanced && userSession.getMode() == UserSession.Mode.Basic) {
                stdout.println("Command only available in advanced mode");
                return InAppShellFactory.CommandAction.Ok;
            }

            // All arguments OK, the final command node found - execute it
            CommandAction result = currentNode.execute(tokenizer, console, currentStdout, userSession);
            // Maps the command's result onto the shell's result type; Ok falls out of the switch
            // to the common Ok return at the end.
            switch (result) {
                case Ok:
                    break;
                case Unknown:
                    return InAppShellFactory.CommandAction.Unknown;
                case ExitSession:
                    return InAppShellFactory.CommandAction.ExitSession;
                case Quit:
                    return InAppShellFactory.CommandAction.Quit;
            }
        } catch (CliParameterException e) {
            // Parameter errors show only their message and keep the session running.
            stdout.println(e.getMessage());
        } catch (CommandCancelledException e) {
            // Ignore
        } catch (IllegalStateException e) {
            // Caught before RuntimeException because IllegalStateException is a subclass, so it
            // gets the "Command failed" wording instead of a stack trace.
            stdout.println("Command failed: " + e.getMessage());
        } catch (RuntimeException e) {
            // Other runtime failures print a stack trace on the server side and a short message to
            // the user; the session continues with Ok.
            e.printStackTrace();
            stdout.println("Internal error: " + e.getMessage());
        } catch (IOException e) {
            stdout.println("IO exception: " + e.getMessage());
        }
        return InAppShellFactory.CommandAction.Ok;
    }

    /**
     * Prints one row per accessible child as an indent, the child name and its description;
     * children the session cannot access are left out.
     */
    private void printNodeHelp(ParseNode currentNode, PrintWriter stdout, UserSession userSession) {
        List<NodeEntry> entries = currentNode.getEntries();
        List<NodeEntry> displayedEntries = Lists.newArrayList();
        for (NodeEntry entry : entries) {
            if (canAccessNode(userSession, entry.getNode())) {
                displayedEntries.add(entry);
            }
        }
        String[][] table = new String[displayedEntries.size()][];
        int i = 0;
        for (NodeEntry entry : displayedEntries) {
            table[i] = new String[]{"   ", entry.getName(), entry.getInfo()};
            i++;
        }
        TextTable.print(table, stdout);
    }

    /**
     * Same table as printNodeHelp, limited to children whose names start with the typed prefix; an
     * empty prefix lists them all.
     */
    private void printMatchingHelp(ParseNode currentNode, String token, PrintWriter stdout, UserSession userSession) {
        List<NodeEntry> entries = currentNode.getEntries();
        List<NodeEntry> displayedEntries = Lists.newArrayList();
        for (NodeEntry entry : entries) {
            if (canAccessNode(userSession, entry.getNode()) &&
                    entry.getName().startsWith(token)) {
                displayedEntries.add(entry);
            }
        }
        if (displayedEntries.isEmpty()) {
            stdout.println("No matching alternatives");
        } else {
            String[][] table = new String[displayedEntries.size()][];
            int i = 0;
            for (NodeEntry entry : displayedEntries) {
                table[i] = new String[]{"   ", entry.getName(), entry.getInfo()};
                i++;
            }
            TextTable.print(table, stdout);
        }
    }

    /**
     * A node is reachable unless it is privileged and the session is not, or it is Advanced and
     * the session is in Basic mode; an Advanced node in a privileged Advanced session passes both
     * tests.
     */
    private boolean canAccessNode(UserSession session, ParseNode node) {
        boolean privilegedAllowed = !node.isPrivileged() || session.isPrivileged();
        boolean modeAllowed = !(node.getSettingsLevel() == ParseNode.SettingsLevel.Advanced) || session.getMode() != UserSession.Mode.Basic;
        return privilegedAllowed && modeAllowed;
    }

    private boolean isNodeAllowed(ParseNode node, UserAccount userAccount) {
        return true;
    }

    /**
     * True only after a successful start; failed starts and stopSshServer clear the field.
     */
    public boolean isSshRunning() {
        return sshServer != null;
    }

    /**
     * Call only while isSshRunning is true, because the server is dereferenced. A null host gives
     * "localhost" and "h1,h2" gives "h1".
     */
    public String getSshHost() {
        String sshHost = sshServer.getHost();

        String host;
        if (sshHost == null) {
            host = "localhost";
        } else if (sshHost.contains(",")) {
            host = sshHost.substring(0, sshHost.indexOf(','));
        } else {
            host = sshHost;
        }
        return host;
    }

    /**
     * Like getSshHost, this needs a running server.
     */
    public int getSshPort() {
        return sshServer.getPort();
    }

    /**
     * The single account that every guest session shares, assigned in the constructor.
     */
    private final UserAccount guestAccount;

    /**
     * Runs one ssh exec request on its own daemon thread. SSHD calls the stream, callback and
     * session setters before start, and run needs all of them.
     */
    private class SshCommand implements Runnable, Command, SessionAware {

        private final InAppShellFactory.CommandHandler shellCallbacks;

        private String command;
        private ExitCallback exitCallback;
        private OutputStream errorStream;
        private OutputStream outputStream;
        private InputStream inputStream;
        private Environment environment;
        private ServerSession serverSession;
        private Thread thread;

        public SshCommand(String commandLine, InAppShellFactory.CommandHandler shellCallbacks) {
            this.command = commandLine;
            this.shellCallbacks = shellCallbacks;
        }

        @Override
        public void setInputStream(InputStream in) {
            inputStream = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            outputStream = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
            errorStream = err;
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            exitCallback = callback;
        }

        @Override
        public void setSession(ServerSession session) {
            serverSession = session;
        }

        /**
         * Only IOException is caught here; any other failure, such as an unknown user, still
         * passes through the finally block so the exit callback is called.
         */
        @Override
        public void run() {
            int exitValue = 0;
            String exitMessage = "";
            try {
                PrintWriter stdOut = new PrintWriter(outputStream, true);
                String userName = serverSession.getUsername();
                // The session is built from the authenticated SSHD user name, so it gets that
                // account's rights.
                UserSession session = sshUserSessions.createSession(userName);
                // Non-guest accounts are made privileged and every session is put into Advanced
                // mode, so one exec line can reach any command its account allows.
                if (session.getAccount().getLevel() != UserAccount.Level.Guest) {
                    session.enablePrivileged();
                }
                session.setMode(UserSession.Mode.Advanced);
                // The command's result is not inspected, so the exit value stays 0 unless an
                // IOException is thrown.
                shellCallbacks.execute(command, sshConsole.create(inputStream, outputStream), stdOut, session);
                stdOut.flush();
            } catch (IOException e) {
                exitValue = 1;
                exitMessage = "Error: '" + e.getMessage() + "'";
                try {
                    try {
                        // The message is sent to the client's error stream as UTF-8 with a
                        // trailing newline, and the stream is flushed even if writing fails.
                        errorStream.write(exitMessage.getBytes(StandardCharsets.UTF_8));
                        errorStream.write('\n');
                    } finally {
                        errorStream.flush();
                    }
                } catch (IOException ignored) {
                    // The error stream is unusable, nothing more to report
                }
            } finally {
                // Reports the exit value and message to SSHD, which ends the exec channel.
                if (exitCallback != null) {
                    exitCallback.onExit(exitValue, exitMessage);
                }
            }
        }

        @Override
        public void start(Environment environment) {
            this.environment = environment;
            // A daemon thread does not keep the JVM alive if the application exits while a command
            // is still running.
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void destroy() {
            // Only interrupts the thread; a command that does not check for interruption keeps
            // running.
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    /**
     * Buffers characters until a line ends, then writes the line with its terminator only if the
     * filter accepts it. flush forwards only to the target, so a trailing fragment without a
     * newline stays in the buffer and is not written.
     */
    class FilteredLineWriter extends Writer {
        /**
         * Taken from the JVM's platform setting, for example "\r\n" on Windows and "\n" elsewhere.
         */
        private final String lineSeparator = System.getProperty("line.separator");
        private StringBuilder buffer = new StringBuilder();  // buffers until line separator seen, this field always contains one line only!
        private final Appendable out;
        final LineFilter filter;

        public FilteredLineWriter(Appendable o, LineFilter filter) {
            out = o;
            this.filter = filter;
        }

        @Override
        public void write(char[] chars, int offset, int length) throws IOException {
            // Checks after every character: with "\r\n" as separator, "ab\r\n" is flushed when
            // '\n' arrives, cutting two characters, while "ab\n" matches only the plain newline
            // branch and cuts one.
            for (int ix=0; ix<length; ++ix) {
                char c = chars[offset + ix];
                buffer.append(c);
                String newline = "\n";  // Also handle a plain '\n' when lineSeparator is '\r\n'
                if (buffer.lastIndexOf(lineSeparator) != -1) {
                    flushLine(lineSeparator);
                } else if (buffer.lastIndexOf(newline) != -1) {
                    flushLine(newline);
                }
            }
        }

        /**
         * The terminator is cut off before filtering, so the filter regex sees only the text; an
         * accepted line is written with the same terminator it had.
         */
        private void flushLine(String newline) throws IOException {
            String line = buffer.substring(0, buffer.length() - newline.length());
            if (filter.accept(line)) {
                out.append(line);
                out.append(newline);
            }
            // The buffer is reset whether or not the line was accepted, so a rejected line is
            // simply dropped.
            buffer = new StringBuilder();
        }

        @Override
        public void flush() throws IOException {
            if (out instanceof Flushable) {
                ((Flushable) out).flush();
            }
        }

        /**
         * Closing also closes the target when it is Closeable, for example the session's
         * PrintWriter it wraps.
         */
        @Override
        public void close() throws IOException {
            flush();
            if (out instanceof Closeable) {
                ((Closeable) out).close();
            }
        }
    }
}
