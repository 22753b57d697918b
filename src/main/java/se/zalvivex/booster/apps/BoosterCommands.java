/*
 * Builds the interactive command-line shell for a booster node and keeps it in step with
 * configuration changes. The constructor creates a command context that sends configuration reads
 * to the core and reconfiguration previews and requests to the list controller. start() creates
 * the ShellServer and hangs a command tree off its root node, and reconfigure() passes the "cli"
 * part of new settings on to it. Commands are anonymous Command subclasses or inner classes that
 * read arguments with inherited helpers such as stringArg and intArg, print to the session writer,
 * and call into the core, its keystore or the list controller. Global and child booster lists are
 * edited as Typesafe Config trees and saved, and take effect only after a reload.
 */
package se.zalvivex.booster.apps;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.security.auth.x500.X500Principal;

import se.zalvivex.booster.ImmutableBoosterStatus;
import se.zalvivex.booster.PeerBooster;
import se.zalvivex.booster.PeerTrafficReport;
import se.zalvivex.booster.config.BoosterConfig;
import se.zalvivex.booster.config.SecurityLevel;
import se.zalvivex.booster.exceptions.BoosterConfigurationException;
import se.zalvivex.booster.exceptions.BoosterConfigurationRequiresRestartException;
import se.zalvivex.booster.exceptions.BoosterSecurityException;
import com.google.common.collect.ImmutableMap;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import se.zalvivex.booster.options.BoosterKeyStore;
import se.zalvivex.booster.options.CertOps;
import se.zalvivex.booster.options.CertRequest;
import se.zalvivex.booster.options.CertificateTools;
import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.booster.util.AddressFilter;
import se.zalvivex.booster.util.ConfigProperties;
import se.zalvivex.booster.util.LicenseManager;
import se.zalvivex.booster.util.RollingMax;
import se.zalvivex.booster.util.StdoutMirror;
import se.zalvivex.booster.util.net.BoosterAddress;
import se.zalvivex.booster.util.net.NetworkAdapter;
import se.zalvivex.cli.BaseCommandContext;
import se.zalvivex.cli.Command;
import se.zalvivex.cli.CommandCancelledException;
import se.zalvivex.cli.CommandContext2;
import se.zalvivex.cli.ConfigFileWriter;
import se.zalvivex.cli.ConsoleHelper;
import se.zalvivex.cli.IntegerSetting;
import se.zalvivex.cli.ParseNode;
import se.zalvivex.cli.ReconfAction;
import se.zalvivex.cli.ShellServer;
import se.zalvivex.cli.StringSetting;
import se.zalvivex.cli.UserSession;
import se.zalvivex.cli.commands.SettingCommand;
import se.zalvivex.cli.table.ColumnComparator;
import se.zalvivex.cli.table.TextTable;
import se.zalvivex.cli.userdb.UserAccount;
import se.zalvivex.cli.userdb.UserDatabase;

import sun.security.x509.X509CertImpl;

/**
 * One instance serves the whole shell and becomes usable only after start(). Until then shell is
 * null, so previewReconfiguration and reconfigure expect start() to have run, while stop() checks
 * for null first.
 */
public class BoosterCommands {
    private final BoosterCore core;
    /**
     * The only configuration reference that changes; reconfigure replaces it. Security info, log
     * info and the bootstrap and request defaults read it when they execute. The command context's
     * getConfig reads core.getConfig() instead, so the two can differ between a core change and
     * the matching reconfigure call.
     */
    private Config config;
    private final EventSink logSource;
    private final UserDatabase accountDb;
    private final BoosterController listManager;
    private final CommandContext2 cliContext;
    /**
     * Maps full configuration paths to display labels. A key's presence in this map is what makes
     * it a basic setting in the command context, and that keeps it out of the advanced 'set' menu.
     * Keys with no entry are shown under their raw path by getLabel.
     */
    private final ImmutableMap<String,String> settingLabels = new ImmutableMap.Builder<String, String>()
        .put("booster.Name", "Booster name")
        .put("booster.Booster.Id", "Booster id")
        .put("booster.isChild", "Child mode")
        .put("booster.Ext.IP.addr", "External adapter")
        .put("booster.Ext.IP.port", "External port")
        .put("booster.Int.IP.addr", "Internal adapter")
        .put("booster.Int.IP.port", "Internal port")
        .put("booster.Advertised.address", "Advertised address")
        .put("booster.LeafIP.allow", "Allowed IP range")
        .put("booster.LeafIP.deny", "Denied IP range")
        .put("booster.Admin.name", "Admin name")
        .put("booster.Admin.email", "Admin email")
        .put("booster.Admin.phone", "Admin phone")
        .put("booster.Security.level", "Security level")
        .put("booster.cli.ssh.host", "Ssh adapter")
        .put("booster.cli.ssh.port", "Ssh port")
        .put("booster.cli.ssh.idle-timeout", "Ssh idle timeout")
        .put("booster.cli.ssh.enable", "Ssh enable")
        .build();
    /**
     * Each mode node's command makes that node the session's active command set and sets a prompt
     * built from modeName. The node field is read inside execute, which only runs after
     * construction has assigned it. modeName is also read at run time, so a renamed application
     * shows up in every prompt entered afterwards.
     */
    private final ParseNode boosterNode = ShellServer.modeNode("booster", "Set booster basic data", new Command() {
        @Override
        public void execute() throws IOException {
            session.setMode(boosterNode);
            session.setPrompt(modeName + "(config-booster)");
        }
    });
    /**
     * Same pattern as the booster mode: entering 'external' makes its adapter, port and exit
     * children the active commands and shows the config-external prompt.
     */
    private final ParseNode externalNode = ShellServer.modeNode("external", "Set external side data", new Command() {
        @Override
        public void execute() throws IOException {
            session.setMode(externalNode);
            session.setPrompt(modeName + "(config-external)");
        }
    });
    /**
     * Entering 'internal' exposes adapter, port, the advanced bridge and advertised settings, and
     * exit, under the config-internal prompt.
     */
    private final ParseNode internalNode = ShellServer.modeNode("internal", "Set internal side data", new Command() {
        @Override
        public void execute() throws IOException {
            session.setMode(internalNode);
            session.setPrompt(modeName + "(config-internal)");
        }
    });
    /**
     * The restrictions mode holds the leaf-node allow and deny range settings that
     * buildCommandTree attaches to it.
     */
    private final ParseNode restrictionsNode = ShellServer.modeNode("restrictions", "Set restrictions for leaf node", new Command() {
        @Override
        public void execute() throws IOException {
            session.setMode(restrictionsNode);
            session.setPrompt(modeName + "(config-restrictions)");
        }
    });
    /**
     * The admin mode groups the admin name, email and phone settings, which are all plain string
     * settings.
     */
    private final ParseNode adminNode = ShellServer.modeNode("admin", "Set admin data", new Command() {
        @Override
        public void execute() throws IOException {
            session.setMode(adminNode);
            session.setPrompt(modeName + "(config-admin)");
        }
    });
    /**
     * The security mode holds the privileged security-level choice; the separate top-level
     * 'security' command tree handles keys and certificates.
     */
    private final ParseNode securityNode = ShellServer.modeNode("security", "Configure security", new Command() {
        @Override
        public void execute() throws IOException {
            session.setMode(securityNode);
            session.setPrompt(modeName + "(config-security)");
        }
    });

    /**
     * Prompt prefix used until start() replaces it with cli.application.name. It is declared after
     * several nodes that use it, which is allowed because it is read only when a command executes.
     */
    private String modeName = "Booster";
    /**
     * The ssh mode groups the ssh adapter, port, idle timeout and enable/disable settings under
     * the config-ssh prompt.
     */
    private final ParseNode sshNode = ShellServer.modeNode("ssh", "Configure ssh", new Command() {
        @Override
        public void execute() throws IOException {
            session.setMode(sshNode);
            session.setPrompt(modeName + "(config-ssh)");
        }
    });
    /**
     * Created by start(); stays null if start() is never called.
     */
    private ShellServer shell;


    /**
     * Only stores references and builds the command context. No shell exists and no commands are
     * registered until start() is called.
     */
    public BoosterCommands(BoosterCore core, Config config, EventSink logSource, UserDatabase accountDb,
                           BoosterController listManager) {
        this.core = core;
        this.config = config;
        this.logSource = logSource;
        this.accountDb = accountDb;
        this.listManager = listManager;

        // The adapter the ShellServer uses to read and change settings. Reads go to the core's
        // current configuration and previews and reconfiguration go to the list controller. The
        // key tests decide which paths the shell manages and which of them count as basic.
        cliContext = new BaseCommandContext() {
            @Override
            public Config getConfig() {
                // Returns core.getConfig() rather than the config field, so the shell always sees
                // the configuration the core currently holds.
                return core.getConfig();
            }

            @Override
            public List<ReconfAction> getReconfActions(Config config) {
                // The list controller produces the reconfiguration preview actions for the
                // proposed configuration.
                return listManager.previewReconfiguration(config);
            }

            @Override
            public void reconfigure(Config pending, Config changes) throws IOException {
                // Applying settings is handed to the list controller along with both the full
                // pending configuration and the set of changes.
                listManager.reconfigure(pending, changes);
            }

            @Override
            public boolean isManagedKey(String key) {
                // Any path under "booster." is managed. For example "booster.Ext.IP.port" is
                // managed, while a path starting with "cli." is not.
                return key.startsWith("booster.");
            }

            @Override
            public boolean isBasicSetting(String key) {
                // Basic means labelled: only the keys in settingLabels count, so every other
                // managed key is treated as advanced.
                return settingLabels.containsKey(key);
            }

            @Override
            public List<String> getSummaryKeys() {
                // Fixed order of keys shown in the settings summary. All of them are also in
                // settingLabels, so each one is shown with a readable label.
                return Arrays.asList(
                        "booster.Name",
                        "booster.Booster.Id",
                        "booster.isChild",
                        "booster.Admin.name",
                        "booster.Admin.phone",
                        "booster.Admin.email",
                        "booster.Ext.IP.addr",
                        "booster.Ext.IP.port",
                        "booster.Int.IP.addr",
                        "booster.Int.IP.port",
                        "booster.Security.level");
            }

            @Override
            public String getLabel(String key) {
                // Falls back to the key itself, so an unlabelled advanced key such as
                // "booster.Int.bridgedMode" is displayed as its path.
                return settingLabels.getOrDefault(key, key);
            }

            @Override
            public void printWelcome(PrintWriter out) {
                out.println("******* Welcome to " + BoosterConfig.VERSION + " ********");
                out.println("Type 'help' for help");
            }

            @Override
            public void onExit() {
                // Leaving the shell shuts down the list controller, not just the session.
                listManager.shutdown();
            }

            @Override
            public void onLogin(String username) {
                // Each successful login is reported to the list controller by user name.
                listManager.userLoggedIn(username);
            }
        };

    }

    /**
     * Order matters. modeName is taken from the cli subtree before the shell exists, the shell is
     * built from that subtree, and the command tree is then built on the shell's own root node and
     * installed. The event sink is passed as a method reference, so shell messages land in the
     * same log that 'show log' reads.
     */
    public void start() {
        Config cliConfig = extractCliConfig(config);
        // Typesafe getString throws a ConfigException when the path is missing, so start() needs
        // booster.cli.application.name in the configuration.
        modeName = cliConfig.getString("cli.application.name");
        shell = new ShellServer(cliConfig, accountDb, cliContext, logSource::log);
        ParseNode commandRoot = buildCommandTree(shell);
        shell.setRootNode(commandRoot);
    }

    /**
     * Does nothing when start() has not run.
     */
    public void stop(){
        if (shell != null) {
            shell.stop();
        }
    }

    /**
     * Requires start() to have run, because shell is used without a null check. Only the cli
     * subtree of the proposed configuration is passed on.
     */
    public List<ReconfAction> previewReconfiguration(Config config) {
        Config cliConfig = extractCliConfig(config);
        return shell.getReconfActions(cliConfig);
    }

    /**
     * Keeps the "booster.cli" subtree but with the "cli" prefix instead, so "booster.cli.ssh.port"
     * becomes "cli.ssh.port". A configuration without a "booster" path gives an empty Config. This
     * lets change sets that touch nothing under booster pass through without failing.
     */
    private Config extractCliConfig(Config config) {
        Config cliConfig;
        if (config.hasPath("booster")) {
            cliConfig = config.getConfig("booster").withOnlyPath("cli");
        } else {
            cliConfig = ConfigFactory.empty();
        }
        return cliConfig;
    }

    /**
     * Reconfigures the shell in response to configuration changes.
     * @param newConfig new configuration
     * @param changes the settings that differ from the current configuration
     */
    public void reconfigure(Config newConfig, Config changes) {
        // Stored first, so commands that execute after this call read the new values.
        config = newConfig;
        Config newCliConfig = extractCliConfig(newConfig);
        // Taken from the full new configuration rather than from the changes, so an unchanged name
        // is kept. It throws if the new configuration lacks the key.
        this.modeName = newCliConfig.getString("cli.application.name");
        // The change set is reduced the same way, so it may come out empty when nothing under
        // booster.cli changed.
        Config cliChanges = extractCliConfig(changes);
        // The shell takes the new configuration first, the same order as this method's parameters.
        shell.reconfigure(newCliConfig, cliChanges);
    }

    /**
     * Extends the shell's root node in place and returns it. 'show' and 'configure' are looked up
     * as existing children, so the ShellServer must already provide them. Other groups are added
     * under those two or inserted at top level. Each inserted group is placed by looking up the
     * one before it with getChild, so the groups must be inserted in this order.
     */
    private ParseNode buildCommandTree(ShellServer server) {
        ParseNode commands = server.getRootNode();

        final ParseNode configureNode = commands.getChild("configure");
        // Shared by every configuration submode as its 'exit'. It returns the session to the
        // configure node and its config prompt instead of leaving configuration mode.
        final Command exitCommand = new Command() {
            @Override
            public void execute() throws IOException {
                session.setMode(configureNode);
                session.setPrompt(modeName + "(config)");
            }
        };

        // ---- show ----
        ParseNode showNode = commands.getChild("show");
        // add returns the node it is called on, which is what lets these registrations and the
        // nested mode trees below be written as one chained expression.
        showNode
                .add(ShellServer.commandWithArgs("peers", "List peers", new ShowPeersCommand(core)))
                .add(ShellServer.command("topology", "Show topology", new ShowTopologyCommand(core)))
                .add(ShellServer.commandWithArgs("log", "Show log", new Command() {
                    @Override
                    public void execute() throws IOException {
                        // Optional count from 1 to 1000, default 50. For example 'show log 200'
                        // asks the event sink for 200 recent entries and prints each one indented.
                        int maxLines = optionalIntArg(1, 1000, 50, "<count>", "number of log lines to show");
                        checkNoMoreArgs();
                        out.println("Event log:");
                        List<LogEntry> entries = logSource.recentEvents(maxLines);
                        for (LogEntry entry : entries) {
                            out.println("   " + entry.format());
                        }
                    }
                }))
                .add(connectionsCommand())
                .add(endpointsCommand())
                .add(adaptersCommand())
                .add(statusCommand())
                .add(queuesCommand())
                .add(usersCommand())
                .add(licenseCommand())
                .add(threadsCommand())
                .add(versionCommand());

        // ---- configure ----
        AddressOption allowNode = new AddressOption(cliContext, "<range>", "allowed range", "booster.LeafIP.allow");
        AddressOption denyNode = new AddressOption(cliContext, "<range>", "denied range", "booster.LeafIP.deny");

        configureNode
            .add(boosterNode
                    .add(ShellServer.commandWithArgs("name", "Set booster name", new BoosterNameOption(cliContext)))
                    .add(ShellServer.commandWithArgs("id", "Set booster id", new IntegerSetting(cliContext, "<id>", "booster id", "booster.Booster.Id", 0, BoosterConfig.MAX_BOOSTER_ID)))
                    .add(ShellServer.command("child", "Set booster child mode")
                            .add(ShellServer.command("enable", "Enable child mode", new Command() {
                                @Override
                                public void execute() {
                                    // Child mode is stored as the literal string "true" or "false"
                                    // through the session, like the other settings written here.
                                    session.setValue("booster.isChild", "true");
                                }
                            }))
                            .add(ShellServer.command("disable", "Disable child mode", new Command() {
                                @Override
                                public void execute() {
                                    session.setValue("booster.isChild", "false");
                                }
                            })))
                    .add(ShellServer.command("exit", "Exit from current configuration mode", exitCommand)))
            .add(externalNode
                    .add(ShellServer.commandWithArgs("adapter", "Set external adapter", new StringSetting(cliContext, "<adapter>", "external adapter", "booster.Ext.IP.addr")))
                    .add(ShellServer.commandWithArgs("port", "Set external port", new IntegerSetting(cliContext, "<port>", "external port", "booster.Ext.IP.port", 0, 65535)))
                    .add(ShellServer.command("exit", "Exit from current configuration mode", exitCommand)))
            .add(internalNode
                    .add(ShellServer.commandWithArgs("adapter", "Set internal adapter", new StringSetting(cliContext, "<adapter>", "internal adapter", "booster.Int.IP.addr")))
                    .add(ShellServer.commandWithArgs("port", "Set internal port", new IntegerSetting(cliContext, "<port>", "internal port", "booster.Int.IP.port", 0, 65535)))
                    .add(ShellServer.command("bridge", "Set internal side to bridged mode (leaf nodes in separate LANs)", ParseNode.SettingsLevel.Advanced)
                            .add(ShellServer.command("enable", "Enable bridged mode", new Command() {
                                @Override
                                public void execute() {
                                    session.setValue("booster.Int.bridgedMode", "true");
                                }
                            }))
                            .add(ShellServer.command("disable", "Disable bridged mode", new Command() {
                                @Override
                                public void execute() {
                                    session.setValue("booster.Int.bridgedMode", "false");
                                }
                            })))
                    .add(ShellServer.command("advertised", "Set advertised address for internal side", ParseNode.SettingsLevel.Advanced, new StringSetting(cliContext, "<address>", "advertised address (host:port)", "booster.Advertised.address")))
                    .add(ShellServer.command("exit", "Exit from current configuration mode", exitCommand)))
            .add(securityNode
                    .add(ShellServer.command("level", "Set security level", ParseNode.Mode.Privileged)
                            .add(ShellServer.command("open", "Set security level open", new Command() {
                                @Override
                                public void execute() {
                                    session.setValue("booster.Security.level", "open");
                                }
                            }))
                            .add(ShellServer.command("encrypted", "Set security level encrypted", new Command() {
                                @Override
                                public void execute() {
                                    session.setValue("booster.Security.level", "encrypted");
                                }
                            }))
                            .add(ShellServer.command("authenticated", "Set security level authenticated", new Command() {
                                @Override
                                public void execute() {
                                    session.setValue("booster.Security.level", "authenticated");
                                }
                            })))
                    .add(ShellServer.command("exit", "Exit from current configuration mode", exitCommand)))
            .add(restrictionsNode
                    .add(ShellServer.commandWithArgs("allow", "Set allowed IP range for leaf nodes", allowNode))
                    .add(ShellServer.commandWithArgs("deny", "Set denied IP range for leaf nodes", denyNode))
                    .add(ShellServer.command("exit", "Exit from current configuration mode", exitCommand)))
            .add(ShellServer.commandWithArgs("advertised", "Set advertised address", new StringSetting(cliContext, "<address>", "advertised address (host:port)", "booster.Advertised.address")))
            .add(adminNode
                    .add(ShellServer.commandWithArgs("name", "Set admin name", new StringSetting(cliContext, "<name>", "admin name", "booster.Admin.name")))
                    .add(ShellServer.commandWithArgs("email", "Set admin email", new StringSetting(cliContext, "<email>", "admin email", "booster.Admin.email")))
                    .add(ShellServer.commandWithArgs("phone", "Set admin phone", new StringSetting(cliContext, "<phone>", "admin phone", "booster.Admin.phone")))
                    .add(ShellServer.command("exit", "Exit from current configuration mode", exitCommand)))
            .add(sshNode
                    .add(ShellServer.commandWithArgs("adapter", "Set ssh adapter (comma-separated list, empty value means all adapters)", new StringSetting(cliContext, "<adapter>", "adapter for ssh", "booster.cli.ssh.host")))
                    .add(ShellServer.commandWithArgs("port", "Set ssh port", new IntegerSetting(cliContext, "<port>", "port for ssh", "booster.cli.ssh.port", 0, 65535)))
                    .add(ShellServer.commandWithArgs("timeout", "Set ssh idle timeout (seconds)", new IdleTimeoutOption()))
                    .add(ShellServer.command("enable", "Enable ssh", new Command() {
                        @Override
                        public void execute() {
                            session.setValue("booster.cli.ssh.enable", "true");
                        }
                    }))
                    .add(ShellServer.command("disable", "Disable ssh", new Command() {
                        @Override
                        public void execute() {
                            session.setValue("booster.cli.ssh.enable", "false");
                        }
                    }))
                    .add(ShellServer.command("exit", "Exit from current configuration mode", exitCommand)));

        // advanced set node
        ParseNode setNode = ShellServer.command("set", "Set advanced setting", ParseNode.SettingsLevel.Advanced);
        configureNode.add(setNode);
        // A Typesafe Config entrySet lists every leaf value under its full dotted path, so nested
        // objects never appear as keys of their own.
        Set<Map.Entry<String, ConfigValue>> entries = config.entrySet();
        // The TreeSet puts the keys in sorted order before the subcommands are added.
        SortedSet<String> keys = new TreeSet<>();
        for (Map.Entry<String, ConfigValue> entry : entries) {
            keys.add(entry.getKey());
        }
        for (String key : keys) {
            // Only managed keys that are not basic get a set command; for example
            // "booster.Int.bridgedMode" qualifies and "booster.Name" does not. The keys come from
            // the config field as it was when start() built the tree, so paths that appear only
            // after a later reconfigure are not listed here.
            if (cliContext.isManagedKey(key) && !cliContext.isBasicSetting(key)) {
                // The key is used as pattern, description and configuration path, so each set
                // command writes exactly the path it is named after.
                final StringSetting option = new StringSetting(cliContext, '<' + key + '>', key, key);
                setNode.add(ShellServer.commandWithOptions(key, "Set " + key, option));
            }
        }

        // The setup wizard needs Privileged mode and gets the list controller and command context
        // it uses to apply settings.
        commands.insertAfter(configureNode, ShellServer.command("setup", "Wizard to setup booster", ParseNode.Mode.Privileged, new SetupCommand(listManager, cliContext)));

        // ---- global boosters ----
        commands.insertAfter(configureNode, ShellServer.command("gbl", "Manage global booster list")
                .add(ShellServer.command("list", "List boosters", new ShowGlobalBoosterList()))
                .add(ShellServer.commandWithArgs("name", "Specify list name", ParseNode.Mode.Privileged, new Command() {
                    @Override
                    public void execute() throws IOException {
                        // Replaces only the top-level Name. withValue returns a new Config, so the
                        // stored list changes only when saveBoosterList receives it.
                        String listName = stringArg("<name>", "list name");
                        checkNoMoreArgs();
                        Config globalList = listManager.getBoosterList();
                        Config newList = globalList.withValue("Name", ConfigValueFactory.fromAnyRef(listName));
                        listManager.saveBoosterList(newList);
                    }
                }))
                .add(ShellServer.commandWithArgs("add", "Add booster", ParseNode.Mode.Privileged, new Command() {
                    @Override
                    public void execute() throws IOException {
                        // Both lists are read first, so the id suggestion and the duplicate-name
                        // checks cover global and child entries alike.
                        Config globalList = listManager.getBoosterList();
                        Config boosterListGlobal = globalList.getConfig("Boosters");
                        Config boosterListChild = listManager.getChildBoosterList().getConfig("Boosters");
                        // generate a suggestion for a free booster id
                        int suggest = findFreeBoosterId(boosterListGlobal, boosterListChild);
                        // -1 means every id from 1 to MAX_BOOSTER_ID is taken; the command stops
                        // before asking for any argument.
                        if (suggest == -1) {
                            out.println("No available ids");
                            return;
                        }
                        // collect parameters
                        int boosterId = intArg(1, BoosterConfig.MAX_BOOSTER_ID, suggest, "<id>", "Booster id");
                        String boosterName = stringArg("<name>", "Booster name");
                        String addressStr = stringArg("<address>", "Booster external/advertised address");
                        // Port defaults to 8686; host and port are combined into one
                        // BoosterAddress and stored as its string form.
                        int port = intArg(0, 65535, 8686, "<port>", "Booster external/advertised port");
                        checkNoMoreArgs();
                        BoosterAddress address = BoosterAddress.of(addressStr, port);
                        // A name may exist in only one of the two lists, so both are checked. The
                        // name goes through ConfigProperties.quote before each hasPath lookup, the
                        // same as in remove and edit.
                        if (boosterListGlobal.hasPath(ConfigProperties.quote(boosterName))) {
                            out.println("Booster '" + boosterName + "' already exists");
                            return;
                        }
                        if (boosterListChild.hasPath(ConfigProperties.quote(boosterName))) {
                            out.println("Child Booster '" + boosterName + "' already exists");
                            return;
                        }
                        // An id clash in the global list only prints a warning; the entry is still
                        // added.
                        String previousUserByBoosterId = findBoosterNameById(boosterListGlobal, boosterId);
                        if (previousUserByBoosterId != null) {
                            out.println("Warning: List already contains booster '" + previousUserByBoosterId + "' with id " + boosterId);
                        }
                        // create new entry and add to global list
                        Config config = ConfigFactory.empty().withValue("id", ConfigValueFactory.fromAnyRef(boosterId))
                                .withValue("address", ConfigValueFactory.fromAnyRef(address.toString()));
                        // The entry is nested as Boosters.<name> and attached as a fallback.
                        // Because the name was just shown to be absent, the fallback adds it
                        // without overriding anything already in the list. For example, adding
                        // "north" with id 3 gives a Boosters entry "north" holding id 3 and the
                        // address string.
                        Config newList = globalList.withFallback(config.atKey(boosterName).atKey("Boosters").root());
                        listManager.saveBoosterList(newList);
                        // Saving does not put the list into effect; 'gbl reload' does that.
                        out.println("Global booster list has been modified. Run 'gbl reload' to put changes into effect.");
                    }
                }))
                .add(ShellServer.commandWithArgs("edit", "Edit booster", ParseNode.Mode.Privileged, new EditBoosterCommand(true)))
                .add(ShellServer.commandWithArgs("remove", "Remove booster", ParseNode.Mode.Privileged, new Command() {
                    @Override
                    public void execute() throws IOException {
                        String boosterName = stringArg("<name>", "booster name");
                        checkNoMoreArgs();
                        Config globalList = listManager.getBoosterList();
                        // The Boosters object is rebuilt: the list without Boosters, plus the
                        // remaining entries attached again under Boosters. When the last entry is
                        // removed, Boosters remains as an empty object, so later
                        // getConfig("Boosters") calls and the empty-list message still work.
                        if (globalList.getConfig("Boosters").hasPath(ConfigProperties.quote(boosterName))) {
                            Config remainingBoosters = globalList.getConfig("Boosters").withoutPath(ConfigProperties.quote(boosterName));
                            Config newList = globalList.withoutPath("Boosters").withFallback(remainingBoosters.atKey("Boosters"));
                            listManager.saveBoosterList(newList);
                            out.println("Global booster list has been modified. Run 'gbl reload' to put changes into effect.");
                        } else {
                            out.println("Cannot remove unknown booster '" + boosterName + "'");
                        }
                    }
                }))
                .add(ShellServer.command("reload", "Reload booster list", ParseNode.Mode.Privileged, new Command() {
                    @Override
                    public void execute() throws IOException {
                        checkNoMoreArgs();
                        try {
                            // A reload that needs a restart is handled first. The user may then
                            // stop the list controller, reload and start it again, in that order.
                            // Declining returns without that restart sequence.
                            listManager.reloadConfig();
                            out.println("Global booster list has been reloaded");
                        } catch (BoosterConfigurationRequiresRestartException e) {
                            out.println(e.getMessage());
                            if (console.confirm("Do you want to update the Booster list to apply the new value? \n" +
                                    "(This will restart Booster Core) [yes/no]: ")) {
                                listManager.stop();
                                listManager.reloadConfig();
                                listManager.start();
                            }
                        } catch (BoosterConfigurationException e) {
                            out.println("Error reloading global booster list:");
                            out.println(e.getMessage());
                        }
                    }
                }))
                .add(ShellServer.commandWithArgs("export", "Export booster list", ParseNode.Mode.Privileged, new Command() {
                    @Override
                    public void execute() throws IOException {
                        // Export asks before overwriting an existing file. A write failure is
                        // printed with the filename as typed instead of being thrown to the shell.
                        String filename = stringArg("< file>", "file to export booster list to");
                        checkNoMoreArgs();
                        File file = new File(filename);
                        if (file.exists() && !console.confirm(
                                "File '" + file.getAbsolutePath() + "' exists. Overwrite? [yes/no]: ")) {
                            return;
                        }
                        try {
                            ConfigFileWriter.write(file, listManager.getBoosterList());
                            out.println("Exported booster list to '" + file.getAbsolutePath() + "'");
                        } catch (IOException e) {
                            out.println("Failed to create file '" + filename + "' - " + e.toString());
                        }
                    }
                }))
                .add(ShellServer.commandWithArgs("import", "Import booster list", ParseNode.Mode.Privileged, new Command() {
                    @Override
                    public void execute() throws IOException {
                        String filename = stringArg("< file>", "file to import booster list from");
                        checkNoMoreArgs();
                        File file = new File(filename);
                        // Missing paths and directories are rejected before parsing.
                        if (!file.exists()) {
                            out.println("File '" + file.getAbsolutePath() + "' does not exist.");
                            return;
                        } else if (file.isDirectory()) {
                            out.println("'" + file.getAbsolutePath() + "' is a directory.");
                            return;
                        }
                        // The template supplies Name "Untitled" and an empty Boosters object as
                        // fallbacks. A file holding only Boosters therefore imports with "List
                        // name: Untitled", and the getString and getConfig calls below do not fail
                        // on a file without them. The saved list includes these defaults.
                        Config template = ConfigFactory.empty().withValue("Name", ConfigValueFactory.fromAnyRef("Untitled"))
                                .withValue("Boosters", ConfigFactory.empty().root());
                        Config boosterList = ConfigFactory.parseFile(file).withFallback(template);
                        // The node's own id is passed so printBoosterList can mark it with a star.
                        int boosterId = core.getConfig().getInt("booster.Booster.Id");
                        // show the list to be imported
                        out.println("File: " + file.getAbsolutePath());
                        out.println("List name: " + boosterList.getString("Name"));
                        printBoosterList(boosterId, boosterList, out);
                        // confirm that we want to import the file
                        if (!console.confirm("Import this booster list? [yes/no]: ")) {
                            return;
                        }
                        // update global booster list
                        listManager.saveBoosterList(boosterList);
                        out.println("File '" + file.getAbsolutePath() + "' has been imported.");
                        out.println("Global booster list has been modified. Run 'gbl reload' to put changes into effect.");
                    }
                })));

        // ---- child list ----
        commands.insertAfter(commands.getChild("gbl"), ShellServer.command("cbl", "Manage child booster list")
                .add(ShellServer.command("list", "List child boosters", new ShowChildBoosterList()))
                .add(ShellServer.commandWithArgs("name", "Specify list name", ParseNode.Mode.Privileged, new Command() {
                    @Override
                    public void execute() throws IOException {
                        // Same as 'gbl name', applied to the child list.
                        String listName = stringArg("<name>", "list name");
                        checkNoMoreArgs();
                        Config childList = listManager.getChildBoosterList();
                        Config newList = childList.withValue("Name", ConfigValueFactory.fromAnyRef(listName));
                        listManager.saveChildBoosterList(newList);
                    }
                }))
                .add(ShellServer.commandWithArgs("add", "Add child booster", ParseNode.Mode.Privileged, new Command() {
                    @Override
                    public void execute() throws IOException {
                        // Child entries hold only an id, no address. The free-id search still
                        // covers both lists and the online peers.
                        Config boosterListGlobal = listManager.getBoosterList().getConfig("Boosters");
                        Config childList = listManager.getChildBoosterList();
                        Config boosterListChild = childList.getConfig("Boosters");
                        // generate a suggestion for a free booster id
                        int suggest = findFreeBoosterId(boosterListGlobal, boosterListChild);
                        if (suggest == -1) {
                            out.println("No available ids");
                            return;
                        }
                        // collect parameters
                        int boosterId = intArg(1, BoosterConfig.MAX_BOOSTER_ID, suggest, "<id>", "child booster id");
                        String boosterName = stringArg("<name>", "child booster name");
                        checkNoMoreArgs();
                        // The name must be new in both lists. The child list is checked first
                        // here, the reverse of the order in 'gbl add'.
                        if (boosterListChild.hasPath(ConfigProperties.quote(boosterName))) {
                            out.println("Child Booster '" + boosterName + "' already exists");
                            return;
                        }
                        if (boosterListGlobal.hasPath(ConfigProperties.quote(boosterName))) {
                            out.println("Booster '" + boosterName + "' already exists");
                            return;
                        }
                        // The id clash warning looks only at the child list; a matching id in the
                        // global list passes without a warning.
                        String previousUserByBoosterId = findBoosterNameById(boosterListChild, boosterId);
                        if (previousUserByBoosterId != null) {
                            out.println("Warning: List already contains booster '" + previousUserByBoosterId + "' with id " + boosterId);
                        }
                        // Adds Boosters.<name> holding just the id as a fallback, in the same way
                        // as 'gbl add'.
                        Config newList = childList.withFallback(ConfigFactory.empty().withValue("id", ConfigValueFactory.fromAnyRef(boosterId))
                                .atKey(boosterName).atKey("Boosters").root());
                        listManager.saveChildBoosterList(newList);
                        out.println("Child booster list has been modified. Run 'cbl reload' to put changes into effect.");
                    }
                }))
                .add(ShellServer.commandWithArgs("edit", "Edit child booster", ParseNode.Mode.Privileged, new EditBoosterCommand(false)))
                .add(ShellServer.commandWithArgs("remove", "Remove child booster", ParseNode.Mode.Privileged, new Command() {
                    @Override
                    public void execute() throws IOException {
                        String boosterName = stringArg("<name>", "child booster name");
                        checkNoMoreArgs();
                        Config childList = listManager.getChildBoosterList();
                        // Removing a child entry rebuilds the Boosters object as in 'gbl remove',
                        // keeping an empty Boosters when nothing is left.
                        if (childList.getConfig("Boosters").hasPath(ConfigProperties.quote(boosterName))) {
                            Config remainingBoosters = childList.getConfig("Boosters").withoutPath(ConfigProperties.quote(boosterName));
                            Config newList = childList.withoutPath("Boosters").withFallback(remainingBoosters.atKey("Boosters"));
                            listManager.saveChildBoosterList(newList);
                            out.println("Child booster list has been modified. Run 'cbl reload' to put changes into effect.");
                        } else {
                            out.println("Cannot remove unknown child booster '" + boosterName + "'");
                        }
                    }
                }))
                .add(ShellServer.command("reload", "Reload child booster list", ParseNode.Mode.Privileged, new Command() {
                    @Override
                    public void execute() throws IOException {
                        checkNoMoreArgs();
                        // Unlike 'gbl reload' there is no restart branch here; the reload is
                        // requested and the success line is printed.
                        listManager.reloadChildBoosterList();
                        out.println("Child booster list has been reloaded");
                    }
                }))
                .add(ShellServer.commandWithArgs("export", "Export child booster list", ParseNode.Mode.Privileged, new Command() {
                    @Override
                    public void execute() throws IOException {
                        // Exports the child list with the same overwrite prompt and error
                        // reporting as 'gbl export'.
                        String filename = stringArg("< file>", "file to export child booster list to");
                        checkNoMoreArgs();
                        File file = new File(filename);
                        if (file.exists() && !console.confirm(
                                "File '" + file.getAbsolutePath() + "' exists. Overwrite? [yes/no]: ")) {
                            return;
                        }
                        try {
                            ConfigFileWriter.write(file, listManager.getChildBoosterList());
                            out.println("Exported child booster list to '" + file.getAbsolutePath() + "'");
                        } catch (IOException e) {
                            out.println("Failed to create file '" + filename + "' - " + e.toString());
                        }
                    }
                }))
                .add(ShellServer.commandWithArgs("import", "Import child booster list", ParseNode.Mode.Privileged, new Command() {
                    @Override
                    public void execute() throws IOException {
                        String filename = stringArg("< file>", "file to import child booster list from");
                        checkNoMoreArgs();
                        File file = new File(filename);
                        if (!file.exists()) {
                            out.println("File '" + file.getAbsolutePath() + "' does not exist.");
                            return;
                        } else if (file.isDirectory()) {
                            out.println("'" + file.getAbsolutePath() + "' is a directory.");
                            return;
                        }
                        // Same template as the global import, so a file without Name or Boosters
                        // still parses into a list that can be printed.
                        Config template = ConfigFactory.empty().withValue("Name", ConfigValueFactory.fromAnyRef("Untitled"))
                                .withValue("Boosters", ConfigFactory.empty().root());
                        Config boosterList = ConfigFactory.parseFile(file).withFallback(template);
                        int boosterId = core.getConfig().getInt("booster.Booster.Id");
                        // show the list to be imported
                        out.println("File: " + file.getAbsolutePath());
                        out.println("List name: " + boosterList.getString("Name"));
                        // The child view shows only ids and names, because child entries carry no
                        // address.
                        printChildBoosterList(boosterId, boosterList, out);
                        // confirm that we want to import the file
                        if (!console.confirm("Import this child booster list? [yes/no]: ")) {
                            return;
                        }
                        // update child booster list
                        listManager.saveChildBoosterList(boosterList);
                        out.println("File '" + file.getAbsolutePath() + "' has been imported.");
                        out.println("Child booster list has been modified. Run 'cbl reload' to put changes into effect.");
                    }
                }))
        );

        // ---- security ----
        commands.insertAfter(commands.getChild("cbl"),
                ShellServer.command("security", "Manage security", ParseNode.Mode.User)
                .add(ShellServer.command("bootstrap", "Bootstrap security", ParseNode.Mode.Privileged, new Command() {
                    @Override
                    public void execute() throws IOException {
                        // false warns when a master key or certificate is already present, and
                        // stops here if the user declines.
                        if (!confirmCertificateAction(out, console, false)) {
                            return;
                        }
                        // collect parameters
                        String networkName = this.stringArg("<name>", "name of this Booster Network",
                                "Example Booster Network");
                        String networkAdmin = stringArg("<name>", "name of Booster Network Administrator",
                                config.getString("booster.Admin.name"));
                        String organization = stringArg("<organization>", "name of organization",
                                "N/A");
                        // The master validity ranges from 1 to 7300 days with a default of 3650;
                        // the same value is passed as both validity arguments to the bootstrap.
                        int validTime = intArg(1, 7300, 3650, "<days>",
                                "number of days before Master certificate expires");
                        int caValidTime = validTime;
                        // stop booster core if running
                        if (!shutdownCoreIfRunning(out, console)) {
                            return;
                        }
                        // perform bootstrap
                        out.println();
                        out.println("Generating keys...");
                        try {
                            // Keys are generated into the keystore obtained from
                            // core.getNodeFactory(); a BoosterSecurityException ends the command
                            // with the success lines unprinted.
                            CertificateTools.bootstrap(core.getNodeFactory(), networkName, networkAdmin, organization, validTime, caValidTime);
                        } catch (BoosterSecurityException e) {
                            out.println("Bootstrap failed: " + e.toString() + ".");
                            return;
                        }
                        out.println("Master private key and certificate generated.");
                        out.println("Booster private key and certificate generated.");
                        out.println("Booster operators may now submit Certificate Signing Requests ");
                        out.println("created with 'security cert request' command.");
                    }
                }))
                .add(ShellServer.command("cert", "Manage certificates", ParseNode.Mode.Privileged)
                    .add(ShellServer.command("request", "Create a Certificate Signing Request", ParseNode.Mode.Privileged, new Command() {
                        @Override
                        public void execute() throws IOException {
                            // true checks only for a pending "booster-csr" entry, which a new
                            // request would replace.
                            if (!confirmCertificateAction(out, console, true)) {
                                return;
                            }
                            String boosterOperator = stringArg("<name>", "name of Booster Operator",
                                    config.getString("booster.Admin.name"));
                            // perform booster request generation
                            try {
                                out.println();
                                out.println("Generating keys...");
                                // The returned request text is printed in full so it can be passed
                                // to the network administrator for 'security cert sign'.
                                String request = CertificateTools.createSigningRequest(core.getNodeFactory(), boosterOperator);
                                out.println("Certificate Signing Request generated. Text below contains the request.");
                                out.println("Provide this to Booster Network Administrator for signing with 'security cert sign' command:");
                                out.println(request);
                                // Clipboard copying is offered only when canCopyToClipboard allows
                                // it; the confirmation prompt is skipped otherwise.
                                if (canCopyToClipboard(session) && console.confirm("Copy Certificate Signing Request to clipboard [yes/no]? ")) {
                                    copyToClipboard(request);
                                }
                            } catch (BoosterSecurityException e) {
                                out.println("Error generating request:  " + e.toString() + ".");
                            }
                        }
                    }))
                    .add(ShellServer.command("sign", "Sign a Certificate Signing Request", ParseNode.Mode.Privileged, new Command() {
                        @Override
                        public void execute() throws IOException {
                            BoosterKeyStore ks = core.getNodeFactory();
                            // check whether we have a certificate key
                            if (!CertificateTools.canSignCertificates(ks)) {
                                out.println("This booster cannot sign certificates");
                                return;
                            }
                            // receive CSR from client
                            out.println("Enter Certificate Signing Request from Booster operator, end with empty line:");
                            // Reads lines until an empty one. Input that is blank after trimming
                            // counts as cancellation.
                            String certificateRequest = console.readLines();
                            if (certificateRequest.trim().isEmpty()) {
                                out.println("Cancelled.");
                                return;
                            }
                            // parse certificate request
                            CertRequest certRequest;
                            try {
                                // The request is parsed here only to show who submitted it. Parse
                                // errors other than the two caught types propagate to the shell.
                                certRequest = CertOps.parseRequest(new StringReader(certificateRequest));
                            } catch (NoSuchAlgorithmException | SignatureException e) {
                                out.println("Error parsing certificate. (" + e.toString() + ")");
                                return;
                            }
                            String boosterOperator = certRequest.getSubjectCommonName();
                            out.println("Request submitted by Booster operator '" + boosterOperator + "'.");
                            if (!console.confirm("Are you sure you want to sign this certificate? [yes/no]: "))
                                return;
                            // check if this certificate will have certificate authority
                            boolean isCA = false;
                            // Only a keystore that can transfer authority offers CA status. Cancel
                            // aborts, No signs a non-CA certificate, and any other keystore skips
                            // the question with isCA left false.
                            if (CertificateTools.canTransferAuthority(ks)) {
                                // we have a master certificate so we may sign intermediate certificates
                                ConsoleHelper.Response response =
                                        console.askYesNoCancel("Shall this operator be able to sign other certificates? [yes/no/cancel]: ");
                                if (response == ConsoleHelper.Response.Cancel) return;
                                isCA = response == ConsoleHelper.Response.Yes;
                            } else {
                                out.println("Only master certificate can transfer certificate authority");
                            }
                            // query how long certificate shall be valid
                            int validTime = intArg(1, 3650, 365, "<days>",
                                    "number of days before certificate expires");
                            // generate reply to certificate request
                            try {
                                // The raw request text is passed, not the parsed CertRequest. The
                                // reply contains the signed certificate and the chain the operator
                                // needs for 'security cert import'.
                                String reply = CertificateTools.signRequest(ks, certificateRequest, isCA, validTime);
                                // pass reply back to client
                                out.println("Booster signed certificate generated. Text below contains Booster");
                                out.println("certificate and other required certificates.");
                                out.println("Provide this to Booster operator for use with 'security cert import' command:");
                                out.println(reply);
                                if (canCopyToClipboard(session) && console.confirm("Copy reply to clipboard [yes/no]? ")) {
                                    copyToClipboard(reply);
                                }
                            } catch (BoosterSecurityException e) {
                                out.println("Error signing certificate. (" + e.toString() + ")");
                            }
                        }
                    }))
                    .add(ShellServer.command("import", "Import a Signed Certificate", ParseNode.Mode.Privileged, new Command() {
                        @Override
                        public void execute() throws IOException {
                            BoosterKeyStore ks = core.getNodeFactory();
                            // verify that we have a booster request
                            try {
                                // Import requires a pending request under the alias "booster-csr",
                                // checked before any confirmation is shown.
                                if (!ks.containsAlias("booster-csr")) {
                                    out.println("No pending certificate requests exist");
                                    return;
                                }
                            } catch (KeyStoreException e) {
                                out.println("Error accessing keystore (" + e.toString() + ").");
                                return;
                            }
                            // display confirmation screen
                            if (!confirmCertificateAction(out, console, false)) {
                                return;
                            }
                            // collect certificate chain
                            out.println("Enter certificates to import from Booster Network Administrator, end with empty line:");
                            String certificates = console.readLines();
                            if (certificates.trim().isEmpty()) {
                                out.println("Cancelled.");
                                return;
                            }
                            // verify chain of certificates
                            CertificateTools.ChainVerifier chainVerifier = new CertificateTools.ChainVerifier() {
                                @Override
                                public boolean verify(X509Certificate nodeCertificate, X509Certificate[] chain) {
                                    // check that booster is shut down
                                    try {
                                        // Declining the shutdown returns false. An IOException
                                        // from the prompt is ignored and the flow continues to the
                                        // import confirmation.
                                        if (!shutdownCoreIfRunning(out, console)) return false;
                                    } catch (IOException e) {
                                        // ignore
                                    }
                                    // collect some info for user
                                    Map<String, String> masterAttr = CertificateTools.getSubjectAttributes(nodeCertificate);
                                    // The master certificate is passed separately as
                                    // nodeCertificate, and chain[0] is read as the operator's
                                    // certificate.
                                    Map<String, String> operatorAttr = CertificateTools.getSubjectAttributes(chain[0]);
                                    // display confirmation screen with account owner
                                    out.println("Request submitted by operator '" + operatorAttr.get("CN") + "'.");
                                    String networkName = masterAttr.get("CN");
                                    String networkOwner = masterAttr.get("OWNER");
                                    String organization = masterAttr.get("O");
                                    out.println("This will import Master certificate for Booster Network '" + networkName + "'");
                                    out.println("that belongs to organization '" + organization + "'.");
                                    out.println("The administrator for the network is '" + networkOwner + "'.");
                                    // A second chain entry that differs from the master
                                    // certificate is reported as an intermediate, named by its own
                                    // subject CN.
                                    if (chain.length > 1 && !chain[1].equals(nodeCertificate)) {
                                        String operator = CertificateTools.getSubjectAttributes(chain[1]).get("CN");
                                        out.println("This will also import an Intermediate certificate that belongs");
                                        out.println("to operator '" + operator + "'.");
                                    }
                                    out.println("This means that this booster will accept connections from other ");
                                    out.println("boosters with a certificate signed by this Master certificate.");
                                    // Starts as false, so a failed confirmation prompt counts as a
                                    // refusal.
                                    boolean yes = false;
                                    try {
                                        yes = console.confirm("Are you sure you want to import these certificates? [yes/no]: ");
                                    } catch (IOException e) {
                                        // ignore
                                    }
                                    return yes;
                                }
                            };
                            try {
                                // The success line is printed only when the import reports true; a
                                // declined verification prints nothing further.
                                if (CertificateTools.importCertificates(ks, certificates, chainVerifier)) {
                                    out.println("Signed certificates installed.");
                                }
                            } catch (BoosterSecurityException e) {
                                out.println("Error installing signed certificates. (" + e.getMessage() + ")");
                            }
                        }
                    }))
                    .add(ShellServer.command("list", "List known certificates", ParseNode.Mode.Privileged, new Command() {
                        @Override
                        public void execute() throws IOException {
                            try {
                                BoosterKeyStore keyStore = core.getNodeFactory();
                                out.println("My certificates");
                                out.println("===============");
                                listOwnCertificates(keyStore);
                                out.println();
                                out.println("Trusted certificates");
                                out.println("====================");
                                listTrustedCertificates(keyStore);
                            } catch (KeyStoreException | UnrecoverableEntryException | NoSuchAlgorithmException e) {
                                out.println("Failed to list keystore (" + e.toString() + ").");
                                return;
                            }
                        }

                        // Lists private key entries with their certificate details. An empty map
                        // prints a placeholder, and the loop then has nothing to do.
                        private void listOwnCertificates(BoosterKeyStore ks) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
                            Map<String, KeyStore.PrivateKeyEntry> certs = ks.getPrivateKeyEntries();
                            if (certs.isEmpty()) {
                                out.println("(No certificates)");
                            }
                            for (Map.Entry<String, KeyStore.PrivateKeyEntry> entry : certs.entrySet()) {
                                String alias = entry.getKey();
                                out.println("Alias name: " + alias );
                                KeyStore.PrivateKeyEntry pke = entry.getValue();
                                PrivateKey pk = pke.getPrivateKey();
                                String keyAlgorithm = pk.getAlgorithm();
                                // Only DSA and RSA keys are inspected, compared without regard to
                                // case; a key of any other algorithm, for example "EC", prints
                                // just the unknown-algorithm line.
                                if (!keyAlgorithm.equalsIgnoreCase("dsa") && !keyAlgorithm.equalsIgnoreCase("rsa")) {
                                    out.println("   Unknown key algorithm: " + keyAlgorithm);
                                } else {
                                    Certificate[] chain = pke.getCertificateChain();
                                    // chain[0] is the entry's own certificate, and the rest of the
                                    // chain is printed below as the trust chain.
                                    X509CertImpl cert = (X509CertImpl) chain[0];
                                    X500Principal owner = cert.getSubjectX500Principal();
                                    X500Principal issuer = cert.getIssuerX500Principal();
                                    Date validFrom = cert.getNotBefore();
                                    Date validUntil = cert.getNotAfter();
                                    out.println("   Owner: " + CertificateTools.formatPrincipal(owner));
                                    out.println("   Issuer: " + CertificateTools.formatPrincipal(issuer));
                                    // Serial numbers print in hexadecimal, so serial 255 appears
                                    // as "ff".
                                    out.println("   Serial number: " + cert.getSerialNumber().toString(16));
                                    out.println("   Valid from: " + validFrom + " until: " + validUntil);
                                    // The basic-constraints profile decides the signing line. A CA
                                    // certificate with pathLength 0 signs only booster
                                    // certificates, while any other pathLength also allows
                                    // intermediates; a certificate that is not a CA cannot sign at
                                    // all.
                                    CertOps.CertProfile certProfile = CertOps.CertProfile.fromExtension(cert.getBasicConstraintsExtension());
                                    if (certProfile.ca) {
                                        if (certProfile.pathLength != 0) {
                                            out.println("   This certificate can be used to sign booster certificates and intermediate certificates");
                                        } else {
                                            out.println("   This certificate can be used to sign booster certificates");
                                        }
                                    } else {
                                        out.println("   This certificate can not be used to sign other certificates");
                                    }
                                    // A one-element chain is reported as self-signed; longer
                                    // chains list every entry from index 1 onward.
                                    if (chain.length == 1) {
                                        out.println("   This is a self-signed certificate.");
                                    } else {
                                        out.println("   Trust chain:");
                                        for (int i = 1; i < chain.length; i++) {
                                            X509Certificate chainCert = (X509Certificate) chain[i];
                                            X500Principal chainOwner = chainCert.getSubjectX500Principal();
                                            X500Principal chainIssuer = chainCert.getIssuerX500Principal();
                                            Date chainValidFrom = chainCert.getNotBefore();
                                            Date chainValidUntil = chainCert.getNotAfter();
                                            // A blank line separates trust-chain entries but does
                                            // not precede the first one.
                                            if (i != 1) {
                                                out.println();
                                            }
                                            out.println("      Owner: " + CertificateTools.formatPrincipal(chainOwner));
                                            out.println("      Issuer: " + CertificateTools.formatPrincipal(chainIssuer));
                                            out.println("      Serial number: " + chainCert.getSerialNumber().toString(16));
                                            out.println("      Valid from: " + chainValidFrom + " until: " + chainValidUntil);
                                        }
                                    }
                                }
                                out.println();
                            }
                        }

                        private void listTrustedCertificates(BoosterKeyStore ks) throws KeyStoreException {
                            // Trusted entries as returned by getCertificates(false), each printed
                            // with owner, issuer, hex serial and validity.
                            Map<String, X509Certificate> certs = ks.getCertificates(false);
                            if (certs.isEmpty()) {
                                out.println("(No trusted certificates)");
                            }
                            for (Map.Entry<String, X509Certificate> entry : certs.entrySet()) {
                                String alias = entry.getKey();
                                out.println("Alias name: " + alias);
                                X509Certificate cert = entry.getValue();
                                X500Principal owner = cert.getSubjectX500Principal();
                                X500Principal issuer = cert.getIssuerX500Principal();
                                Date validFrom = cert.getNotBefore();
                                Date validUntil = cert.getNotAfter();
                                out.println("   Owner: " + CertificateTools.formatPrincipal(owner));
                                out.println("   Issuer: " + CertificateTools.formatPrincipal(issuer));
                                out.println("   Serial number: " + cert.getSerialNumber().toString(16));
                                out.println("   Valid from: " + validFrom + " until: " + validUntil);
                            }
                        }
                    }))
                )
            .add(ShellServer.command("info", "Show security info", ParseNode.Mode.User, new Command() {
                @Override
                public void execute() throws IOException {
                    // The level shown is the raw string from the config field.
                    String securityLevel = config.getString("booster.Security.level");
                    out.println("Security level: " + securityLevel);
                    BoosterKeyStore ks = core.getNodeFactory();
                    try {
                        boolean hasMaster = ks.containsAlias("master");
                        boolean canSignBoosters = false;
                        // Signing booster certificates needs the master private key, not just the
                        // master certificate.
                        if (ks.isKeyEntry("master")) {
                            canSignBoosters = true;
                        }
                        boolean hasBooster= ks.containsAlias("booster");
                        boolean isBoosterDelegatedAuth = false;
                        // The booster certificate counts as delegated authority only when it is
                        // not self-signed and is a CA. X509Certificate.getBasicConstraints returns
                        // -1 for a certificate that is not a CA.
                        if (ks.isKeyEntry("booster")) {
                            X509Certificate cert = ks.getCertificate("booster");
                            if (CertOps.isSelfSigned(cert)) {
                                isBoosterDelegatedAuth = false;
                            } else {
                                isBoosterDelegatedAuth = cert.getBasicConstraints() != -1;
                            }
                        }
                        boolean hasPendingRequest = ks.containsAlias("booster-csr");
                        String networkName = null;
                        String organization = null;
                        String networkOwner = null;
                        // Network name, organization and administrator come from the CN, O and
                        // OWNER attributes of the master certificate's subject.
                        if (hasMaster) {
                            X509Certificate masterCert = ks.getCertificate("master");
                            Map<String, String> attr = CertificateTools.getSubjectAttributes(masterCert);
                            networkName = attr.get("CN");
                            organization = attr.get("O");
                            networkOwner = attr.get("OWNER");
                        }
                        if (hasMaster || hasBooster || hasPendingRequest) {
                            // Inside the outer test this is false only when neither master nor
                            // booster entries exist but a request is pending. That case takes the
                            // short branch that prints just the pending-request line.
                            if (hasMaster || hasBooster || !hasPendingRequest) {
                                out.println();
                                out.println("Authentication data");
                                if (hasMaster) {
                                    out.println("Network name:                        " + networkName);
                                    out.println("Network organization:                " + organization);
                                    out.println("Network administrator:               " + networkOwner);
                                } else {
                                    out.println("Network data missing (No master certificate)");
                                }
                                if (hasPendingRequest) {
                                    out.println("This booster has a pending request");
                                }
                                // Yes when the master key exists or the booster certificate is a
                                // delegated CA. Intermediates need the master key itself.
                                out.println("Can sign booster certificates:       " + ((!canSignBoosters && !isBoosterDelegatedAuth) ? "No" : "Yes"));
                                out.println("Can sign intermediate certificates:  " + ((canSignBoosters) ? "Yes" : "No"));
                            } else {
                                out.println();
                                out.println("Authentication data");
                                out.println("This booster has a pending request");
                            }
                        } else {
                            // With no security entries at all, the no-certificates notice appears
                            // only when the level is authenticated; other levels print nothing
                            // further.
                            if (SecurityLevel.find(securityLevel, SecurityLevel.OPEN) == SecurityLevel.AUTHENTICATED) {
                                out.println();
                                out.println("Authentication data");
                                out.println("- This booster has no certificates -");
                            }
                        }
                    } catch (KeyStoreException e) {
                        out.println("Error accessing keystore: " + e.toString());
                    }
                }
            }))
            .add(ShellServer.command("reset", "Reset security data", ParseNode.Mode.Privileged, new Command() {
                @Override
                public void execute() throws IOException {
                    out.println("Reset security info, delete all certificates.");
                    // The prompt mentions the shutdown only when the node is authenticated and
                    // online, the only case in which the core is stopped.
                    boolean isRunning = isAuthenticatedAndOnline();
                    boolean shouldReset;
                    if (isRunning) {
                        shouldReset = console.confirm("This will shut down booster core. Are you sure? [yes/no] ");
                    } else {
                        shouldReset = console.confirm("Are you sure? [yes/no] ");
                    }
                    if (shouldReset) {
                        if (isRunning) {
                            core.stop();
                        }
                        // perform delete
                        BoosterKeyStore keyStore = core.getNodeFactory();
                        try {
                            // Deletes the keystore contents; any of the listed failures is
                            // printed, and the core, if stopped above, stays stopped.
                            keyStore.reset();
                            out.println("Security info has been reset.");
                        } catch (KeyStoreException | UnrecoverableKeyException | CertificateException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
                            out.println("Operation failed: " + e.toString());
                        }
                    }
                }
            })));

        // ---- log ----
        commands.insertAfter(commands
                .getChild("security"),
                ShellServer.command("log", "Manage log", ParseNode.Mode.User)
                        .add(ShellServer.command("info", "Show logging info", ParseNode.Mode.User, new Command() {
                            @Override
                            public void execute() throws IOException {
                                // A relative log directory is resolved against the process working
                                // directory before printing.
                                Path logDir = Paths.get(config.getString("booster.log.directory")).toAbsolutePath();
                                out.println("Booster Event Log written to directory: '" + logDir + "'.");
                                Logger packageLogger = Logger.getLogger("se.zalvivex.booster");
                                // Logger.getLevel returns null when the level is inherited from a
                                // parent, so the line then shows "null".
                                Level currentLevel = packageLogger.getLevel();
                                out.println("Logging level for java.util.logging: " + currentLevel);
                                String mirroring = StdoutMirror.isMirroring() ? "active" : "inactive";
                                out.println("Mirroring is " + mirroring + ". Mirroring captures console output to java.util.logging.");
                            }
                        }))
                        .add(ShellServer.command("level", "Set log level", ParseNode.Mode.Privileged)
                                .add(ShellServer.command("all", "Set log level all", new SetLogLevelCommand(Level.ALL)))
                                .add(ShellServer.command("finest", "Set log level finest", new SetLogLevelCommand(Level.FINEST)))
                                .add(ShellServer.command("finer", "Set log level finer", new SetLogLevelCommand(Level.FINER)))
                                .add(ShellServer.command("fine", "Set log level fine", new SetLogLevelCommand(Level.FINE)))
                                .add(ShellServer.command("config", "Set log level config", new SetLogLevelCommand(Level.CONFIG)))
                                .add(ShellServer.command("info", "Set log level info", new SetLogLevelCommand(Level.INFO)))
                                .add(ShellServer.command("warning", "Set log level warning", new SetLogLevelCommand(Level.WARNING)))
                                .add(ShellServer.command("severe", "Set log level severe", new SetLogLevelCommand(Level.SEVERE)))
                                .add(ShellServer.command("off", "Set log level off", new SetLogLevelCommand(Level.OFF))))
                        .add(ShellServer.command("mirror", "Manage mirroring", ParseNode.Mode.Privileged)
                                .add(ShellServer.command("disable", "Disable mirroring", new Command() {
                                    @Override
                                    public void execute() throws IOException {
                                        // Mirroring is switched process-wide through
                                        // StdoutMirror's static methods, not per session.
                                        StdoutMirror.disableMirroring();
                                    }
                                }))
                                .add(ShellServer.command("enable", "Enable mirroring", new Command() {
                                    @Override
                                    public void execute() throws IOException {
                                        StdoutMirror.enableMirroring();
                                    }
                                })))
        );

        // ----------------
        commands.add(pingCommand())
                .add(purgeCommand())
                .add(unregCommand())
                .add(sshCommand())
                .add(ShellServer.command("start", "Start Booster core", ParseNode.Mode.Privileged, new Command() {
                    @Override
                    public void execute() throws IOException {
                        try {
                            // A configuration problem that prevents startup is printed instead of
                            // thrown.
                            core.start();
                        } catch (BoosterConfigurationException e) {
                            out.printf("Cannot start core: %s\n", e.getMessage());
                        }
                    }
                }))
                .add(ShellServer.command("shutdown", "Shut down the Booster core", ParseNode.Mode.Privileged, new Command() {
                    @Override
                    public void execute() throws IOException {
                        // Stops the core without any confirmation, unlike the certificate commands
                        // and 'security reset'.
                        core.stop();
                    }
                }));

        return commands;
    }

    /**
     * A remote session or a headless JVM cannot use the server's desktop clipboard, so both must
     * be ruled out.
     */
    private static boolean canCopyToClipboard(UserSession userSession) {
        return !userSession.isRemote() && !GraphicsEnvironment.isHeadless();
    }

    private static void copyToClipboard(String text) {
        Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection stringSelection = new StringSelection(text);
        // The selection is also passed as the clipboard owner, which StringSelection supports.
        systemClipboard.setContents(stringSelection, stringSelection);
    }

    /**
     * True only when the level is authenticated and the core is online; every shutdown prompt in
     * the security commands depends on this test.
     */
    private boolean isAuthenticatedAndOnline() {
        boolean isSecure = SecurityLevel.find(config.getString("booster.Security.level"), null) == SecurityLevel.AUTHENTICATED;
        boolean isRunning = core.getStatus() == BoosterCore.CoreStatus.Online;
        return isSecure && isRunning;
    }

    /**
     * Returns false only when the user declines; when no shutdown is needed it returns true
     * without prompting.
     */
    private boolean shutdownCoreIfRunning(PrintWriter out, ConsoleHelper commandPrompt) throws IOException {
        if (isAuthenticatedAndOnline()) {
            if (!commandPrompt.confirm("This will shut down booster core. Are you sure? [yes/no] ")) {
                return false;
            }
            core.stop();
            out.println("Booster core has been shutdown.");
        }
        return true;
    }

    /**
     * Returns true when the certificate operation may go ahead. For a request (isRequest true)
     * only an existing "booster-csr" entry triggers a warning. Otherwise an owned master key and a
     * master certificate alone get different warnings. A KeyStoreException prints the error and
     * returns false.
     */
    public boolean confirmCertificateAction(PrintWriter out, ConsoleHelper commandPrompt, boolean isRequest) throws IOException {
        BoosterKeyStore ks = core.getNodeFactory();
        try {
            if (isRequest) {
                // check if this is going to replace an existing request
                if (ks.containsAlias("booster-csr")) {
                    out.println("This booster has a pending certificate request");
                    out.println("This operation will invalidate that.");
                    if (!commandPrompt.confirm("Are you sure [yes/no]? ")) {
                        return false;
                    }
                }
            } else {
                // A master key means this node owns the network; a master certificate without the
                // key means it only belongs to one.
                boolean hasMasterKey = ks.isKeyEntry("master");
                boolean hasMasterCert = ks.containsAlias("master");
                if (hasMasterKey) {
                    // prompt user for confirmation
                    X509Certificate masterCert = ks.getCertificate("master");
                    String networkName = CertificateTools.getSubjectAttributes(masterCert).get("CN");
                    out.println("This booster already owns a master certificate for network '" + networkName + "'.");
                    out.println("This operation will discard the existing master certificate.");
                    if (!commandPrompt.confirm("Are you sure [yes/no]? ")) {
                        return false;
                    }
                } else if (hasMasterCert) {
                    // prompt user for confirmation
                    X509Certificate masterCert = ks.getCertificate("master");
                    String networkName = CertificateTools.getSubjectAttributes(masterCert).get("CN");
                    out.println("This booster is already part of network '" + networkName + "'.");
                    out.println("This operation will invalidate that.");
                    if (!commandPrompt.confirm("Are you sure [yes/no]? ")) {
                        return false;
                    }
                }
            }
        } catch (KeyStoreException e) {
            out.println("Error in command: " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Returns the logger name it changed.
     */
    private String setLogLevel(Level level) {
        String packageName = "se.zalvivex.booster";
        Logger packageLogger = Logger.getLogger(packageName);
        // Only the "se.zalvivex.booster" logger is changed. Handlers keep their own levels and can
        // still filter out records this level lets through.
        packageLogger.setLevel(level);
        return packageName;
    }

    private ParseNode pingCommand() {
        // Resolves the peer by name or numeric id, then pings it four times in turn and prints one
        // line for each attempt.
        return ShellServer.commandWithArgs("ping", "Ping peer", new Command() {
            @Override
            public void execute() throws IOException {
                String peerName = stringArg("<name/id>", "booster to ping");
                PeerBooster peer = findPeer(peerName);
                if (peer == null) {
                    out.println("Unknown peer: " + peerName);
                    return;
                }
                String name = peer.getName();
                out.println("Pinging " + name + " [" + peer.getResolvedAddress() + "]");
                long[] roundtripTimes = new long[4];
                for (int i=0; i<roundtripTimes.length; i++) {
                    try {
                        roundtripTimes[i] = core.ping(peer);
                        // core.ping uses Long.MIN_VALUE to mean not connected and Long.MAX_VALUE
                        // to mean timeout. Any other value is printed as milliseconds, for example
                        // "Reply from ...: 12 ms".
                        if (roundtripTimes[i] == Long.MIN_VALUE)
                            out.println("Reply from " + peer.getResolvedAddress() + ": Not connected");
                        else if (roundtripTimes[i] == Long.MAX_VALUE)
                            out.println("Request timed out");
                        else
                            out.println("Reply from " + peer.getResolvedAddress() + ": " + roundtripTimes[i] + " ms");
                    } catch (IOException e) {
                        out.println("Error sending ping: " + e.toString());
                    } catch (InterruptedException e) {
                        // The interrupt flag is set again before returning, so the calling thread
                        // still sees the interrupt; the remaining pings are skipped.
                        Thread.currentThread().interrupt();
                        out.println("Ping interrupted");
                        return;
                    }
                }
            }
        });
    }

    private ParseNode sshCommand() {
        return ShellServer.command("ssh", "Launch ssh console", ParseNode.Mode.User, ParseNode.SettingsLevel.Advanced, new Command() {
            @Override
            public void execute() throws IOException {
                // Runs only while the shell reports an active ssh server; host and port come from
                // that server.
                if (shell.isSshRunning()) {
                    String host = shell.getSshHost();
                    int port = shell.getSshPort();
                    // The template is read through the command context, that is from the core's
                    // current configuration; an empty string prints the help text instead.
                    String sshCommand = cliContext.getConfig().getString("booster.cli.ssh.command");
                    if (sshCommand.isEmpty()) {
                        out.println("No ssh command has been configured.");
                        printSshHelp();
                        return;
                    }
                    // replaceAll substitutes every occurrence of each placeholder. The user name is
                    // quoted so that it is inserted literally.
                    sshCommand = sshCommand
                            .replaceAll("\\{user\\}", Matcher.quoteReplacement(session.getUserName()))
                            .replaceAll("\\{host\\}", host)
                            .replaceAll("\\{port\\}", String.valueOf(port));
                    try {
                        // Written to the process's standard output, not to the session.
                        System.out.println("Executing command " + sshCommand);
                        // Runtime.exec(String) splits the command on whitespace and starts it
                        // without a shell. The started process is not waited for.
                        Runtime.getRuntime().exec(sshCommand);
                    } catch (IOException e) {
                        out.println("Failure executing command '" + sshCommand + "'");
                        printSshHelp();
                    }
                } else {
                    out.println("Ssh is not active");
                }
            }

            protected void printSshHelp() {
                out.println("Set advanced setting 'booster.cli.ssh.command' to command line to launch SSH");
                out.println("terminal. The following tokens in the string will be replaced with their ");
                out.println("respective current values:");
                out.println("  {user}       Name of current user");
                out.println("  {host}       Host name where SSH server is running");
                out.println("  {port}       Port number where SSH server is running");
            }
        });
    }

    private ParseNode purgeCommand() {
        // Privileged. The peer is resolved by name or numeric id, and purgeEndpoints is called
        // with that peer's id.
        return ShellServer.commandWithArgs("purge", "Purge peer", ParseNode.Mode.Privileged, new Command() {
            @Override
            public void execute() throws IOException {
                String peerName = stringArg("<name/id>", "booster to purge");
                PeerBooster peer = findPeer(peerName);
                if (peer == null) {
                    out.println("Unknown peer: " + peerName);
                    return;
                }
                int boosterId = peer.getBoosterId();
                String name = peer.getName();
                out.println("Purging " + name + " (" + boosterId + ")");
                core.purgeEndpoints(boosterId);
            }
        });
    }

    private ParseNode unregCommand() {
        // Deletes endpoints whose description matches a regular expression, after an optional
        // confirmation. The node's own endpoints are never selected.
        return ShellServer.commandWithOptions("unreg", "unregister endpoint", ParseNode.Mode.Privileged, new Command() {
            @Override
            public void execute() throws IOException {
                boolean quick = false;
                boolean onlyOrphans = false;
                String pattern = null;
                // parse arguments
                while (true) {
                    String arg = args.next();
                    if (arg == null) break;
                    if (arg.equalsIgnoreCase("-y")) {
                        quick = true; // don't ask for confirmation
                    } else if (arg.equalsIgnoreCase("-orphans")) {
                        onlyOrphans = true; // select only orphan endpoints
                    } else if (arg.equalsIgnoreCase("?")) {
                        printHelp(out);
                        // '?' prints the option help and cancels the command through
                        // CommandCancelledException.
                        throw new CommandCancelledException("");
                    } else {
                        pattern = arg; // pattern to filter on
                    }
                }
                if (pattern == null) {
                    out.println("Please specify pattern to identify endpoint(s)");
                    return;
                }
                Pattern regex;
                try {
                    // Matching ignores case and uses find, so the pattern may match any part of
                    // the description; for example "print" matches a nickname "Printer2".
                    regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                } catch (PatternSyntaxException e) {
                    out.println("Regex syntax error: " + e.toString());
                    return;
                }
                // collect endpoints to be deleted
                Set<PeerBooster> peerBoosters = core.getBoosterPeers();
                // The node's own id and every peer id count as known; an external endpoint whose
                // owner is not in this set is an orphan.
                Set<Integer> knownBoosterIds = new HashSet<>();
                knownBoosterIds.add(core.getBoosterId());
                for (PeerBooster peerBooster : peerBoosters) {
                    int id = peerBooster.getBoosterId();
                    knownBoosterIds.add(id);
                }
                Collection<EndpointInfo> internalEndpoints = core.getInternalEndpoints();
                Collection<EndpointInfo> externalEndpoints = core.getExternalEndpoints();
                // A set, so endpoints chosen by both loops are listed and deleted once.
                Set<EndpointInfo> deleteEndpoints = new HashSet<>();
                // Internal endpoints are considered only without -orphans; with the flag, only
                // external ones can be chosen.
                for (EndpointInfo endpoint : internalEndpoints) {
                    int ownerId = BoosterConfig.getBoosterPart(endpoint.getId());
                    if (ownerId != core.getBoosterId()) { // don't remove own endpoints
                        if (!onlyOrphans) {
                            String tmp = describeEndpoint(endpoint);
                            Matcher m = regex.matcher(tmp);
                            if (m.find()) {
                                deleteEndpoints.add(endpoint);
                            }
                        }
                    }
                }
                for (EndpointInfo endpoint : externalEndpoints) {
                    int ownerId = BoosterConfig.getBoosterPart(endpoint.getId());
                    if (ownerId != core.getBoosterId()) { // don't remove our endpoints
                        // With -orphans, an external endpoint qualifies only when its owner id is
                        // unknown. For example, with own id 5 and peers 6 and 7, an endpoint owned
                        // by 9 can match but one owned by 6 cannot.
                        if (!onlyOrphans || !knownBoosterIds.contains(ownerId)) {
                            String tmp = describeEndpoint(endpoint);
                            Matcher m = regex.matcher(tmp);
                            if (m.find()) {
                                deleteEndpoints.add(endpoint);
                            }
                        }
                    }
                }
                // print endpoints
                if (deleteEndpoints.isEmpty()) {
                    if (onlyOrphans) {
                        out.println("No orphan endpoints matching \"" + pattern + "\"");
                    } else {
                        out.println("No endpoints matching \"" + pattern + "\"");
                    }
                    return;
                }
                out.println("Matching endpoints");
                String[] headers = new String[] {"right:Owner", "Id","Name","Route","Home address"};
                List<Object[]> localTableData = new ArrayList<>();
                for (EndpointInfo endpoint : deleteEndpoints) {
                    Object[] row = formatRow(endpoint);
                    localTableData.add(row);
                }
                // Rows are sorted on the owner id column before printing.
                TextTable.sortByColumn(localTableData, 0);
                TextTable.printWithHeaders(headers, localTableData, out);
                // confirm deletion
                boolean confirm = true;
                // -y skips the prompt and deletes immediately.
                if (!quick) {
                    confirm = console.confirm("Delete these endpoints [yes/no]? ");
                }
                // perform deletion
                if (confirm) {
                    core.unregisterEndpoints(deleteEndpoints);
                    out.println("Endpoints deleted");
                }
            }

            // Table columns: owner id, formatted endpoint id, nickname, address with hop count in
            // parentheses, and home address.
            private Object[] formatRow(EndpointInfo endpoint) {
                Object[] row = new Object[5];
                row[0] = BoosterConfig.getBoosterPart(endpoint.getId());
                row[1] = BoosterConfig.formatEndpointId(endpoint.getId());
                row[2] = endpoint.getNickname();
                row[3] = endpoint.getAddress().toString() + "(" + endpoint.getHopCount() + ")";
                row[4] = endpoint.getHomeAddress();
                return row;
            }

            // The text the pattern is matched against: formatted id, nickname, type name in
            // parentheses, description, and address with hop count.
            private String describeEndpoint(EndpointInfo endpoint) {
                String typeName = core.getTypeName(endpoint);
                return BoosterConfig.formatEndpointId(endpoint.getId()) + " "
                        + endpoint.getNickname() + "(" + typeName + ") "
                        + endpoint.getDescription() + " "
                        + endpoint.getAddress() + "(" + endpoint.getHopCount() + ")";
            }

            @Override
            public void printHelp(PrintWriter out) {
                printOption(out, "-y", "Execute without prompting for confirmation");
                printOption(out, "-orphans", "Select orphan endpoints");
                printOption(out, "filter", "Regexp filter");
                printOption(out, "<cr>", "");
            }
        });
    }

    /**
     * Looks the peer up by name first. If that fails and the text parses as an integer, the peers
     * are scanned by id. The loop does not stop at a match, so with duplicate ids the last peer
     * iterated wins. Returns null when neither lookup finds a peer.
     */
    private PeerBooster findPeer(String nameOrId) {
        PeerBooster booster = core.getBoosterPeer(nameOrId);
        if (booster == null) {
            try {
                // try parsing a numeric id
                int id = Integer.parseInt(nameOrId);
                // search for id in peer list
                Set<PeerBooster> peerBoosters = core.getBoosterPeers();
                for (PeerBooster peer : peerBoosters) {
                    if (peer.getBoosterId() == id) {
                        booster = peer;
                    }
                }
            } catch (NumberFormatException e) {
                // not a numeric id - ignore
            }
        }
        return booster;
    }

    private ParseNode connectionsCommand() {
        return ShellServer.commandWithArgs("connections", "List all active connections", new ConnectionsCommand(core));
    }

    private ParseNode endpointsCommand() {
        return ShellServer.commandWithArgs("endpoints", "List all known endpoints", new ShowEndpointsCommand(core));
    }

    private ParseNode usersCommand() {
        // The account database is iterated without a type parameter, so each element is cast to
        // UserAccount. Each line shows the name and role.
        return ShellServer.command("users", "List all users in the user account database", new Command() {
            @Override
            public void execute() {
                Iterator<?> accounts = session.getAccountManager().getDatabase().iterator();
                while (accounts.hasNext()) {
                    UserAccount account = (UserAccount) accounts.next();
                    out.printf("    %s (%s)\n", account.getName(), account.getRole());
                }
            }
        });
    }

    private ParseNode licenseCommand() {
        return ShellServer.command("license", "Show license", new Command() {
            @Override
            public void execute() {
                out.println(LicenseManager.getLicenseText());
            }
        });
    }

    private ParseNode threadsCommand() {
        // Advanced level. Thread.getAllStackTraces takes one snapshot of all live threads, and
        // each thread is printed followed by its frames.
        return ShellServer.command("threads", "Show threads", ParseNode.Mode.User, ParseNode.SettingsLevel.Advanced, new Command() {
            @Override
            public void execute() {
                Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
                // Holding the writer's lock keeps the dump together against any other code that
                // synchronizes on the same writer.
                synchronized (out) {
                    for (Map.Entry<Thread, StackTraceElement[]> entry : allStackTraces.entrySet()) {
                        out.println(entry.getKey());
                        for (StackTraceElement element : entry.getValue()) {
                            out.println("\tat " + element);
                        }
                    }
                }
            }
        });
    }

    private ParseNode versionCommand() {
        return ShellServer.command("version", "Show version", new Command() {
            @Override
            public void execute() {
                out.println(BoosterConfig.LONG_VERSION);
            }
        });
    }

    private ParseNode adaptersCommand() {
        return ShellServer.command("adapters", "Show adapters", new Command() {
            @Override
            public void execute() throws IOException {
                out.println("Available network adapters:");
                // The adapter list comes from the list controller's getPeerAddresses.
                for (NetworkAdapter adapter : listManager.getPeerAddresses()) {
                    out.println("  " + adapter.getDescription() + "");
                }
            }
        });
    }

    private ParseNode statusCommand() {
        return ShellServer.commandWithArgs("status", "Show status", new Command() {
            @Override
            public void execute() throws IOException {
                boolean verbose = false;
                // parse arguments
                while (true) {
                    String arg = args.next();
                    if (arg == null) break;
                    // Only "-verbose" and "-v" are accepted, case-sensitively. Any other argument
                    // prints an error and the help and cancels. A '?' prints only the help.
                    if (!arg.equals("-verbose") && !arg.equals("-v")) {
                        if (!arg.equalsIgnoreCase("?")) {
                            out.println("Invalid argument: " + arg);
                        }
                        printHelp(out);
                        throw new CommandCancelledException("");
                    }
                    verbose = true;
                }
                // An offline core has no status to report, so the command stops here.
                if (core.getStatus() == BoosterCore.CoreStatus.Offline) {
                    out.println("Core is offline");
                    return;
                }
                ImmutableBoosterStatus status = core.getBoosterStatus();
                out.println("LAN connection point: " + status._lanConnectionPointAddress);
                out.println("WAN connection point: " + status._wanConnectionPointAddress);
                RollingMax.RollingReport in = status._inReport;
                RollingMax.RollingReport outgoing = status._outReport;
                out.println("Statistics for the last 60 seconds");
                out.printf("                          %12s %12s%n", "in", "out");
                // Values are right-aligned in 12-character columns, one for incoming and one for
                // outgoing traffic.
                out.format("Biggest packet (bytes):   %12s %12s%n", formatValue(in.max), formatValue(outgoing.max));
                out.format("Smallest packet (bytes):  %12s %12s%n", formatValue(in.min), formatValue(outgoing.min));
                out.format("Average packet (bytes):   %12s %12s%n", formatValue(in.average), formatValue(outgoing.average));
                out.format("Mean flow (bytes/s):      %12s %12s%n", formatValue(in.averagePerSlot), formatValue(outgoing.averagePerSlot));
                out.format("Total flow (bytes):       %12s %12s%n", formatValue(in.total), formatValue(outgoing.total));
                if (verbose) {
                    out.println();
                    out.format("                             %12s %12s%n", "in", "out");
                    for (int i = 0; i < 60; i++) {
                        // Index 0 of sumWindow is printed as T-59 and index 59 as T- 0, so the
                        // array runs from oldest to newest second. The loop assumes exactly 60
                        // entries, matching the "last 60 seconds" heading.
                        out.format("Total flow (bytes) (T-%2d):   %12s %12s%n", 59 - i,
                                formatValue(in.sumWindow[i]), formatValue(outgoing.sumWindow[i]));
                    }
                }
            }

            // the extreme int values mark missing data
            private String formatValue(int value) {
                // For example 1500 prints as "1500", while Integer.MAX_VALUE or Integer.MIN_VALUE
                // prints as "N/A".
                if (value != Integer.MAX_VALUE && value != Integer.MIN_VALUE) {
                    return String.format("%d", value);
                }
                return "N/A";
            }

            @Override
            public void printHelp(PrintWriter out) {
                printOption(out, "-verbose|-v", "Verbose output");
                printOption(out, "<cr>", "");
            }
        });
    }

    private ParseNode queuesCommand() {
        return ShellServer.command("queues", "Show queues", new Command() {
            @Override
            public void execute() {
                // The same offline check as 'status'.
                if (core.getStatus() == BoosterCore.CoreStatus.Offline) {
                    out.println("Core is offline");
                    return;
                }
                ImmutableBoosterStatus status = core.getBoosterStatus();
                RollingMax.RollingReport outReport = status._outReport;
                RollingMax.RollingReport queueReport = status._queueReport;
                out.println("Average time in queue (millis), average outgoing (bytes/s)");
                Map<String, PeerTrafficReport> peerReports = status._peerTrafficReportMap;
                // One row per peer plus a final total row, so peerReports.size() + 1 rows.
                String[][] rows = new String[1 + peerReports.size()][];
                int index = 0;
                for (String peerName : peerReports.keySet()) {
                    // A peer counts as online only when its status string equals "Online";
                    // otherwise the name is marked " [Offline]".
                    boolean online = core.getBoosterPeer(peerName).getStatus().equals("Online");
                    PeerTrafficReport peerReport = peerReports.get(peerName);
                    // Queue times are summarized as ratios and outgoing traffic as sums, each over
                    // the last 1, 10 and 60 seconds, matching the header columns.
                    RollingMax.ThreeValues queueTimes = RollingMax.summarizeRatios(peerReport._queueReport);
                    RollingMax.ThreeValues outRates = RollingMax.summarizeSums(peerReport._outReport);
                    rows[index] = new String[] {peerName + (online ? "" : " [Offline]"), String.valueOf(queueTimes.getLastOne()),
                            String.valueOf(queueTimes.getLast10()), String.valueOf(queueTimes.getAll()), String.valueOf(outRates.getLastOne()),
                            String.valueOf(outRates.getLast10()), String.valueOf(outRates.getAll())};
                    index++;
                }
                RollingMax.ThreeValues queueTimes = RollingMax.summarizeRatios(queueReport);
                RollingMax.ThreeValues outRates = RollingMax.summarizeSums(outReport);
                rows[index] = new String[] {"[Total]", String.valueOf(queueTimes.getLastOne()), String.valueOf(queueTimes.getLast10()),
                        String.valueOf(queueTimes.getAll()), String.valueOf(outRates.getLastOne()), String.valueOf(outRates.getLast10()),
                        String.valueOf(outRates.getAll())};
                // sort the peer rows, keeping the total row last
                Arrays.sort(rows, 0, index, ColumnComparator.forColumn(0));
                TextTable.printWithHeaders(new String[] {"Destination", "right:   1s", "right:  10s", "right:  60s",
                        "right:   1s", "right:  10s", "right:  60s"}, rows, out);
            }
        });
    }

    /**
     * Sets booster.Name and accepts any text as valid.
     */
    private class BoosterNameOption extends SettingCommand {
        BoosterNameOption(CommandContext2 cliContext) {
            super(cliContext);
        }

        @Override
        protected String getPattern() {
            return "<name>";
        }

        @Override
        protected boolean isValid(String param) {
            return true;
        }

        @Override
        protected String getDescription() {
            return "booster name";
        }

        @Override
        protected String getKey() {
            return "booster.Name";
        }
    }

    /**
     * Stores the ssh idle timeout as a duration string in whole seconds instead of a bare number.
     */
    private class IdleTimeoutOption extends StringSetting {
        public IdleTimeoutOption() {
            super(cliContext, "<timeout>", "idle timeout for ssh in seconds",
                    "booster.cli.ssh.idle-timeout");
        }

        @Override
        public void execute() throws IOException {
            // current timeout, from the session settings with the shared configuration as fallback
            int value = intArg(0, Integer.MAX_VALUE,
                    (int) session.getSessionConfig()
                            .withFallback(cliContext.getConfig())
                            .getDuration(getKey(), TimeUnit.SECONDS),
                    getPattern(), getDescription());
            checkNoMoreArgs();
            // For example 300 is stored as "300 seconds", which the Typesafe duration parser reads
            // back as 300 seconds.
            session.setValue(getKey(), value + " seconds");
        }
    }

    /**
     * Edits one entry in the global list (global true) or in the child list. Only global entries
     * have an address.
     */
    private class EditBoosterCommand extends Command {
        private final boolean global;

        private EditBoosterCommand(boolean global) {
            this.global = global;
        }

        @Override
        public void execute() throws IOException {
            // The name is the key of the entry to edit; the other values are asked for afterwards
            // with the current values as defaults.
            String name = stringArg("<name>", "booster name");
            // perform edit
            Config list;
            if (global) {
                list = listManager.getBoosterList();
            } else {
                list = listManager.getChildBoosterList();
            }
            Config boostersList = list.getConfig("Boosters");
            // Quoted before the path lookup in the same way as in 'add' and 'remove'.
            String listKey = ConfigProperties.quote(name);
            if (!boostersList.hasPath(listKey)) {
                out.println("Cannot edit unknown booster '" + name + "'");
                return;
            }
            Config boosterConfig = ConfigProperties.subtree(boostersList, listKey);
            int existingId = boosterConfig.getInt("id");
            int boosterId = intArg(1, BoosterConfig.MAX_BOOSTER_ID, existingId, "<id>", "Booster id");
            String newName = stringArg("<name>", "Booster name", name);
            String addressString = null;
            if (global) {
                String currentAddress = boosterConfig.getString("address");
                // The stored address is split into host and port so each can be offered as a
                // default and then combined again.
                BoosterAddress address = BoosterAddress.parse(currentAddress);
                String host = stringArg("<host>", "Booster external/advertised host", address.getHost());
                int port = intArg(0, 65535, address.getPort(), "<port>", "Booster external/advertised port");
                address = BoosterAddress.of(host, port);
                addressString = address.toString();
            }
            checkNoMoreArgs();
            // The id clash warning runs only when the id changes and checks only the list being
            // edited; the edit goes ahead either way.
            if (boosterId != existingId) {
                // check against other id's
                String otherBooster = findBoosterNameById(boostersList, boosterId);
                if (otherBooster != null) {
                    out.println("Warning: List already contains booster '" + otherBooster + "' with id " + boosterId);
                }
            }
            // A new name must be free in both lists; keeping the old name skips these checks.
            if (!newName.equals(name)) {
                if (listManager.getBoosterList().getConfig("Boosters").hasPath(ConfigProperties.quote(newName))) {
                    out.println("Booster '" + newName + "' already exists");
                    return;
                }
                if (listManager.getChildBoosterList().getConfig("Boosters").hasPath(ConfigProperties.quote(newName))) {
                    out.println("Child Booster '" + newName + "' already exists");
                    return;
                }
            }
            // update booster entry and store
            Config cfg = ConfigFactory.empty().withValue("id", ConfigValueFactory.fromAnyRef(boosterId));
            if (addressString != null) {
                cfg = cfg.withValue("address", ConfigValueFactory.fromAnyRef(addressString));
            }
            // The old key is removed and the new entry added under the new name. For example,
            // renaming "a" to "b" with id 4 leaves only "b" holding id 4 in Boosters.
            boostersList = boostersList.withoutPath(listKey)
                    .withFallback(cfg.atKey(newName).root());
            // The same Boosters rebuild as in remove: the list without Boosters, with the edited
            // entries attached again.
            Config newList = list.withoutPath("Boosters").withFallback(boostersList.atKey("Boosters"));
            if (global) {
                listManager.saveBoosterList(newList);
            } else {
                listManager.saveChildBoosterList(newList);
            }
            out.println((global ? "Global" : "Child") + " booster list has been modified. Run '" +
                    (global ? "gbl" : "cbl") + " reload' to put changes into effect.");
        }
    }

    /**
     * Returns the first key whose "id" equals the given id, in the key set's iteration order, or
     * null when none does. Each entry must hold an integer "id", or getInt throws.
     */
    private String findBoosterNameById(Config boostersList, int id) {
        for (String listKey: boostersList.root().keySet()) {
            Config entryConfig = ConfigProperties.subtree(boostersList, listKey);
            int entryId = entryConfig.getInt("id");
            if (entryId == id) {
                return listKey;
            }
        }
        return null;
    }

    private class SetLogLevelCommand extends Command {
        private final Level level;

        public SetLogLevelCommand(Level level) {
            this.level = level;
        }

        @Override
        public void execute() throws IOException {
            // Only the "se.zalvivex.booster" logger's level changes.
            setLogLevel(level);
        }
    }

    private class ShowGlobalBoosterList extends Command {
        @Override
        public void execute() throws IOException {
            // The node's own id comes from the core's configuration and is used to mark the
            // matching row.
            int boosterId = core.getConfig().getInt("booster.Booster.Id");
            Config list = listManager.getBoosterList();
            out.println("File: " + listManager.getBoosterListFile());
            out.println("List name: " + list.getString("Name"));
            printBoosterList(boosterId, list, out);
        }
    }

    private class ShowChildBoosterList extends Command {
        @Override
        public void execute() throws IOException {
            // Same as the global view, but reads the child list and prints ids and names only.
            int boosterId = core.getConfig().getInt("booster.Booster.Id");
            Config list = listManager.getChildBoosterList();
            out.println("File: " + listManager.getChildBoosterListFile());
            out.println("List name: " + list.getString("Name"));
            printChildBoosterList(boosterId, list, out);
        }
    }

    // finds a booster id that is used neither in the global nor the child list nor by an online peer
    private int findFreeBoosterId(Config globalList, Config childList) {
        // Used ids are collected in a set, so an id present in both lists counts once.
        Set<Integer> idList = collectBoosterIds(globalList);
        idList.addAll(collectBoosterIds(childList));

        Set<PeerBooster> peers = new HashSet<>();
        // Peer ids are added only while the core is online; offline, only the two lists are
        // considered.
        if (core.getStatus() == BoosterCore.CoreStatus.Online) {
            peers.addAll(core.getBoosterPeers());
        }
        // add peers to id list
        for (PeerBooster peer : peers) {
            idList.add(peer.getBoosterId());
        }
        // return first free
        for (int i=1; i<=BoosterConfig.MAX_BOOSTER_ID; i++) {
            if (!idList.contains(i)) return i;
        }
        return -1;
    }

    /**
     * Reads the integer "id" of every top-level entry; an entry without one makes getInt throw.
     */
    private Set<Integer> collectBoosterIds(Config boosterList) {
        Set<String> keys = boosterList.root().keySet();
        Set<Integer> idList = new HashSet<>();
        for (String key : keys) {
            Config config = ConfigProperties.subtree(boosterList, key);
            idList.add(config.getInt("id"));
        }
        return idList;
    }

    /**
     * One row per entry: id, then name, host and port from the entry's address string. The node's
     * own id is marked with a star and other ids get a space, so with own id 7 the cell reads
     * "7*".
     */
    private void printBoosterList(int boosterId, Config list, PrintWriter out) {
        Config boosters = list.getConfig("Boosters");
        Set<String> keys = boosters.root().keySet();
        String[][] formatted = new String[keys.size()][];
        int index = 0;
        for (String key : keys) {
            Config config = ConfigProperties.subtree(boosters, key);
            int id = config.getInt("id");
            // format address
            String addressString = config.getString("address");
            BoosterAddress address = BoosterAddress.parse(addressString);
            // create the row
            formatted[index] = new String[] {id + (id == boosterId ? "*" : " "), key, address.getHost(), String.valueOf(address.getPort())};
            index++;
        }

        // An empty Boosters object prints a message instead of an empty table.
        if (formatted.length == 0) {
            out.println("Booster list is empty");
        } else {
            // Rows are sorted on the id column before printing.
            Arrays.sort(formatted, ColumnComparator.forColumn(0));
            TextTable.printWithHeaders(new String[] {"right:Id", "Name", "Host", "Port"}, formatted, out);
        }
    }

    /**
     * Same as printBoosterList but with only the id and name columns, since child entries have no
     * address.
     */
    private void printChildBoosterList(int boosterId, Config list, PrintWriter out) {
        Config boosters = list.getConfig("Boosters");
        Set<String> keys = boosters.root().keySet();
        String[][] formatted = new String[keys.size()][];
        int index = 0;
        for (String key : keys) {
            Config config = ConfigProperties.subtree(boosters, key);
            int id = config.getInt("id");
            // create the row
            formatted[index] = new String[] {id + (id == boosterId ? "*" : " "), key};
            index++;
        }

        if (formatted.length == 0) {
            out.println("Child booster list is empty");
        } else {
            Arrays.sort(formatted, ColumnComparator.forColumn(0));
            TextTable.printWithHeaders(new String[] {"right:Id", "Name"}, formatted, out);
        }
    }

    /**
     * A string setting whose value must be an address range that AddressFilter accepts.
     */
    private class AddressOption extends StringSetting {

        public AddressOption(CommandContext2 cliContext, String pattern, String name, String configKey) {
            super(cliContext, pattern, name, configKey);
        }

        @Override
        protected boolean isValid(String param) {
            // Validation just builds an AddressFilter and keeps nothing; an UnknownHostException
            // makes the value invalid.
            try {
                new AddressFilter(param);
                return true;
            } catch (UnknownHostException e) {
                return false;
            }
        }

        @Override
        protected String normalize(String value) {
            try {
                AddressFilter filter = new AddressFilter(value);
                return filter.toString();
            } catch (UnknownHostException e) {
                // cannot normalize, keep the value as entered
                return value;
            }
        }
    }
}
