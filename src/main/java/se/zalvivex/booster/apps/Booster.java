/*
 * Runs a booster node as a console program or a background service. main loads the logging setup
 * and can copy stdout and stderr into log records. It then checks the license, reads the arguments
 * and builds a Booster. The constructor loads XML settings, creates the node with a command
 * executor, and registers every command object in one map keyed by upper-cased name and alias.
 * run() either reads console lines and dispatches them through that map, or waits on a shared lock
 * until a quit command sets finished. The same map serves commands handed to the executor. Setting
 * commands edit the in-memory Properties, which save writes back to disk.
 */
package se.zalvivex.booster.apps;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import se.zalvivex.booster.BaseBoosterEventListener;
import se.zalvivex.booster.BoosterFactory;
import se.zalvivex.booster.BoosterNode;
import se.zalvivex.booster.CommandExecutor;
import se.zalvivex.booster.ConnectionInfo;
import se.zalvivex.booster.PeerBooster;
import se.zalvivex.booster.config.BoosterConfig;
import se.zalvivex.booster.exceptions.BoosterConfigurationException;
import se.zalvivex.booster.impl.Availability;
import se.zalvivex.booster.impl.CommandContext;
import se.zalvivex.booster.impl.Logger2;
import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.booster.types.PeerInfo;
import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.Handlers;
import se.zalvivex.booster.util.HexDump;
import se.zalvivex.booster.util.IoUtils;
import se.zalvivex.booster.util.LicenseManager;
import se.zalvivex.booster.util.NetworkAddresses2;
import se.zalvivex.booster.util.RollingMax;
import se.zalvivex.booster.util.TeeOutputStream;
import se.zalvivex.booster.util.Uuid;
import se.zalvivex.booster.util.logging.StdoutErrLevel;
import se.zalvivex.booster.util.logging.LoggingOutputStream;
import se.zalvivex.prti1516.NativeUtils;

public class Booster {

    /**
     * Shared writer that discards everything. traceWriter starts on it and goes back to it when
     * tracing stops, so writeTrace never needs a null check.
     */
    private static final PrintWriter nullWriter = new PrintWriter(
            new NullWriter());

    /**
     * Applies a logging.properties file from the working directory to the LogManager when one
     * exists. If the file is absent or cannot be read, the JVM's default logging configuration
     * stays in force.
     */
    private static final class Logging {

        public static void init() {
            loadLoggingConfig();
        }

        private static void loadLoggingConfig() {
            FileInputStream loggingConfig = null;
            try {
                File configFile = new File("logging.properties");
                // The existence check keeps a missing file from being treated as an error, so a
                // plain start with no config file prints nothing.
                if (configFile.exists()) {
                    loggingConfig = new FileInputStream(configFile);
                    LogManager.getLogManager().readConfiguration(loggingConfig);
                }
            } catch (final FileNotFoundException e) {
                // Failures are swallowed on purpose so the program still starts. Logging then
                // keeps whatever configuration LogManager already had.
                return;
            } catch (final IOException e) {
                // A broken or unreadable file is ignored the same way as a missing one.
                return;
            } finally {
                // Runs whether or not the stream was opened, and also when readConfiguration
                // throws.
                IoUtils.closeQuietly(loggingConfig);
            }
        }
    }

    /***
     * Copies standard output and error to the logging system.
     */
    private static final class Mirroring {
        /**
         * Captured by install() and used as the console branch of each tee. restoreStreams puts
         * these back, so install must run before mirrorToLog or restoreStreams.
         */
        private static PrintStream originalOut = null;
        private static PrintStream originalErr = null;
        /**
         * Guards mirrorToLog against building a second set of tees. restoreStreams clears it so
         * mirroring can be switched on again later.
         */
        private static boolean mirrored = false;

        /**
         * Only records the current streams. main calls it before anything replaces System.out, so
         * the captured streams are the real console.
         */
        public static void install() {
            captureStreams();
        }

        private static void captureStreams() {
            originalOut = System.out;
            originalErr = System.err;
        }

        /**
         * Replaces System.out and System.err with tees that write each byte both to the original
         * stream and to a LoggingOutputStream bound to a dedicated logger. Console handlers on
         * those loggers' chains are filtered first, so the mirrored text is not printed a second
         * time.
         */
        private static void mirrorToLog() {
            if (mirrored)
                return;

            // Set up a special logger for standard out and error
            final Logger std = Logger.getLogger("std.stdout");
            // Without this filter, a console handler reached by std.stdout would print every
            // mirrored line again beside the copy the tee already wrote.
            attachConsoleHandlers(std);
            // The logger's own threshold is set to the special level, so records the output stream
            // produces at that level pass it.
            std.setLevel(StdoutErrLevel.STDOUT);

            final LoggingOutputStream outToLog = new LoggingOutputStream(std,
                    StdoutErrLevel.STDOUT);

            final Logger stderr = Logger.getLogger("std.stderr");
            stderr.setLevel(StdoutErrLevel.STDERR);
            // The stderr logger gets the same console filtering, so error text mirrored to the log
            // is not echoed back onto the console.
            attachConsoleHandlers(stderr);

            final LoggingOutputStream errToLog = new LoggingOutputStream(
                    stderr, StdoutErrLevel.STDERR);

            // The tee keeps the console output unchanged while also feeding every byte to the
            // logging stream.
            System.setOut(new PrintStream(new TeeOutputStream(originalOut,
                    outToLog)));
            System.setErr(new PrintStream(new TeeOutputStream(originalErr,
                    errToLog)));

            // Set only after both streams are swapped, so an exception while building the loggers
            // leaves the flag false.
            mirrored = true;
        }

        /**
         * Attaches no handler. It walks from the given logger up through its parents for as long
         * as records are forwarded to parent handlers, and filters every console handler met on
         * the way. It stops at the first logger with useParentHandlers false, because records
         * never reach that logger's ancestors.
         */
        private static void attachConsoleHandlers(Logger logger) {

            while (logger != null) {
                final Handler[] handlers = logger.getHandlers();
                filterConsoleHandlers(handlers);
                // Checked after handling the current logger, because that logger's own handlers
                // receive records even when it does not forward them.
                if (!logger.getUseParentHandlers())
                    break;

                logger = logger.getParent();
            }
        }

        /**
         * Only ConsoleHandler instances are touched. File handlers keep receiving the STDOUT and
         * STDERR level records, which is how the mirrored text reaches a log file.
         */
        private static void filterConsoleHandlers(final Handler[] handlers) {
            if (handlers == null)
                return;

            for (final Handler handler : handlers) {
                if (handler instanceof ConsoleHandler) {
                    final ConsoleHandler consoleHandler = (ConsoleHandler) handler;
                    // Combine filters (even if they were null)
                    final Filter origFilter = consoleHandler.getFilter();
                    // The handler's existing filter is kept as the delegate, so configured
                    // filtering still applies on top of the new level check.
                    final Filter combinedFilter = combineFilters(origFilter);
                    consoleHandler.setFilter(combinedFilter);
                }
            }
        }

        /**
         * Builds a filter that rejects the two mirror levels and otherwise defers to the previous
         * filter. Example: an INFO record passes the base check and then goes to the delegate; a
         * STDOUT record is refused before the delegate is consulted. With a null delegate the base
         * filter is returned alone.
         */
        private static Filter combineFilters(final Filter delegate) {
            final Filter baseFilter = new Filter() {
                public boolean isLoggable(final LogRecord lr) {
                    final Level level = lr.getLevel();
                    return !level.equals(StdoutErrLevel.STDOUT)
                            && !level.equals(StdoutErrLevel.STDERR);
                }
            };

            // A null delegate would throw in the combined filter, so that case returns the base
            // filter by itself.
            if (delegate != null)
                return new Filter() {
                    public boolean isLoggable(final LogRecord lr) {
                        // First see if the base filter allows it, then check the
                        // delegate (if there is one)
                        return baseFilter.isLoggable(lr)
                                && delegate.isLoggable(lr);
                    }
                };
            return baseFilter;
        }

        /**
         * Walks the same parent chain as attachConsoleHandlers, starting at std.stdout. It returns
         * true as soon as any FileHandler is found, meaning mirrored output would end up in a
         * file. main uses it only to print a warning.
         */
        static boolean hasFileHandler() {
            Logger logger = Logger.getLogger("std.stdout");

            while (logger != null) {
                final Handler[] handlers = logger.getHandlers();
                if (handlers != null) {
                    for (final Handler handler : handlers) {
                        if (handler instanceof FileHandler) {
                            return true;
                        }
                    }
                }
                // Ancestors beyond a non-forwarding logger never see its records, so their file
                // handlers do not count.
                if (!logger.getUseParentHandlers())
                    break;

                logger = logger.getParent();
            }

            return false;
        }

        /**
         * Does nothing unless mirroring is active. The logging streams are simply dropped and are
         * not closed here.
         */
        private static void restoreStreams() {
            if (mirrored) {
                System.setOut(originalOut);
                System.setErr(originalErr);
                mirrored = false;
            }
        }
    }

    /**
     * Writer whose methods do nothing. It backs nullWriter, so trace output can be switched off
     * without null checks.
     */
    private static final class NullWriter extends Writer {
        public final void write(final char[] cbuf, final int off, final int len)
                throws IOException {

        }

        public final void flush() throws IOException {

        }

        public final void close() throws IOException {

        }
    }

    /**
     * Static monitor shared by awaitQuit and both quit commands. A quit sets finished and then
     * calls notifyAll under this lock; that ordering makes the new value visible to the service
     * thread, which reads finished while holding the same lock.
     */
    private static Object lock = new Object();

    /**
     * Each command is stored twice, under its upper-cased name and under its upper-cased alias.
     * Lookups upper-case the typed word, so commands match regardless of case. Console input and
     * the remote executor both read this map.
     */
    private Map<String, Command> commands = new HashMap<String, Command>();

    /**
     * Set by the quit commands and on console end of input. It ends both runInteractive and
     * awaitQuit.
     */
    private boolean finished;

    /**
     * Created in the constructor and used by almost every command. run shuts it down on exit.
     */
    private BoosterNode node;
    private String settingsFile;
    /**
     * In-memory configuration. The setting commands edit it, init passes it to the node, and save
     * writes it back as XML.
     */
    private final Properties settings;
    private final boolean initOnStart;
    /**
     * Volatile because the trace commands replace it while listener callbacks read it in
     * writeTrace.
     */
    private volatile PrintWriter traceWriter = nullWriter;
    /**
     * Non-null only while tracing to a file. It is kept separately so the file can be closed when
     * tracing switches elsewhere, even when traceWriter no longer points at it.
     */
    private PrintWriter traceFileWriter;
    /**
     * Remembered so that trace without an argument restarts on the last target. The value
     * "console" means standard output rather than a file.
     */
    private String traceFileName;
    /**
     * True after a plain quit, so runInteractive asks before leaving. quit -y and quit! clear it.
     */
    private boolean confirmQuit;
    /**
     * Chooses, in run, between waiting for a quit command and reading commands from the console.
     */
    private boolean serviceMode;
    static {
        new SimpleDateFormat("yyMMdd HH.mm.ss");
    }
    /**
     * Service announcer chosen in the constructor and passed to the node factory. run closes it
     * after the node shuts down.
     */
    private ServiceAnnouncer discovery;

    public Booster(final String settingsFile, final boolean initOnStart,
            final boolean serviceMode) {
        this(settingsFile, initOnStart, serviceMode, null);
    }

    /**
     * With a null availability the node asks the licence before it accepts a connection, as
     * the program does; tests in this package hand in their own.
     */
    Booster(final String settingsFile, final boolean initOnStart,
            final boolean serviceMode, final Availability availability) {
        System.getProperty("se.zalvivex.booster.AllowActivateMasterlist");

        this.initOnStart = initOnStart;
        this.serviceMode = serviceMode;
        this.settingsFile = settingsFile;
        // Settings load only when a file name is given. A missing or malformed file prints a
        // message and construction continues, so the node is then built without those settings.
        settings = new Properties();
        if (this.settingsFile != null) {
            FileInputStream f = null;
            try {
                f = new FileInputStream(this.settingsFile);
                settings.loadFromXML(f);
            } catch (final FileNotFoundException e) {
                System.out.println("Cannot find settings file "
                        + this.settingsFile + ".");
            } catch (final InvalidPropertiesFormatException e) {
                System.out.println("Invalid properties format in "
                        + this.settingsFile + ".");
            } catch (final IOException e) {
                System.out.println("Failed to load settings from "
                        + this.settingsFile + ".");
            } finally {
                // The stream is closed in finally on every load outcome, including the failure
                // paths above.
                IoUtils.closeQuietly(f);
            }
        }

        // Boolean.parseBoolean is true only for the text "true", in any case. Example: "yes" or an
        // absent key yields false, so the full announcer is used.
        final boolean disableBonjour = Boolean.parseBoolean(settings
                .getProperty("disableBonjour", "false"));

        // The disabling flag picks a do-nothing announcer; otherwise the network announcer is
        // used. Both are singletons shared across the process.
        discovery = disableBonjour ? NullServiceAnnouncer.getInstance()
                : BonjourServiceAnnouncer.getInstance();

        // The announcer is initialised and listening before it is handed to the node factory
        // below.
        discovery.init("Pitch_Booster_Bonjour_Key");
        discovery.listen();

        // Make anonymous inner class be command executer for
        // commands given to this booster remotely using ExecOn
        // command
        final CommandExecutor executor = new CommandExecutor() {
                    public final void execute(final String command,
                            final CommandContext target) {

                        final StringTokenizer st = new StringTokenizer(command);
                        try {
                            // An empty or all-blank command string makes nextToken throw, which
                            // ends in the Missing command reply below.
                            final String initialPart = nextToken(st, "command");

                            final Command cmd = commands.get(initialPart
                                    .toUpperCase());
                            if (cmd != null) {
                                // CommandContext is passed where Command.execute expects a
                                // Logger2, so replies go back to whoever sent the command instead
                                // of to the local console.
                                cmd.execute(st, target);
                                return;
                            }

                            target.println("Unknown command: " + initialPart);
                        } catch (final ParseException e) {
                            // We have no "next token"
                            target.println("Missing command");
                        }
                    }
                };
        // A supplied Availability is handed to the factory as is; with null, the factory's own
        // default applies, as described in the Javadoc above.
        node = availability == null
                ? BoosterFactory.createBoosterNode(discovery, settings, executor)
                : BoosterFactory.createBoosterNode(discovery, settings, executor, availability);

        // Assign commands
        registerCommand(new CmdName());
        registerCommand(new CmdId());
        registerCommand(new CmdAdminPhone());
        registerCommand(new CmdAdminEmail());
        registerCommand(new CmdExt());
        registerCommand(new CmdInt());
        registerCommand(new CmdAllow());
        registerCommand(new CmdDeny());
        registerCommand(new CmdPeer());
        registerCommand(new CmdSecurity());
        registerCommand(new CmdSave());
        registerCommand(new CmdLicense());
        registerCommand(new CmdBoosters());
        registerCommand(new CmdEndpoints());
        registerCommand(new CmdRoute());
        registerCommand(new CmdRegister());
        registerCommand(new CmdUnreg());
        registerCommand(new CmdTopology());
        registerCommand(new CmdBounce());
        registerCommand(new CmdEnable());
        registerCommand(new CmdDisable());
        registerCommand(new CmdPurge());
        registerCommand(new CmdConnections());
        registerCommand(new CmdAdapters());
        registerCommand(new CmdConfig());
        registerCommand(new CmdInit());
        registerCommand(new CmdPush());
        registerCommand(new CmdExecOn());
        registerCommand(new CmdLoadMasterList());
        registerCommand(new CmdActivateMasterList());
        registerCommand(new CmdShowMasterList());
        registerCommand(new CmdTrace());
        registerCommand(new CmdNoTrace());
        registerCommand(new CmdMirror());
        registerCommand(new CmdPing());
        registerCommand(new CmdVersion());
        registerCommand(new CmdHelp());
        registerCommand(new CmdHelp2());
        registerCommand(new CmdHelpHidden());
        registerCommand(new CmdQuit());
        registerCommand(new CmdQuitHard());
        registerCommand(new CmdStat());
        registerCommand(new CmdReset());
        registerCommand(new CmdThreads());
        registerCommand(new CmdVerbose());
    }

    /**
     * Prints fixed help text that is not built from the command map. A new command shows up here
     * only if it is added by hand, and several registered commands, such as unreg, register and
     * on, are not listed.
     */
    private static void printHelp(final Logger2 target) {
        target.println("The following commands are available:");
        target.println("Short  Long                       Description");
        target.println("-----  ----                       -----------");
        target.println("N      name [<name>]              "
                + "Sets or displays booster name");
        target.println("       id [<id>]                  "
                + "Sets or displays booster id (1-255)");
        target.println("AP     adminphone [<phone#>]      "
                + "Sets or displays admin phone number");
        target.println("AE     adminemail [<email>]       "
                + "Sets or displays admin email address");
        target.println("       ext [<address>]            "
                + "Sets or displays external address setting,");
        target.println("                                  "
                + "e.g. ext 192.168.1.8:8801");
        target.println("       int [<address>]            "
                + "Sets or displays internal address setting,");
        target.println("                                  "
                + "e.g. int 192.168.1.8:8801");
        target.println("       allow [<range>]            "
                + "Sets or displays allowed leaf addresses,");
        target.println("                                  "
                + "e.g. allow 192.168.1.1-192.168.1.20");
        target.println("       deny [<range>]             "
                + "Sets or displays denied leaf addresses,");
        target.println("                                  "
                + "e.g. deny 192.168.1.8,192.168.1.12");
        target.println("       peer [<name> [<address>]]  "
                + "Sets or displays peer configuration,");
        target.println("                                  "
                + "e.g. peer Orlando 192.168.1.8:8801");
        target.println("       security [low|medium|high] "
                + "Sets or displays security level");
        target.println("       save [<filename>]          "
                + "Saves current configuration");
        target.println("       license                    "
                + "Displays current license");
        target.println("");
        target.println("B      boosters [<booster>]       "
                + "Lists all boosters or info for one booster");
        target.println("E      endpoints [<booster>]      "
                + "Lists Endpoints such as federates and RTIs");
        target.println("T      topology                   "
                + "Shows topology with boosters and endpoints");
        target.println("X      connections                "
                + "Shows connections");
        target.println("A      adapters                   "
                + "Shows available adapters");
        target.println("S      stat                       "
                + "Shows statistics");
        target.println("       route                      "
                + "Shows routes to all endpoints");
        target.println("C      config                     "
                + "Shows local configuration");
        target.println("I      init                       "
                + "Initializes booster");
        target.println("       purge <booster>            "
                + "Removes endpoints belonging to booster");
        target.println("       push                       "
                + "Sends updated peer list to connected peers");
        target.println("");
        target.println("       trace [< file>|console|off] "
                + "Starts or stops trace to file or console");
        target.println("       notrace                    "
                + "Stops trace of messages");
        target.println("       mirror [on|off]            "
                + "Mirrors all output to file");
        target.println("       ping [<booster>]           "
                + "Ping booster");
        target.println("V      version                    "
                + "Shows Booster version");
        target.println("H      help                       "
                + "Shows this help message");
        target.println("Q      quit                       "
                + "Quits the Booster and shuts down");
    }

    /**
     * Returns -1 both for text that is not a decimal int and for null, since Integer.parseInt
     * throws NumberFormatException in both cases. Example: "7" gives 7, "x7" gives -1. Callers
     * treat -1 as invalid, so a literal "-1" is rejected too.
     */
    private static int parseIntOrMinusOne(final String s) {
        int sid = -1;
        try {
            sid = Integer.parseInt(s);
        } catch (final NumberFormatException e) {
        }
        return sid;
    }

    /**
     * A missing token throws ParseException, but a token that is not a number returns -1 instead
     * of throwing, so callers must check the value.
     */
    private int nextInt(final StringTokenizer st, final String kind)
            throws ParseException {
        final String intString = nextToken(st, kind);
        return parseIntOrMinusOne(intString);
    }

    /**
     * The ParseException message reads "Missing " plus kind, and callers print it straight to the
     * user. The error offset is always 0.
     */
    private static String nextToken(final StringTokenizer st, final String kind)
            throws ParseException {
        if (st.hasMoreTokens()) {
            return st.nextToken();
        }
        throw new ParseException("Missing " + kind, 0);
    }

    /**
     * Order matters here. Logging config comes first so hasFileHandler sees the configured
     * handlers, and streams are captured before any mirroring replaces them. The license check
     * runs before a Booster is created, and the node only exists after the arguments are read.
     */
    public static void main(final String[] args) {
        Logging.init();

        Mirroring.install();

        // Only a warning: mirroring still goes ahead when no file handler is reachable from
        // std.stdout.
        if (!Mirroring.hasFileHandler()) {
            // We do no hard exit here, but at least we give a warning.
            System.out.println("Mirroring is not sent to file.");
        }

        // Check for service mode
        boolean serviceMode = false;
        boolean copyOutput = true;
        // First pass reads only the mode flags, because mirroring must be decided before the
        // license messages are printed. The second pass below skips these flags. Mirroring is on
        // by default, and the last of -copyout or -nocopyout wins; for example, "-nocopyout
        // -copyout" leaves it on.
        for (String arg : args) {
            if (arg.equals("-service")) {
                serviceMode = true;
                System.out.println("Running in service mode");
            }
            if (arg.equals("-copyout")) {
                copyOutput = true;
            }
            if (arg.equals("-nocopyout")) {
                copyOutput = false;
            }
        }

        if (copyOutput) {
            Mirroring.mirrorToLog();
        }

        // The restrictions check gets the hardware code from native code working on the machine
        // code. This class does not interpret the value itself.
        final LicenseManager.RestrictionsHelper helper = new LicenseManager.RestrictionsHelper() {
            @Override
            public long computeHardwareCode(long machineCode) {
                return NativeUtils.calc(machineCode);
            }
        };

        LicenseManager.loadLicense(false);
        boolean licenseOk = false;
        StringBuffer sb = new StringBuffer();
        // The three failure messages are ranked: expiry is reported first, then a machine
        // restriction error, then a generic invalid license. For example, an expired license that
        // also fails the machine check prints only the expiry line.
        if (LicenseManager.hasNoLicense()) {
            System.out.println("No active license found.");
        } else {
            final boolean licensed = LicenseManager.isProductLicensed();
            final boolean expired = LicenseManager.isLicenseExpired();
            final String restrictionError = LicenseManager
                    .checkRestrictions(helper);
            // checkRestrictions returns null when the machine passes and returns an error message
            // otherwise.
            final boolean machineValid = restrictionError == null;

            licenseOk = licensed && !expired && machineValid;

            if (!licenseOk) {
                // sb collects the same text as HTML markup, in parallel with the console messages.
                sb.append("<html>");
                System.out.println("");
                if (expired) {
                    System.out.println("The license has expired.");
                    sb.append("The license has expired.<br>");
                } else if (!machineValid) {
                    System.out.println(restrictionError);
                    sb.append(restrictionError + "<br>");
                } else {
                    System.out.println("Invalid license.");
                    sb.append("Invalid license.<br>");
                }

            }
        }

        // Without a valid license, main prints activation instructions and returns without
        // creating the node, so nothing starts.
        if (!licenseOk) {

            System.out.println("");
            System.out
                    .println("To activate a license, run the Acme Booster(tm) "
                            + "License Activator tool and then "
                            + "restart Booster(tm).");
            System.out.println("");
            System.out
                    .println("The Acme Booster(tm) License Activator tool "
                            + "requires that you ");
            System.out.println("- run as Administrator on Windows Vista, "
                    + "7 and 2008");
            System.out.println("- run as root on Linux and other Unix-like "
                    + "operating systems");
            System.out.println("");

            sb.append("<br>");
            sb.append("To activate a license, run the Acme Booster(tm) "
                    + "License Activator tool and then "
                    + "restart Booster(tm).<br>");
            sb.append("<br>");
            sb.append("The Booster License Activator tool "
                    + "requires that you <br>");
            sb.append("- run as Administrator on Windows Vista, "
                    + "7 and 2008<br>");
            sb.append("- run as root on Linux and other Unix-like "
                    + "operating systems<br>");
            sb.append("<br>");
            sb.append("</html>");

            // Only interactive runs wait here. readLine returns once a line ends or input is
            // closed, so a service start exits at once.
            if (!serviceMode) {
                System.out.println("Press any key to shut down Booster(tm).");
                {
                    System.out.println("");
                    final BufferedReader in = new BufferedReader(
                            new InputStreamReader(System.in));
                    try {
                        in.readLine();
                    } catch (final IOException e) {
                    }
                }
            }

            return;
        }
        // Reached only with a valid license; the license details are printed before the VM
        // options.
        LicenseManager.printLicense(System.out);

        // Print VM options
        System.out.println("VM Options: " + getVmOptions());

        String settingsFile = null;
        boolean initOnStart = true;
        final Logger booster = Logger.getLogger("se.zalvivex.booster");
        // Starts from the logger's configured level, which may be null and so inherit from its
        // parent. Without a -verbose flag, setLevel below leaves the level as it was.
        Level level = booster.getLevel();
        for (final String arg : args) {
            // Second pass over the arguments. Mode flags are skipped, -verbose and -target are
            // options, and any other argument is taken as the settings file, the last one winning.
            if (arg.equals("-noinit"))
                initOnStart = false;
            else if (arg.equals("-service") || arg.equals("-copyout") || arg.equals("-nocopyout")) {
                // Already handled above
            } else if (arg.startsWith("-verbose")) {
                // "-verbose" alone means INFO; "-verbose:fine" becomes FINE through Level.parse.
                // An unknown name prints a message and keeps the previous level. Any argument
                // starting with -verbose reaches this branch, including "-verbosex".
                final String[] split = arg.split(":");
                if (split.length > 1) {
                    final String lvlName = split[1].toUpperCase();
                    try {
                        level = Level.parse(lvlName);
                    } catch (final IllegalArgumentException e) {
                        System.out.println("Invalid logging level: "
                                + split[1]);
                    }
                } else {
                    level = Level.INFO;
                }
            } else if (arg.startsWith("-target")) {
                // The target is the text after the first colon, up to any later colon. "console"
                // in any case adds a console handler; anything else is given to FileHandler as its
                // file pattern.
                final String[] split = arg.split(":");
                if (split.length > 1) {
                    final String target = split[1];
                    if (target.equalsIgnoreCase("console")) {
                        booster.addHandler(new ConsoleHandler());
                        // The new console handler gets the same filter as the others, so mirrored
                        // STDOUT and STDERR records do not reach it.
                        Mirroring.attachConsoleHandlers(booster);
                    } else {
                        try {
                            booster.addHandler(new FileHandler(target));
                        } catch (final IOException e) {
                            System.out.println("Invalid log target: " + target);
                        }
                    }
                }
            } else
                settingsFile = arg;
        }

        // A system property overrides the settings file argument
        final String settingsFileProps = System.getProperty(
                "se.zalvivex.booster.SettingsFile", settingsFile);

        booster.setLevel(level);

        // With no settings file, a banner explains the situation and initOnStart is forced off. In
        // service mode the booster then only waits for quit, with the node left uninitialised.
        if (settingsFileProps == null) {
            if (serviceMode) {
                System.out.println();
                System.out
                        .println("    Acme Booster was started in SERVICE mode without");
                System.out.println("    a settings file (xml) specified.");
                System.out.println();
                System.out
                        .println("    Therefore it will not be able to get initialized.");
                System.out
                        .println("    The default settings file in service mode is 'boosterservice.xml'");
                System.out.println();
            } else {
                System.out.println();
                System.out
                        .println("    Acme Booster was started in INTERACTIVE mode without");
                System.out.println("    a settings file (xml) specified.");
                System.out.println();
                System.out
                        .println("    Therefore it has not yet been initialized.");
                System.out
                        .println("    It can be initialized from here on using commands for configuration,");
                System.out
                        .println("    but in case you already have a prepared settings file you are advised");
                System.out
                        .println("    to start Acme Booster using the following command:");
                System.out.println();
                System.out.println("      AcmeBooster [settings file name]");
                System.out.println();
                System.out
                        .println("    When deploying a booster without the need for user interaction,");
                System.out
                        .println("    it is recommended running it in SERVICE mode.");
                System.out
                        .println("    (See the User's Guide for further details about service mode)");
                System.out.println();
            }
            initOnStart = false;
        } else {
            System.out.println("Using settings file: "
                    + new File(settingsFileProps).getAbsolutePath());
        }

        // The constructor loads settings and builds the node; run then blocks until the program
        // finishes.
        final Booster app = new Booster(settingsFileProps, initOnStart,
                serviceMode);

        app.run();
    }

    /**
     * Joins the JVM input arguments with single spaces. With no arguments it returns an empty
     * string. Example: [-Xmx512m, -Dx=1] gives "-Xmx512m -Dx=1".
     */
    private static String getVmOptions() {
        final RuntimeMXBean mxb = ManagementFactory.getRuntimeMXBean();
        final List<String> jvmArgs = mxb.getInputArguments();

        final StringBuilder sb = new StringBuilder();
        final Iterator<String> it = jvmArgs.iterator();
        if (it.hasNext()) {
            sb.append(toStringOrNull(it.next()));

            while (it.hasNext()) {
                sb.append(" ");
                sb.append(toStringOrNull(it.next()));
            }
        }

        return sb.toString();
    }

    private static String toStringOrNull(final Object o) {
        if (o != null)
            return o.toString();
        else
            return "(null)";
    }

    /**
     * Hands the settings to the node and, on success, reports the connection points and configured
     * peers before starting it. A configuration error prints the message and returns without
     * calling start. Used at startup when initOnStart is set and by the init command.
     */
    private void initialize() {
        try {
            node.init(settings);
        } catch (final BoosterConfigurationException e) {
            System.out.println(e.getMessage());
            System.out.println("Failed to initialize Booster with "
                    + settingsFile);
            return;
        }
        final String name = node.getName();
        System.out.println("Booster " + name + " initialized");
        System.out.println("LAN connection point: "
                + node.getLanConnectionPointAddress());
        System.out.println("WAN connection point: "
                + node.getWanConnectionPointAddress());

        // Peers come from the node after init, so this lists what the node actually accepted from
        // the settings.
        final Set<PeerBooster> peerBoosters = node.getBoosterPeers();
        for (final PeerBooster peerBooster : peerBoosters) {
            System.out.println("Booster " + peerBooster.getName() + " ("
                    + peerBooster.getAddressString() + ") added to booster list");
        }

        System.out.println();

        node.start();
    }

    /**
     * Deletes endpoints that match a regular expression, optionally limited to orphans. The filter
     * is matched against the text from describe, so id, type, description and address can all
     * match, not just the nickname. Matches are shown as a table and deleted after confirmation
     * unless -y is given.
     */
    private final class CmdUnreg implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            String pattern = null;
            boolean doDelete = false;
            boolean orphansOnly = false;
            while (commandLine.hasMoreTokens()) {
                final String token = commandLine.nextToken();
                // -help prints usage and returns at once, even if other options came before it.
                if (token.equalsIgnoreCase("-help")
                        || token.equalsIgnoreCase("-h")) {
                    target.println("Usage: unreg [options] [filter]");
                    target.println("  Options:");
                    target.println("    -y             "
                            + "Execute without prompting for confirmation");
                    target.println("    -orphans       "
                            + "Select orphan endpoints");
                    target.println("    filter         Regexp filter");
                    return;
                }

                else if (token.equalsIgnoreCase("-y")) {
                    doDelete = true;
                } else if (token.equalsIgnoreCase("-orphans")) {
                    orphansOnly = true;
                } else {
                    // Each plain token replaces the pattern, so only the last one counts. It is
                    // wrapped to match anywhere in the text and used as raw regex syntax. Example:
                    // "fed" becomes ".*(fed).*".
                    pattern = ".*(" + token + ").*";
                }
            }

            // Unlike route and endpoints, there is no match-everything default, so a filter must
            // be given.
            if (pattern == null) {
                target.println("Please specify pattern to identify "
                        + "endpoint(s)");
                return;
            }

            Pattern compiledPattern = null;
            try {
                // Matching ignores case. A bad expression is reported and nothing is deleted.
                compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                target.println("Regex syntax error: " + e.getMessage());
                return;
            }

            final Set<PeerBooster> peerBoosters = node.getBoosterPeers();
            // Holds this booster's id and the ids of all known peers. An endpoint whose booster
            // part is not in this set counts as an orphan.
            final Set<Integer> ownIds = new HashSet<Integer>();
            ownIds.add(node.getBoosterId());
            for (final PeerBooster pb : peerBoosters) {
                ownIds.add(pb.getBoosterId());
            }

            final Collection<EndpointInfo> internalEndpoints = node
                    .getInternalEndpoints();
            final Collection<EndpointInfo> externalEndpoints = node
                    .getExternalEndpoints();

            final Collection<EndpointInfo> matchingEndpoints = new ArrayList<EndpointInfo>();

            // Internal endpoints are taken only when owned by this booster, and never with
            // -orphans. This booster's id is always in ownIds, so such an endpoint could not be an
            // orphan anyway.
            for (final EndpointInfo info : internalEndpoints) {
                final int boosterId = BoosterConfig
                        .getBoosterPart(info.getId());
                if (boosterId == node.getBoosterId() && !orphansOnly
                        && compiledPattern.matcher(describe(info)).matches()) {
                    matchingEndpoints.add(info);
                }
            }
            for (final EndpointInfo info : externalEndpoints) {
                final int boosterId = BoosterConfig
                        .getBoosterPart(info.getId());

                // External endpoints owned by another booster match, and with -orphans only those
                // whose owner is unknown.
                if (boosterId != node.getBoosterId()
                        && (!orphansOnly || !ownIds.contains(boosterId))
                        && compiledPattern.matcher(describe(info)).matches()) {
                    matchingEndpoints.add(info);
                }
            }

            if (matchingEndpoints.isEmpty()) {
                if (orphansOnly) {
                    target.println("No orphan endpoints matching \""
                            + pattern + "\"");
                } else {
                    target.println("No endpoints matching \"" + pattern + "\"");
                }
                return;
            }

            target.println("Matching endpoints");
            final String[] columnHeaders = new String[] { "right:Owner", "Id",
                    "Name", "Route", "Home address" };
            final List<Object[]> rows = new ArrayList<Object[]>();
            for (final EndpointInfo info : matchingEndpoints) {
                rows.add(toRow(info));
            }

            // Sorted on column 0, the owning booster id, before printing.
            HexDump.sortRows(rows, 0);
            HexDump.printTable(columnHeaders, rows, target.getOutputStream());

            // -y skips the question. Otherwise the target's confirm decides; the console version
            // accepts only yes or y.
            boolean confirmed = doDelete;
            if (!doDelete)
                confirmed = target.confirm("Delete these endpoints (y/n)? ");

            if (confirmed) {
                node.unregisterEndpoints(matchingEndpoints);
                target.println("Endpoints deleted");
            }

        }

        /**
         * Builds the text the unreg filter is matched against. It holds the formatted id, then
         * nickname(type), description, and address(hop count).
         */
        private String describe(final EndpointInfo info) {
            final String type = node.getTypeName(info);

            String fullId = BoosterConfig.formatEndpointId(info.getId());

            fullId += " " + info.getNickname() + "(" + type + ") "
                    + info.getDescription() + " " + info.getAddress() + "("
                    + info.getHopCount() + ")";

            return fullId;
        }

        /**
         * Builds one table row in the header order: owner, formatted id, nickname, address with
         * hop count, home address.
         */
        private static Object[] toRow(final EndpointInfo info) {
            final Object[] row = new Object[5];
            row[0] = BoosterConfig.getBoosterPart(info.getId());
            row[1] = BoosterConfig.formatEndpointId(info.getId());
            row[2] = info.getNickname();
            row[3] = info.getAddress().toString() + "("
                    + info.getHopCount() + ")";
            row[4] = info.getHomeAddress();

            return row;
        }

        @Override
        public String getName() {
            return "unreg";
        }

        @Override
        public String getAlias() {
            return "unreg";
        }

    }

    /**
     * Lists external endpoints as a routing table. Only endpoints owned by other boosters are
     * shown, unless -vv also includes this booster's own. -v and -showId are accepted and change
     * nothing. The filter is matched against the nickname only.
     */
    private final class CmdRoute implements Command {
        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {

            String pattern = ".*";
            boolean showInternal = false;
            int sortCol = 0;
            while (commandLine.hasMoreTokens()) {
                final String token = commandLine.nextToken();
                if (token.equalsIgnoreCase("-help")
                        || token.equalsIgnoreCase("-h")) {
                    target.println("Usage: route [options] [filter]");
                    target.println("  Options:");
                    target.println("    -verbose|-v    Verbose mode");
                    target.println("    -vv            Very verbose mode");
                    target.println("    -sort:<N>      Sort on column N");
                    target.println("    filter         Regexp filter");
                    return;
                } else if (token.equalsIgnoreCase("-verbose")
                        || token.equalsIgnoreCase("-v")) {
                    // Accepted, but has no effect here
                } else if (token.equalsIgnoreCase("-vv")) {
                    showInternal = true;
                } else if (token.startsWith("-sort:")) {
                    // "-sort:" is matched case-sensitively, unlike the other options. Example:
                    // "-sort:2" sorts on Name, while "-sort:x" gives -1, which is passed on to
                    // sortRows as is.
                    sortCol = parseIntOrMinusOne(token.substring("-sort:"
                            .length()));
                }

                else if (token.equalsIgnoreCase("-showId")) {
                    // Accepted, but has no effect here
                }

                else {
                    pattern = ".*(" + token + ").*";
                }
            }

            Pattern compiledPattern = null;
            try {
                compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                target.println("Regex syntax error: " + e.getMessage());
                return;
            }

            final String[] columnHeaders = new String[] { "right:Owner", "Id",
                    "Name", "Route", "Home address" };

            final Collection<EndpointInfo> externalEndpoints = node
                    .getExternalEndpoints();

            final List<Object[]> externalRows = new ArrayList<Object[]>();

            for (final EndpointInfo info : externalEndpoints) {
                final int boosterId = BoosterConfig
                        .getBoosterPart(info.getId());
                // External endpoints with this booster's id are hidden unless -vv is given.
                if (showInternal || boosterId != node.getBoosterId()) {
                    final String nickname = info.getNickname();
                    if (compiledPattern.matcher(nickname).matches()) {
                        externalRows.add(toRow(info));
                    }
                }
            }

            HexDump.sortRows(externalRows, sortCol);
            HexDump.printTable(columnHeaders, externalRows, target.getOutputStream());
        }

        /**
         * Same row layout as the other endpoint tables, so all of them share one header array.
         */
        private static Object[] toRow(final EndpointInfo info) {
            final Object[] row = new Object[5];
            row[0] = BoosterConfig.getBoosterPart(info.getId());
            row[1] = BoosterConfig.formatEndpointId(info.getId());
            row[2] = info.getNickname();
            row[3] = info.getAddress().toString() + "("
                    + info.getHopCount() + ")";
            row[4] = info.getHomeAddress();

            return row;
        }

        @Override
        public String getName() {
            return "route";
        }

        @Override
        public String getAlias() {
            return "route";
        }

    }

    /**
     * Lists endpoints filtered by nickname. -orphans takes precedence over -v and -vv, which in
     * turn switch to listAll. With neither, the table shows this booster's internal endpoints
     * followed by other boosters' external ones.
     */
    private final class CmdEndpoints implements Command {
        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {

            String pattern = ".*";
            boolean showHomeAddress = false;
            boolean showInternal = false;
            boolean showOrphans = false;
            int sortCol = 0;
            while (commandLine.hasMoreTokens()) {
                final String token = commandLine.nextToken();
                if (token.equalsIgnoreCase("-help")
                        || token.equalsIgnoreCase("-h")) {
                    target.println("Usage: e|endpoints [options] [filter]");
                    target.println("  Options:");
                    target.println("    -verbose|-v    Verbose mode");
                    target.println("    -vv            Very verbose mode");
                    target.println("    -sort:<N>      Sort on column N");
                    target.println("    -orphans       List orphan endpoints");
                    target.println("    filter         Regexp filter");
                    return;
                } else if (token.equalsIgnoreCase("-verbose")
                        || token.equalsIgnoreCase("-v")) {
                    // -v and -vv both set this flag, and the flag is what sends the listing to
                    // listAll further down.
                    showHomeAddress = true;
                } else if (token.equalsIgnoreCase("-vv")) {
                    showHomeAddress = true;
                    showInternal = true;
                } else if (token.startsWith("-sort:")) {
                    sortCol = parseIntOrMinusOne(token.substring("-sort:"
                            .length()));
                }

                else if (token.equalsIgnoreCase("-showId")) {
                    // Accepted, but has no effect here
                }

                else if (token.equalsIgnoreCase("-orphans")) {
                    showOrphans = true;
                } else {
                    // The last plain token wins and becomes a match-anywhere, case-insensitive
                    // regex.
                    pattern = ".*(" + token + ").*";
                }
            }

            Pattern compiledPattern = null;
            try {
                compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                target.println("Regex syntax error: " + e.getMessage());
                return;
            }

            // Orphan listing wins over the verbose options because it is checked first.
            if (showOrphans) {
                listOrphans(sortCol, target, pattern);
                return;
            }
            if (showHomeAddress) {
                listAll(sortCol, target, pattern);
                return;
            }
            final Collection<EndpointInfo> internalEndpoints = node
                    .getInternalEndpoints();
            final Collection<EndpointInfo> externalEndpoints = node
                    .getExternalEndpoints();

            // Display list of endpoints
            final String[] columnHeaders = new String[] { "right:Owner", "Id",
                    "Name", "Route", "Home address" };
            final List<Object[]> internalRows = new ArrayList<Object[]>();

            for (final EndpointInfo info : internalEndpoints) {
                final int boosterId = BoosterConfig
                        .getBoosterPart(info.getId());
                // Internal endpoints owned by other boosters are left out of the default listing.
                if (showInternal || boosterId == node.getBoosterId()) {
                    final String nickname = info.getNickname();
                    if (compiledPattern.matcher(nickname).matches()) {
                        internalRows.add(toRow(info));
                    }
                }
            }
            for (final EndpointInfo info : externalEndpoints) {
                final int boosterId = BoosterConfig
                        .getBoosterPart(info.getId());
                if (showInternal || boosterId != node.getBoosterId()) {
                    final String nickname = info.getNickname();
                    if (compiledPattern.matcher(nickname).matches()) {
                        internalRows.add(toRow(info));
                    }
                }
            }

            HexDump.sortRows(internalRows, sortCol);
            HexDump.printTable(columnHeaders, internalRows, target.getOutputStream());
        }

        /**
         * Prints two tables, orphans among internal endpoints and orphans among external ones. An
         * orphan is an endpoint whose booster part is neither this booster nor a known peer. The
         * caller has already checked the pattern, so compiling it again here does not throw.
         */
        private void listOrphans(final int sortCol, final Logger2 target,
                final String pattern) {

            final Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);

            final Set<PeerBooster> peerBoosters = node.getBoosterPeers();
            final Set<Integer> ownIds = new HashSet<Integer>();
            ownIds.add(node.getBoosterId());
            for (final PeerBooster pb : peerBoosters) {
                ownIds.add(pb.getBoosterId());
            }

            // A HashSet, so order is arbitrary until sortRows orders the table.
            final Set<EndpointInfo> internalOrphans = new HashSet<EndpointInfo>();
            final Collection<EndpointInfo> internalEndpoints = node
                    .getInternalEndpoints();
            for (final EndpointInfo info : internalEndpoints) {
                if (compiledPattern.matcher(info.getNickname()).matches()) {
                    final int boosterId = BoosterConfig.getBoosterPart(info
                            .getId());
                    if (!ownIds.contains(boosterId)) {
                        internalOrphans.add(info);
                    }
                }
            }

            final Set<EndpointInfo> externalOrphans = new HashSet<EndpointInfo>();
            final Collection<EndpointInfo> externalEndpoints = node
                    .getExternalEndpoints();
            for (final EndpointInfo info : externalEndpoints) {
                if (compiledPattern.matcher(info.getNickname()).matches()) {
                    final int boosterId = BoosterConfig.getBoosterPart(info
                            .getId());

                    if (!ownIds.contains(boosterId)) {
                        externalOrphans.add(info);
                    }
                }
            }

            target.println("Internal orphans");
            final String[] columnHeaders = new String[] { "right:Owner", "Id",
                    "Name", "Route", "Home address" };
            final List<Object[]> rows = new ArrayList<Object[]>();
            for (final EndpointInfo info : internalOrphans) {
                rows.add(toRow(info));
            }

            HexDump.sortRows(rows, sortCol);
            HexDump.printTable(columnHeaders, rows, target.getOutputStream());

            target.println("External orphans");
            // The row list is reused for the second table; it is cleared only after the first
            // table is printed.
            rows.clear();
            for (final EndpointInfo info : externalOrphans) {
                rows.add(toRow(info));
            }

            HexDump.sortRows(rows, sortCol);
            HexDump.printTable(columnHeaders, rows, target.getOutputStream());

        }

        /**
         * Same filtering as the default path of execute: this booster's internal endpoints, then
         * other boosters' external ones, matched on nickname and sorted on the requested column.
         */
        private void listAll(final int sortCol, final Logger2 target,
                final String pattern) {

            final Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);

            final Collection<EndpointInfo> internalEndpoints = node
                    .getInternalEndpoints();
            final Collection<EndpointInfo> externalEndpoints = node
                    .getExternalEndpoints();

            // Display list of endpoints
            final String[] columnHeaders = new String[] { "right:Owner", "Id",
                    "Name", "Route", "Home address" };
            final List<Object[]> rows = new ArrayList<Object[]>();

            for (final EndpointInfo info : internalEndpoints) {
                final int boosterId = BoosterConfig
                        .getBoosterPart(info.getId());
                if (boosterId == node.getBoosterId()) {
                    final String nickname = info.getNickname();
                    if (compiledPattern.matcher(nickname).matches()) {
                        rows.add(toRow(info));
                    }
                }
            }
            for (final EndpointInfo info : externalEndpoints) {
                final int boosterId = BoosterConfig
                        .getBoosterPart(info.getId());
                if (boosterId != node.getBoosterId()) {
                    final String nickname = info.getNickname();
                    if (compiledPattern.matcher(nickname).matches()) {
                        rows.add(toRow(info));
                    }
                }
            }

            HexDump.sortRows(rows, sortCol);
            HexDump.printTable(columnHeaders, rows, target.getOutputStream());

        }

        private static Object[] toRow(final EndpointInfo info) {
            final Object[] row = new Object[5];
            row[0] = BoosterConfig.getBoosterPart(info.getId());
            row[1] = BoosterConfig.formatEndpointId(info.getId());

            row[2] = info.getNickname();
            row[3] = info.getAddress().toString() + "("
                    + info.getHopCount() + ")";
            row[4] = info.getHomeAddress();

            return row;
        }

        @Override
        public String getName() {
            return "endpoints";
        }

        @Override
        public String getAlias() {
            return "e";
        }

    }

    /**
     * Prints the long version string from BoosterConfig.
     */
    private final class CmdVersion implements Command {
        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            target.println(BoosterConfig.LONG_VERSION);
        }

        @Override
        public String getName() {
            return "version";
        }

        @Override
        public String getAlias() {
            return "v";
        }
    }

    /**
     * Dumps a snapshot of every live thread's stack to the target writer.
     */
    private final class CmdThreads implements Command {
        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            final Map<Thread, StackTraceElement[]> traces = Thread
                    .getAllStackTraces();
            final PrintWriter out = target.getOutputStream();

            // Holding the writer's monitor keeps the dump in one piece for other code that also
            // synchronizes on this writer.
            synchronized (out) {
                for (final Map.Entry<Thread, StackTraceElement[]> entry : traces
                        .entrySet()) {

                    out.println(entry.getKey());
                    final StackTraceElement[] stes = entry.getValue();

                    for (int si = 0; si < stes.length; si++)
                        out.println("\tat " + stes[si]);
                }
            }
        }

        @Override
        public String getName() {
            return "threads";
        }

        @Override
        public String getAlias() {
            return "threads";
        }
    }

    /**
     * Shows the loaded master list. "No masterlist" (null) and "empty" are reported differently,
     * then each entry is printed as name, address.
     */
    private final class CmdShowMasterList implements Command {
        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {

            final Set<PeerInfo> masterlist = node.getMasterlist();
            if (masterlist == null) {
                target.println("No masterlist is available.");
                return;
            }
            if (masterlist.size() == 0) {
                target.println("Masterlist is empty");
                return;
            }
            target.println("Masterlist (" + masterlist.size() + " entries)");
            for (final PeerInfo peerInfo : masterlist) {
                target.println(peerInfo._name + ", " + peerInfo._address);
            }
            target.println();
        }

        @Override
        public String getName() {
            return "showmasterlist";
        }

        @Override
        public String getAlias() {
            return "sml";
        }
    }

    /**
     * Activates the master list loaded earlier. A configuration error from the node is printed and
     * does not end the command.
     */
    private final class CmdActivateMasterList implements Command {
        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            try {
                node.activateMasterList();
            } catch (final BoosterConfigurationException e) {
                target.println("Error in master list: " + e.getMessage());
            }
        }

        @Override
        public String getName() {
            return "activatemasterlist";
        }

        @Override
        public String getAlias() {
            return "aml";
        }
    }

    /**
     * Reads a master list file into a set and hands it to the node. It is only activated later by
     * activatemasterlist.
     */
    private final class CmdLoadMasterList implements Command {
        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            if (!commandLine.hasMoreTokens()) {
                target.println("Missing filename");
                return;
            }
            // nextToken("") switches to an empty delimiter set, so the whole rest of the line,
            // spaces included, becomes the file name, then trimmed. Example: "lml my list.txt"
            // gives "my list.txt".
            final String filename = commandLine.nextToken("").trim();
            BufferedReader reader = null;
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(filename);
                reader = new BufferedReader(fileReader);
                final Set<PeerInfo> masterlist = readMasterList(reader);
                node.loadMasterList(masterlist);

            } catch (final FileNotFoundException e) {
                target.println("Cannot find master list file " + filename
                        + ".");
            } catch (final IOException e) {
                target.println("Failed to load master list from " + filename
                        + ".");
            } finally {
                // Both readers are closed in finally, whether reading succeeded or failed.
                IoUtils.closeQuietly(reader);
                IoUtils.closeQuietly(fileReader);
            }
        }

        @Override
        public String getName() {
            return "loadmasterlist";
        }

        @Override
        public String getAlias() {
            return "lml";
        }

        /**
         * Each line is "name,address"; both parts are trimmed and any fields after the second are
         * ignored. Lines without a comma, including blank lines, are skipped. Example: "Alpha ,
         * host:8801" gives name "Alpha" and address "host:8801".
         */
        private Set<PeerInfo> readMasterList(final BufferedReader reader)
                throws IOException {
            String line;
            final Set<PeerInfo> masterlist = new HashSet<PeerInfo>();
            while ((line = reader.readLine()) != null) {
                final String[] entry = line.split(",");
                if (entry.length < 2)
                    continue;
                final String name = entry[0].trim();
                final String address = entry[1].trim();
                masterlist.add(new PeerInfo(name, address));
            }
            return masterlist;
        }
    }

    /**
     * Asks the node to send its hello, the updated peer list, to connected peers. It takes no
     * arguments.
     */
    private final class CmdPush implements Command {
        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            node.sendHelloToPeers();
        }

        @Override
        public String getName() {
            return "push";
        }

        @Override
        public String getAlias() {
            return "push";
        }
    }

    /**
     * Runs the same initialize used at startup, so settings edited at the config prompt take
     * effect here.
     */
    private final class CmdInit implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            initialize();
        }

        @Override
        public String getName() {
            return "init";
        }

        @Override
        public String getAlias() {
            return "i";
        }
    }

    /**
     * Prints each internal and external connection as padded local and remote addresses, followed
     * by the state and internal state. Only the first argument is examined. -help matches in any
     * case, -v only in lower case.
     */
    private final class CmdConnections implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            boolean verbose = false;
            if (commandLine.hasMoreTokens()) {
                final String option = commandLine.nextToken();
                if (option.equalsIgnoreCase("-help")
                        || option.equalsIgnoreCase("-h")) {
                    target.println("Usage: x|connections [options]");
                    target.println("  Options:");
                    target.println("    -verbose|-v    Verbose mode");
                    return;
                }

                if (option.equals("-verbose") || option.equals("-v")) {
                    verbose = true;
                }
            }
            target.println("Internal Connections");

            final Collection<ConnectionInfo> internalConnections = node
                    .getInternalConnections();
            for (final ConnectionInfo info : internalConnections) {
                // Both addresses are padded to 20 characters so the state columns line up for
                // typical host:port values.
                target.println(HexDump.pad(info.getLocalAddress(), 20)
                        + " " + HexDump.pad(info.getRemoteAddress(), 20)
                        + "  " + info.getState() + "  "
                        + info.getInternalState());

                if (verbose) {
                    target.println("   " + info.getCapabilities());
                }
            }

            target.println("External Connections");

            final Collection<ConnectionInfo> externalConnections = node
                    .getExternalConnections();
            for (final ConnectionInfo info : externalConnections) {
                target.println(HexDump.pad(info.getLocalAddress(), 20)
                        + " " + HexDump.pad(info.getRemoteAddress(), 20)
                        + "  " + info.getState() + "  "
                        + info.getInternalState());

                if (verbose) {
                    target.println("   " + info.getCapabilities());
                }
            }
        }

        @Override
        public String getName() {
            return "connections";
        }

        @Override
        public String getAlias() {
            return "x";
        }
    }

    /**
     * Prints this booster, then a leaf line for each internal connection with the endpoints at
     * that leaf's address, then each peer with the external endpoints it owns.
     */
    private final class CmdTopology implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {

            target.println("Topology");

            final long now = System.currentTimeMillis();

            int vleafCount = 0;

            // Begin with the local node
            final String nodeName = node.getName();

            final VNodeAddress lanAddress = node.getLanConnectionPointAddress();

            target.println(nodeName + " @ " + lanAddress);

            final Collection<ConnectionInfo> internalConnections = node
                    .getInternalConnections();

            final Collection<EndpointInfo> internalEndpoints = node
                    .getInternalEndpoints();

            for (final ConnectionInfo conn : internalConnections) {

                // We now assume every connection is a leaf.
                final VNodeAddress address = conn.getRemoteAddress();

                // Leaves are numbered from 0 in connection order and named after this booster.
                // Example: a booster called Hub with two connections shows Hub-0 and Hub-1.
                target.println("  Leaf: " + nodeName + "-" + vleafCount
                        + " @ " + address);
                ++vleafCount;

                for (final EndpointInfo endpoint : internalEndpoints) {
                    // An endpoint belongs to the leaf whose remote address equals the endpoint's
                    // address, so every connection scans all internal endpoints.
                    if (endpoint.getAddress().equals(address)) {
                        final String typeName = node.getTypeName(endpoint);
                        target.println("    Endpoint: "
                                + endpoint.getNickname() + "(" + typeName + ")");
                    }
                }
            }

            final Set<PeerBooster> peers = node.getBoosterPeers();

            final Collection<EndpointInfo> externalEndpoints = node
                    .getExternalEndpoints();

            for (final PeerBooster pb : peers) {

                final long ago = pb.getLastStatusChange();
                final long delta = now - ago;
                final long deltaSecs = delta / 1000;
                final String upDuration = deltaSecs / (24 * 3600) + "d"
                        + (deltaSecs % (24 * 3600)) / 3600 + "h"
                        + (deltaSecs % 3600) / 60 + "m";

                target.println(pb.getName() + " @ "
                        + pb.getResolvedAddress());

                for (final EndpointInfo endpoint : externalEndpoints) {
                    // An external endpoint is listed under the peer whose id equals the endpoint's
                    // booster part.
                    if (BoosterConfig.getBoosterPart(endpoint.getId()) == pb.getBoosterId()) {
                        final String typeName = node.getTypeName(endpoint);
                        target.println("  Endpoint: "
                                + endpoint.getNickname() + "(" + typeName + ")");
                    }
                }
            }
        }

        @Override
        public String getName() {
            return "topology";
        }

        @Override
        public String getAlias() {
            return "t";
        }

    }

    /**
     * Removes the endpoints of one booster, named either by peer name or by numeric id. A name is
     * tried first, so a peer literally named "5" wins over booster id 5. A token that is neither a
     * known name nor a number is rejected.
     */
    private final class CmdPurge implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            if (commandLine.hasMoreTokens()) {
                final String arg = commandLine.nextToken();
                final PeerBooster peer = node.getBoosterPeer(arg);
                if (peer == null) {
                    final int id = parseIntOrMinusOne(arg);
                    if (id == -1) {
                        target.println("Unknown peer: " + arg);
                        return;
                    }
                    target.println("Purging " + id);
                    node.purgeEndpoints(id);
                } else {
                    target.println("Purging " + arg + " ["
                            + peer.getResolvedAddress() + "]");
                    node.purgeEndpoints(peer.getBoosterId());
                }
            } else {
                target.println("Please specify name of peer booster to purge");
            }
        }

        @Override
        public String getName() {
            return "purge";
        }

        @Override
        public String getAlias() {
            return "purge";
        }
    }

    /**
     * Disables a known peer by exact name lookup through the node. An unknown name prints a
     * message and changes nothing.
     */
    private final class CmdDisable implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            if (commandLine.hasMoreTokens()) {
                final String name = commandLine.nextToken();
                final PeerBooster peer = node.getBoosterPeer(name);
                if (peer == null) {
                    target.println("Unknown peer: " + name);
                    return;
                }
                target.println("Disabling " + name + " ["
                        + peer.getResolvedAddress() + "]");
                node.disable(peer);
            } else {
                target.println("Please specify name of peer booster to disable");
            }
        }

        @Override
        public String getName() {
            return "disable";
        }

        @Override
        public String getAlias() {
            return "disable";
        }
    }

    /**
     * Enables a peer found by name. This is the counterpart of disable, with the same lookup and
     * messages.
     */
    private final class CmdEnable implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            if (commandLine.hasMoreTokens()) {
                final String name = commandLine.nextToken();
                final PeerBooster peer = node.getBoosterPeer(name);
                if (peer == null) {
                    target.println("Unknown peer: " + name);
                    return;
                }
                target.println("Enabling " + name + " ["
                        + peer.getResolvedAddress() + "]");
                node.enable(peer);
            } else {
                target.println("Please specify name of peer booster to enable");
            }
        }

        @Override
        public String getName() {
            return "enable";
        }

        @Override
        public String getAlias() {
            return "enable";
        }
    }

    /**
     * Registered as "disconnect", both as name and alias. It asks the node to drop its connection
     * to the named peer.
     */
    private final class CmdBounce implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            if (commandLine.hasMoreTokens()) {
                final String name = commandLine.nextToken();
                final PeerBooster peer = node.getBoosterPeer(name);
                if (peer == null) {
                    target.println("Unknown peer: " + name);
                    return;
                }
                target.println("Bouncing " + name + " ["
                        + peer.getResolvedAddress() + "]");
                node.disconnect(peer);
            } else {
                target.println("Please specify name of peer booster to "
                        + "bounce");
            }
        }

        @Override
        public String getName() {
            return "disconnect";
        }

        @Override
        public String getAlias() {
            return "disconnect";
        }
    }

    /**
     * Sends four pings one after another and prints one line per reply. Long.MIN_VALUE from the
     * node is shown as not connected, Long.MAX_VALUE as a timeout, and any other value as a
     * round-trip time in milliseconds.
     */
    private final class CmdPing implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            if (commandLine.hasMoreTokens()) {
                final String name = commandLine.nextToken();
                final PeerBooster peer = node.getBoosterPeer(name);
                if (peer == null) {
                    target.println("Unknown peer: " + name);
                    return;
                }
                target.println("Pinging " + name + " ["
                        + peer.getResolvedAddress() + "]");
                final long times[] = new long[4];
                for (int i = 0; i < times.length; i++) {
                    // Errors are caught per attempt, so an IOException or an interrupt on one ping
                    // still lets the remaining attempts run.
                    try {
                        times[i] = node.ping(peer);
                        if (times[i] == Long.MIN_VALUE)
                            target.println("Reply from "
                                    + peer.getResolvedAddress() + ": "
                                    + "Not connected");
                        else if (times[i] == Long.MAX_VALUE)
                            target.println("Request timed out");
                        else
                            target.println("Reply from "
                                    + peer.getResolvedAddress() + ": "
                                    + times[i]
                                    + " ms");
                    } catch (final IOException e) {
                        target.println("Error sending ping: " + e.getMessage());
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                target.println("Please specify name of peer booster to ping");
            }
        }

        @Override
        public String getName() {
            return "ping";
        }

        @Override
        public String getAlias() {
            return "ping";
        }
    }

    /**
     * Lists boosters as a table with this booster on the first row, or prints details. Only the
     * first argument is read: -v prints details for every peer, and a plain word prints details
     * for peers whose names start with it, case-sensitively. Example: "b Or" matches Orlando and
     * Oregon.
     */
    private final class CmdBoosters implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            boolean verbose = false;
            int sortCol = 0;
            String filter = null;
            final Set<PeerBooster> boosters = node.getBoosterPeers();
            if (commandLine.hasMoreTokens()) {
                final String token = commandLine.nextToken();
                if (token.equalsIgnoreCase("-help")
                        || token.equalsIgnoreCase("-h")) {
                    target.println("Usage: b|boosters [options] [boosterName]");
                    target.println("  Options:");
                    target.println("    -verbose|-v    Verbose mode");
                    target.println("    -sort:<N>      Sort on column N");
                    target.println("    boosterName    Booster");
                    return;
                } else if (token.equals("-verbose") || token.equals("-v")) {
                    verbose = true;
                } else if (token.startsWith("-sort:")) {
                    sortCol = parseIntOrMinusOne(token.substring("-sort:"
                            .length()));
                } else {
                    filter = token;
                }
            }
            if (filter != null) {
                for (final PeerBooster peer : boosters) {
                    if (peer.getName().startsWith(filter)) {
                        printBooster(peer, target);
                    }
                }
                return;
            }
            final long now = System.currentTimeMillis();
            if (verbose) {
                for (final PeerBooster peer : boosters) {
                    printBooster(peer, target);
                    target.println();
                }
                return;
            }
            final String[] colheads = new String[] { "Id", "Name", "Ping",
                    "Route", "CX", "Uptime", "Tx/Rx (B/s)" };
            final List<String[]> rowData = new ArrayList<String[]>();

            final String[] row = new String[colheads.length];
            // The local row has no ping, connect count or uptime, so dashes fill those columns;
            // the route column uses the WAN connection point.
            row[0] = formatId(node.getBoosterId());
            row[1] = node.getName();
            row[2] = "-";
            row[3] = node.getWanConnectionPointAddress().toString();
            row[4] = "-";
            row[5] = "-";
            row[6] = "";
            rowData.add(row);

            for (final PeerBooster peer : boosters) {
                final Properties props = peer.getProperties();
                // The peer's id comes from its advertised properties. A missing or non-numeric
                // value shows as -1.
                final int id = parseIntOrMinusOne(props.getProperty(
                        "Booster.Id", "-1"));
                final long ago = peer.getLastStatusChange();
                final long delta = now - ago;
                final long deltaSecs = delta / 1000;
                // Time since the peer's last status change, split into days, hours and minutes.
                // Example: 93784 seconds is 1 day, 2 hours and 3 minutes, giving "001d02h03m".
                final String upDuration = String.format("%03dd%02dh%02dm",
                        deltaSecs / (24 * 3600), (deltaSecs % (24 * 3600))
                                / 3600, (deltaSecs % 3600) / 60);
                final String ping;
                // Ping is shown only when the status is exactly "Online"; any other status shows
                // Offline.
                if (peer.getStatus().equals("Online")) {
                    final long rtt = peer.getPingTime();
                    ping = formatPing(rtt);
                } else {
                    ping = "Offline";
                }

                // Total bytes over the 60-second report divided by 60 gives an average in bytes
                // per second. Example: a total of 120000 gives 2000.
                final String tx = String.valueOf(peer.getOutReport(60).total
                        / 60);
                final String rx = String.valueOf(peer.getInReport(60).total
                        / 60);

                rowData.add(new String[] { formatId(id), peer.getName(), ping,
                        peer.getAddressString(), peer
                                .getConnectCount()
                                + "", upDuration, tx + "/" + rx });
            }

            // -sort with a non-numeric value gives -1, and in that case sorting is skipped,
            // keeping the local row first.
            if (sortCol != -1) {
                HexDump.sortRows(rowData, sortCol);
            }
            HexDump.printTable(colheads, rowData, target.getOutputStream());
        }

        /**
         * Fewer digits are kept as the value grows. Examples: 850 gives "850ms", 1234 gives
         * "1.23s", 12345 gives "12.3s" and 123456 gives "123s". The fraction uses %02d in the
         * second range, so 1205 gives "1.20s".
         */
        private String formatPing(final long rtt) {
            if (rtt < 1000)
                return rtt + "ms";
            else if (rtt < 10000)
                return String.format("%d.%02ds", rtt / 1000,
                        (rtt % 1000) / 10);
            else if (rtt < 100000)
                return String.format("%d.%ds", rtt / 1000,
                        (rtt % 1000) / 100);
            else
                return String.format("%ds", rtt / 1000);
        }

        /**
         * Right-aligns in three characters, so ids up to 255 line up. Example: 7 becomes "  7".
         */
        private String formatId(final int id) {
            return String.format("%3d", id);
        }

        /**
         * Prints the peer's status fields and then every advertised property, in the Properties
         * table's own iteration order. Keys are cast to String.
         */
        private void printBooster(final PeerBooster peer, final Logger2 target) {
            target.println("Name:                " + peer.getName());
            target.println("Status:              " + peer.getStatus());
            target.println("Last update:         "
                    + new Date(peer.getLastBoosterUpdate()));
            target.println("Last remote update:  "
                    + new Date(peer.getLastBoosterUpdate()));
            target.println("Route:               " + peer.getAddressString());
            target.println("Capabilities:        " + peer.getCapabilities());
            final Properties props = peer.getProperties();
            final Set<?> keys = props.keySet();
            for (final Object key_object : keys) {
                final String key = (String) key_object;
                target.println(key + ": " + props.getProperty(key));
            }
        }

        @Override
        public String getName() {
            return "boosters";
        }

        @Override
        public String getAlias() {
            return "b";
        }
    }

    /**
     * Shows the in-memory settings, including edits not yet applied by init or written by save,
     * rather than the running node's state. Missing admin fields print "<missing>" and missing
     * ranges "<unspecified>"; security defaults to high.
     */
    private final class CmdConfig implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            final String boosterName = settings.getProperty("Name");
            final String boosterId = settings.getProperty("Booster.Id");
            final String adminPhone = settings.getProperty("Admin.phone",
                    "<missing>");
            final String adminEmail = settings.getProperty("Admin.email",
                    "<missing>");

            final String internalIp = settings.getProperty("Int.IP.host");
            final String internalPort = settings.getProperty("Int.IP.port");
            final String externalIp = settings.getProperty("Ext.IP.host");
            final String externalPort = settings.getProperty("Ext.IP.port");
            final String allowedRange = settings.getProperty("LeafIP.allow",
                    "<unspecified>");
            final String deniedRange = settings.getProperty("LeafIP.deny",
                    "<unspecified>");
            final String security = settings.getProperty("Security.level",
                    "high");

            // 1. Booster data
            target.println("Booster name:       " + boosterName);
            target.println("Booster id:         " + boosterId);
            target.println("Admin phone number: " + adminPhone);
            target.println("Admin email:        " + adminEmail);

            if (internalIp == null)
                target.println("No internal address specified.");
            else
                target.println("Internal address:   " + internalIp
                        + ":" + internalPort);

            if (externalIp == null)
                target.println("No external address specified.");
            else
                target.println("External address:   " + externalIp
                        + ":" + externalPort);

            target.println("Allowed range:      " + allowedRange);
            target.println("Denied range:       " + deniedRange);
            target.println("Security level:     " + security);

            // 2. Peer boosters
            target.println("Peer boosters");

            // Peers are stored as booster1.name, booster2.name and so on. The scan stops at the
            // first missing index, so with booster1 and booster3 only booster1 is listed.
            for (int i = 1;; ++i) {
                final String prefix = "booster" + i;
                final String name = settings.getProperty(prefix
                        + ".name");
                if (name == null)
                    break;
                final String address = settings.getProperty(prefix
                        + ".address");
                target.println("  " + name + " @ " + address);
            }

        }

        @Override
        public String getName() {
            return "config";
        }

        @Override
        public String getAlias() {
            return "c";
        }
    }

    /**
     * Sets a java.util.logging level: "verbose" alone sets INFO on the booster logger, "verbose
     * fine" sets FINE, and "verbose fine other.name" sets FINE on that named logger. Only the
     * logger level changes; handler levels can still hold records back.
     */
    private final class CmdVerbose implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            String name = "se.zalvivex.booster";
            Level newLevel;
            if (commandLine.hasMoreTokens()) {
                final String levelName = commandLine.nextToken();
                try {
                    // Level.parse accepts standard names, once upper-cased here, as well as
                    // numeric values. Anything else is reported and no level changes.
                    newLevel = Level.parse(levelName.toUpperCase());
                } catch (final IllegalArgumentException e) {
                    target.println("Invalid logging level: " + levelName);
                    return;
                }

                if (commandLine.hasMoreTokens()) {
                    name = commandLine.nextToken();
                }
            } else {
                newLevel = Level.INFO;
            }
            final Logger logger = Logger.getLogger(name);
            logger.setLevel(newLevel);
            target.println("Logging level " + newLevel + " on " + name);
        }

        @Override
        public String getName() {
            return "verbose";
        }

        @Override
        public String getAlias() {
            return "verbose";
        }

    }

    /**
     * Prints packet and flow statistics for the last 60 seconds from the node's rolling reports,
     * with in and out side by side. -v adds one total per second of the window.
     */
    private final class CmdStat implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            boolean verbose = false;
            if (commandLine.hasMoreTokens()) {
                final String option = commandLine.nextToken();
                if (option.equalsIgnoreCase("-help")
                        || option.equalsIgnoreCase("-h")) {
                    target.println("Usage: s|stat [options]");
                    target.println("  Options:");
                    target.println("    -verbose|-v    Verbose mode");
                    return;
                }

                if (option.equals("-verbose") || option.equals("-v")) {
                    verbose = true;
                }
            }

            target.println("LAN connection point: "
                    + node.getLanConnectionPointAddress());
            target.println("WAN connection point: "
                    + node.getWanConnectionPointAddress());

            // Passed to both reports and also used as the length of the per-second loop, so the
            // reports must hold at least this many slots.
            final int window = 60;
            final RollingMax.RollingReport inStats = node.getInReport(window);
            final RollingMax.RollingReport outStats = node.getOutReport(window);

            target.println("Statistics for the last " + window + " seconds");
            target.printf(
                    "                          %12s %12s%n", "in", "out");
            target.printf("Biggest packet (bytes):   %12s %12s%n",
                    formatCount(inStats.max), formatCount(outStats.max));
            target.printf("Smallest packet (bytes):  %12s %12s%n",
                    formatCount(inStats.min), formatCount(outStats.min));
            target.printf("Average packet (bytes):   %12s %12s%n",
                    formatCount(inStats.average),
                    formatCount(outStats.average));
            target.printf("Mean flow (bytes/s):      %12s %12s%n",
                    formatCount(inStats.averagePerSlot), formatCount(outStats.averagePerSlot));
            target.printf("Total flow (bytes):       %12s %12s%n",
                    formatCount(inStats.total), formatCount(outStats.total));

            if (verbose) {
                target.println();
                target.printf(
                        "                             %12s %12s%n", "in", "out");
                for (int i = 0; i < window; ++i) {
                    // Index i is labelled T-(59-i), so index 0 appears as T-59 and the last index
                    // as T-0.
                    target.printf(
                            "Total flow (bytes) (T-%2d):   %12s %12s%n",
                            window - 1 - i,
                            formatCount(inStats.sumWindow[i]),
                            formatCount(outStats.sumWindow[i]));
                }
            }
        }

        /**
         * Integer.MAX_VALUE and Integer.MIN_VALUE are printed as N/A instead of a number; any
         * other value prints in plain decimal.
         */
        private String formatCount(final int count) {
            if (count == Integer.MAX_VALUE || count == Integer.MIN_VALUE) {
                return "N/A";
            } else {
                return String.format("%d", count);
            }
        }

        @Override
        public String getName() {
            return "stat";
        }

        @Override
        public String getAlias() {
            return "s";
        }
    }

    /**
     * Syntax is "on <booster> <command ...>". The rest of the line after the booster name is sent
     * unchanged to that booster, where an executor like the one in the constructor runs it.
     */
    private final class CmdExecOn implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            try {
                final String boosterName = nextToken(commandLine, "booster");
                if (commandLine.hasMoreTokens()) {
                    // Taking the rest with an empty delimiter set keeps the remote command's own
                    // spaces and arguments intact; any leading space is dropped when the other
                    // side tokenizes it.
                    final String command = commandLine.nextToken("");
                    node.sendExec(command, boosterName);
                } else {
                    target.println("Missing command");
                }
            } catch (final ParseException e) {
                // Both a missing booster name and an IllegalArgumentException from sendExec are
                // reported as plain messages.
                target.println(e.getMessage());
            } catch (final IllegalArgumentException e) {
                target.println(e.getMessage());
            }
        }

        @Override
        public String getName() {
            return "on";
        }

        @Override
        public String getAlias() {
            return "on";
        }

    }

    /**
     * Resets the node. It takes no arguments and prints nothing.
     */
    private final class CmdReset implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            node.reset();
        }

        @Override
        public String getName() {
            return "reset";
        }

        @Override
        public String getAlias() {
            return "reset";
        }
    }

    /**
     * Prints several views of this host's addresses: InetAddress.getLocalHost, NetworkAddresses2's
     * local address, all addresses the host name resolves to, and all addresses NetworkAddresses2
     * reports. getCanonicalHostName may do a reverse lookup per address, so this can be slow. A
     * resolution failure prints a stack trace to stderr and nothing to the target.
     */
    private final class CmdAdapters implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            try {
                InetAddress localAddress, linuxLocalHost;
                localAddress = InetAddress.getLocalHost();
                target.println("localAddress = " + localAddress);
                final String localhost = localAddress.getHostName();
                target.println("localhost = " + localhost);

                linuxLocalHost = NetworkAddresses2.localAddress(true);
                target.println("linuxLocalHost = " + linuxLocalHost);

                final InetAddress[] byName = InetAddress
                        .getAllByName(localhost);
                target.println("Adapters:");
                for (final InetAddress inetAddress : byName) {
                    target.println("  " + inetAddress.getHostAddress()
                            + " " + inetAddress
                            + " " + inetAddress.getCanonicalHostName());
                }

                final InetAddress[] addrs = NetworkAddresses2.allAddresses();
                target.println("Adapters:");
                for (final InetAddress inetAddress : addrs) {
                    target.println("  " + inetAddress.getHostAddress()
                            + " " + inetAddress
                            + " " + inetAddress.getCanonicalHostName());
                }
            } catch (final UnknownHostException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String getName() {
            return "adapters";
        }

        @Override
        public String getAlias() {
            return "a";
        }
    }

    /**
     * Registers a test endpoint from "register <nickname> <boosterId> <deviceId>". The id comes
     * from constructId on the two numbers, type and semantics are both 1, and a fresh Uuid is used
     * on each call. A non-numeric number is passed on as -1.
     */
    private final class CmdRegister implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            try {
                final String nickname = nextToken(commandLine, "nickname");
                final int boosterId = nextInt(commandLine, "boosterId");

                final int deviceId = nextInt(commandLine, "boosterId");
                target.println("Registering " + nickname);
                // The cast requires the node to implement Handlers.ExceptionHandler; otherwise it
                // throws ClassCastException.
                final Handlers.ExceptionHandler eh = (Handlers.ExceptionHandler) node;
                final int endpointId = BoosterConfig.constructId(boosterId,
                        deviceId);
                final String uuid = (new Uuid()).toString();
                eh.registerEndpoint(1, // endpointType,
                        1, // semantics,
                        nickname, // nickname,
                        "Description for " + nickname, // description,
                        uuid, // uuid,
                        endpointId);
                target.println("Registered " + nickname + " as "
                        + endpointId);
            } catch (final ParseException e) {
                target.println(e.getLocalizedMessage());
            }

        }

        @Override
        public String getName() {
            return "register";
        }

        @Override
        public String getAlias() {
            return "r";
        }

    }

    /**
     * "peer" lists configured peers and "peer <name>" shows one. "peer <name> <address>" edits the
     * settings before init, but afterwards adds the peer to the running node only, so save does
     * not keep a peer added that way.
     */
    private final class CmdPeer implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            if (commandLine.hasMoreTokens()) {
                final String name = commandLine.nextToken();
                if (commandLine.hasMoreTokens()) {
                    final String address = commandLine.nextToken();
                    if (!node.isInitialized())
                        addPeer(name, address);
                    else
                        addPeerRuntime(name, address, target);
                } else
                    showPeer(name, target);
            } else {
                listPeers(target);
            }
        }

        private void listPeers(final Logger2 target) {
            target.println("Peer boosters");

            for (int i = 1;; ++i) {
                final String prefix = "booster" + i;
                final String name = settings.getProperty(prefix + ".name");
                if (name == null)
                    break;
                final String address = settings.getProperty(prefix
                        + ".address");
                target.println("  " + name + " @ " + address);
            }
        }

        /**
         * Finds a peer name without regard to case and prints it. Nothing is printed when the name
         * is not found before the first gap in the numbering.
         */
        private void showPeer(final String name, final Logger2 target) {
            for (int i = 1;; ++i) {
                final String prefix = "booster" + i;
                final String peerName = settings.getProperty(prefix + ".name");
                if (peerName == null)
                    break;
                if (peerName.equalsIgnoreCase(name)) {
                    final String address = settings.getProperty(prefix
                            + ".address");
                    target.println("  " + peerName + " @ " + address);
                    break;
                }
            }
        }

        /**
         * Updates the address of an existing peer, matched without regard to case and keeping its
         * stored name. Otherwise it appends at the first free index. Example: with booster1 and
         * booster2 set, a new peer becomes booster3.
         */
        private void addPeer(final String name, final String address) {
            for (int i = 1;; ++i) {
                final String prefix = "booster" + i;
                final String peerName = settings.getProperty(prefix + ".name");
                if (peerName == null) {
                    settings.setProperty(prefix + ".name", name);
                    settings.setProperty(prefix + ".address", address);
                    break;
                }
                if (peerName.equalsIgnoreCase(name)) {
                    settings.setProperty(prefix + ".address", address);
                    break;
                }
            }
        }

        /**
         * The address is resolved by the node. Resolution or format errors are reported and no
         * peer is added.
         */
        private void addPeerRuntime(final String name, final String spec,
                final Logger2 target) {
            try {
                node.addPeerAtRuntime(name, spec);
            } catch (final UnknownHostException | IllegalArgumentException e) {
                target.println("Cannot resolve peer address: " + spec);
            }
        }

        @Override
        public String getName() {
            return "peer";
        }

        @Override
        public String getAlias() {
            return "peer";
        }

    }

    /**
     * Writes the license details directly to the target's writer.
     */
    private final class CmdLicense implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {

            final PrintWriter writer = target.getOutputStream();
            LicenseManager.writeLicenseDetails(writer);

        }

        @Override
        public String getName() {
            return "license";
        }

        @Override
        public String getAlias() {
            return "license";
        }
    }

    /**
     * With an argument, stores the rest of the line, trimmed, as the denied leaf range; with none,
     * shows the current value. The range text is not checked here.
     */
    private final class CmdDeny implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            if (commandLine.hasMoreTokens()) {
                // Set deny
                final String range = commandLine.nextToken("").trim();
                settings.setProperty("LeafIP.deny", range);
                warnRestartNeeded();
            } else {
                // Show deny
                final String address = settings.getProperty("LeafIP.deny");
                if (address == null)
                    target.println("No denied range specified.");
                else
                    target.println("Denied range: " + address);
            }
        }

        @Override
        public String getName() {
            return "deny";
        }

        @Override
        public String getAlias() {
            return "deny";
        }
    }

    /**
     * Warns only after init, since before then edited settings are still picked up by the next
     * init. The warning goes to System.out, so a command arriving through the executor warns on
     * the local console.
     */
    private void warnRestartNeeded() {
        if (isNodeInitialized())
            System.out.println("Please save configuration and restart "
                    + "for changes to take effect");
    }

    /**
     * Same shape as deny. The whole trimmed rest of the line becomes LeafIP.allow, and it takes
     * effect on the next init or after a restart.
     */
    private final class CmdAllow implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            if (commandLine.hasMoreTokens()) {
                // Set allow
                final String range = commandLine.nextToken("").trim();
                settings.setProperty("LeafIP.allow", range);
                warnRestartNeeded();
            } else {
                // Show allow
                final String address = settings.getProperty("LeafIP.allow");
                if (address == null)
                    target.println("No allowed range specified.");
                else
                    target.println("Allowed range: " + address);
            }
        }

        @Override
        public String getName() {
            return "allow";
        }

        @Override
        public String getAlias() {
            return "allow";
        }

    }

    /**
     * Stores or shows the admin email address. The trimmed rest of the line is stored without
     * checking.
     */
    private final class CmdAdminEmail implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            if (commandLine.hasMoreTokens()) {
                // Set admin email
                final String email = commandLine.nextToken("").trim();
                settings.setProperty("Admin.email", email);
                warnRestartNeeded();
            } else {
                // Show admin email
                final String email = settings.getProperty("Admin.email");
                if (email == null)
                    target.println("No admin email specified.");
                else
                    target.println("Admin email: " + email);
            }
        }

        @Override
        public String getName() {
            return "adminemail";
        }

        @Override
        public String getAlias() {
            return "ae";
        }
    }

    /**
     * Stores or shows the admin phone number. The rest of the line is kept, so spaces inside the
     * number survive.
     */
    private final class CmdAdminPhone implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            if (commandLine.hasMoreTokens()) {
                // Set admin phone
                final String phone = commandLine.nextToken("").trim();
                settings.setProperty("Admin.phone", phone);
                warnRestartNeeded();
            } else {
                // Show admin phone
                final String phone = settings.getProperty("Admin.phone");
                if (phone == null)
                    target.println("No admin phone number specified.");
                else
                    target.println("Admin phone number: " + phone);
            }
        }

        @Override
        public String getName() {
            return "adminphone";
        }

        @Override
        public String getAlias() {
            return "ap";
        }
    }

    /**
     * Only the first token is parsed, as a host:port address. Host and port are stored as separate
     * settings, and a bad address leaves both unchanged.
     */
    private final class CmdExt implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            if (commandLine.hasMoreTokens()) {
                // Set external address
                final String constring = commandLine.nextToken();
                try {
                    final VNodeAddress address = VNodeAddress
                            .createVNodeAddress(constring);
                    settings.setProperty("Ext.IP.host", address.getHost());
                    settings.setProperty("Ext.IP.port",
                            Integer.toString(address.getPort()));
                    warnRestartNeeded();
                } catch (final UnknownHostException | IllegalArgumentException e) {
                    target.println("Unknown host specified.");
                }
            } else {
                // Show external address
                final String host = settings.getProperty("Ext.IP.host");
                final String port = settings.getProperty("Ext.IP.port");
                if (host == null)
                    target.println("No external address specified.");
                else
                    target.println("External address: " + host + ":"
                            + port);
            }
        }

        @Override
        public String getName() {
            return "ext";
        }

        @Override
        public String getAlias() {
            return "ext";
        }
    }

    /**
     * Internal counterpart of ext, writing Int.IP.host and Int.IP.port from one parsed address.
     */
    private final class CmdInt implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            if (commandLine.hasMoreTokens()) {
                // Set Internal address
                final String constring = commandLine.nextToken();
                try {
                    final VNodeAddress address = VNodeAddress
                            .createVNodeAddress(constring);
                    settings.setProperty("Int.IP.host", address.getHost());
                    settings.setProperty("Int.IP.port",
                            Integer.toString(address.getPort()));
                    warnRestartNeeded();
                } catch (final UnknownHostException | IllegalArgumentException e) {
                    target.println("Unknown host specified.");
                }
            } else {
                // Show internal address
                final String host = settings.getProperty("Int.IP.host");
                final String port = settings.getProperty("Int.IP.port");
                if (host == null)
                    target.println("No internal address specified.");
                else
                    target.println("Internal address: " + host + ":"
                            + port);
            }
        }

        @Override
        public String getName() {
            return "int";
        }

        @Override
        public String getAlias() {
            return "int";
        }
    }

    /**
     * "mirror" alone or "mirror on" starts copying output to the log; "mirror off" restores the
     * captured streams. Any other argument prints the syntax and changes nothing.
     */
    private final class CmdMirror implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            boolean on = true;
            if (commandLine.hasMoreTokens()) {
                final String onoff = commandLine.nextToken();
                if (onoff.equalsIgnoreCase("off")) {
                    on = false;
                } else if (onoff.equalsIgnoreCase("on")) {
                    on = true;
                } else {
                    target.println("Syntax: Mirror [on|off]");
                    return;
                }
            }
            if (on) {
                Mirroring.mirrorToLog();
                target.println("Copying output to logfile");
            } else {
                Mirroring.restoreStreams();
            }
        }

        @Override
        public String getName() {
            return "mirror";
        }

        @Override
        public String getAlias() {
            return "mirror";
        }
    }

    /**
     * Sends trace lines to the discarding writer and closes any trace file.
     */
    private final class CmdNoTrace implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            traceWriter = nullWriter;
            closeTraceFile();
        }

        @Override
        public String getName() {
            return "notrace";
        }

        @Override
        public String getAlias() {
            return "notrace";
        }
    }

    private final class CmdTrace implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            if (commandLine.hasMoreTokens()) {
                final String name = commandLine.nextToken();
                if (name.equalsIgnoreCase("off")) {
                    traceWriter = nullWriter;
                    closeTraceFile();
                    node.disableTrace();
                    return;
                }
                traceFileName = name;
            } else if (traceFileName == null) {
                target.println("No current file name for trace file.");
                return;
            }

            target.println("Tracing to " + traceFileName);
            node.enableTrace();
            // Console tracing uses an autoflushing writer on standard output. Any open trace file
            // is closed because nothing writes to it any more.
            if (traceFileName.equalsIgnoreCase("console")) {
                traceWriter = new PrintWriter(System.out, true);
                closeTraceFile();
            } else {
                try {
                    // FileWriter truncates an existing file, so each trace command starts the file
                    // afresh.
                    final PrintWriter fileWriter = new PrintWriter(new BufferedWriter(
                            new FileWriter(traceFileName)), true);
                    // The new writer is installed before the old file is closed, so writeTrace
                    // never sees a closed writer. The new file is recorded only after the old one
                    // is closed, so closeTraceFile does not close it.
                    traceWriter = fileWriter;
                    closeTraceFile();
                    traceFileWriter = fileWriter;
                } catch (final IOException e) {
                    // On failure the node's tracing is already enabled, but trace lines keep going
                    // to the previous writer.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public String getName() {
            return "trace";
        }

        @Override
        public String getAlias() {
            return "trace";
        }
    }

    /**
     * Writes the in-memory settings as XML. A file name argument also becomes the default for
     * later saves; with no argument and no known file, nothing is written.
     */
    private final class CmdSave implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            if (commandLine.hasMoreTokens()) {
                final String name = commandLine.nextToken();
                settingsFile = name;
            } else if (settingsFile == null) {
                target.println("No current file name for settings file.");
                return;
            }

            target.println("Saving settings to " + settingsFile);

            final String boosterName = settings.getProperty("Name");
            FileOutputStream f = null;
            try {
                // FileOutputStream replaces the existing file's contents. Errors print a stack
                // trace and the command still returns normally.
                f = new FileOutputStream(settingsFile);
                settings.storeToXML(f, "Booster settings for " + boosterName);
            } catch (final FileNotFoundException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(f);
            }
        }

        @Override
        public String getName() {
            return "save";
        }

        @Override
        public String getAlias() {
            return "save";
        }
    }

    /**
     * The level name must be one BoosterConfig recognises; it is stored exactly as typed. Showing
     * falls back to high when the setting is unset.
     */
    private final class CmdSecurity implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            if (commandLine.hasMoreTokens()) {
                final String level = commandLine.nextToken();
                final int mode = BoosterConfig.parseSecurityLevelName(level);
                if (mode == -1) {
                    target.println("Invalid security level: " + level);
                    return;
                }
                settings.setProperty("Security.level", level);
                warnRestartNeeded();
            } else {
                final String level = settings.getProperty("Security.level",
                        "high");
                if (level == null)
                    target.println("No security level specified.");
                else
                    target.println("Security level: " + level);
            }
        }

        @Override
        public String getName() {
            return "security";
        }

        @Override
        public String getAlias() {
            return "security";
        }
    }

    /**
     * Accepts ids from 1 to BoosterConfig.MAX_BOOSTER_ID. Non-numbers become -1 and fail the range
     * check. The text is stored as typed, so "007" passes as 7 but is saved as "007".
     */
    private final class CmdId implements Command {
        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            if (commandLine.hasMoreTokens()) {
                final String id = commandLine.nextToken();
                final int boosterId = parseIntOrMinusOne(id);
                if (boosterId < 1 || boosterId > BoosterConfig.MAX_BOOSTER_ID) {
                    target.println("Booster id must be a number from 1 to 255");
                    return;
                }
                settings.setProperty("Booster.Id", id);
                warnRestartNeeded();
            } else {
                final String boosterId = settings.getProperty("Booster.Id");
                if (boosterId == null)
                    target.println("No booster id specified.");
                else
                    target.println("Booster id: " + boosterId);
            }

        }

        @Override
        public String getName() {
            return "id";
        }

        @Override
        public String getAlias() {
            return "id";
        }
    }

    /**
     * Only the first token is taken, so a name given with spaces is cut at the first space.
     */
    private final class CmdName implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            if (commandLine.hasMoreTokens()) {
                final String name = commandLine.nextToken();
                settings.setProperty("Name", name);
                warnRestartNeeded();
            } else {
                final String name = settings.getProperty("Name");
                if (name == null)
                    target.println("No booster name specified.");
                else
                    target.println("Booster name: " + name);
            }
        }

        @Override
        public String getName() {
            return "name";
        }

        @Override
        public String getAlias() {
            return "n";
        }
    }

    /**
     * Ends the program without asking. Clearing confirmQuit stops runInteractive from asking, and
     * notifyAll wakes awaitQuit in service mode.
     */
    private final class CmdQuitHard implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            finished = true;
            confirmQuit = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        @Override
        public String getName() {
            return "quit!";
        }

        @Override
        public String getAlias() {
            return "q!";
        }
    }

    /**
     * Ends the program, asking first in interactive mode unless -y is given. In service mode
     * awaitQuit just wakes and the confirmation flag is never read.
     */
    private final class CmdQuit implements Command {

        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            finished = true;
            confirmQuit = true;
            while (commandLine.hasMoreTokens()) {
                final String param = commandLine.nextToken();
                if (param.equalsIgnoreCase("-y")) {
                    confirmQuit = false;
                }
            }
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        @Override
        public String getName() {
            return "quit";
        }

        @Override
        public String getAlias() {
            return "q";
        }
    }

    /**
     * Alias "?" prints the same help text as help.
     */
    private final class CmdHelp2 implements Command {
        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            printHelp(target);

        }

        @Override
        public String getName() {
            return "help2";
        }

        @Override
        public String getAlias() {
            return "?";
        }
    }

    /**
     * Help for the master list commands, which the main help leaves out.
     */
    private final class CmdHelpHidden implements Command {
        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            target.println("The following HIDDEN commands are available:");
            target.println("Short  Long                        Description");
            target.println("-----  ----                        -----------");
            target.println("LML    loadmasterlist [<filename>] "
                    + "Loads a masterlist from file");
            target.println("SML    showmasterlist              "
                    + "Shows the the loaded masterlist");
            target.println("AML    activemasterlist            "
                    + "Activates the loaded masterlist");
            target.println(".H     .help                       "
                    + "Shows this help message");
        }

        @Override
        public String getName() {
            return ".help";
        }

        @Override
        public String getAlias() {
            return ".h";
        }
    }

    private final class CmdHelp implements Command {
        @Override
        public void execute(final StringTokenizer commandLine,
                final Logger2 target) {
            printHelp(target);
        }

        @Override
        public String getName() {
            return "help";
        }

        @Override
        public String getAlias() {
            return "h";
        }
    }

    /**
     * Each command is registered under both strings, upper-cased. execute receives the tokenizer
     * already past the command word, plus the target that output and confirmations go to.
     */
    private interface Command {
        void execute(StringTokenizer commandLine, Logger2 target);

        String getName();

        String getAlias();
    }

    /**
     * The listener is added before initialize so events from node start are not missed. The
     * finally block shuts down the node and closes the announcer whether the loop ends normally or
     * with an exception.
     */
    void run() {
        node.addEventListener(new MyBoosterEventListener());

        if (initOnStart) {
            initialize();
        }

        try {
            if (serviceMode) {
                awaitQuit();
            } else {
                runInteractive();
            }
        } finally {
            node.shutdown();
            discovery.close();
        }
    }

    /**
     * Waiting in a loop covers spurious wakeups. Interrupts are ignored, so only setting finished
     * ends the wait.
     */
    private void awaitQuit() {
        synchronized (lock) {
            while (!finished) {
                try {
                    lock.wait();
                } catch (final InterruptedException e) {
                }
            }
        }
    }

    /**
     * Turns node events into console lines and trace lines. Trace lines go through writeTrace;
     * notifications are printed with a time stamp on System.out, which goes through the tee when
     * mirroring is on.
     */
    private final class MyBoosterEventListener extends BaseBoosterEventListener {
        public void traceReceivedEndpointMessage(final long packetTime,
                final String addressString, final String message) {
            final String nodeName = node.getName();
            // packetTime is in epoch milliseconds. %1$tL gives milliseconds, so a packet at
            // 14:03:07.042 is traced as "14:03:07:042 <address> In <message>".
            final String line = String.format(
                    "%1$tH:%1$tM:%1$tS:%1$tL %2$s In  %3$s", packetTime,
                    addressString, message);
            writeTrace(line);
        }

        public void traceSentEndpointMessage(final long packetTime,
                final String addressString, final String message) {
            final String nodeName = node.getName();
            final String line = String.format(
                    "%1$tH:%1$tM:%1$tS:%1$tL %2$s Out %3$s", packetTime,
                    addressString, message);
            writeTrace(line);
        }

        public void notifyMessage(final String mess) {
            printTimestamped(mess);

        }

        /**
         * Prints a HH:MM:SS:mmm stamp, then the message, ending with a plain line feed rather than
         * the platform line separator.
         */
        private void printTimestamped(final String mess) {
            final long now = System.currentTimeMillis();
            final String format = "%1$tH:%1$tM:%1$tS:%1$tL";
            final String timeStamp = String.format(format, now);
            System.out.print(timeStamp + ": " + mess + "\n");

        }

        public void notifyNewEndpoint(final EndpointInfo endpoint) {
            final String timeStamp = String.format("New endpoint %s",
                    endpoint.getNickname());
            // PrintStream synchronizes on itself, so holding System.out keeps these two lines
            // together against other printing threads.
            synchronized (System.out) {
                printTimestamped(timeStamp);
                System.out.println("Description: " + endpoint.getDescription());
            }
        }

        public void notifyLostEndpoint(final EndpointInfo endpoint) {
            final String timeStamp = String.format("Lost endpoint %s",
                    endpoint.getNickname());
            printTimestamped(timeStamp);
        }

        public void notifyUpdatedEndpoint(final EndpointInfo endpoint) {
            final String timeStamp = String.format("Updated endpoint %s",
                    endpoint.getNickname());
            printTimestamped(timeStamp);
            System.out.println("Description: " + endpoint.getDescription());
        }

        /**
         * "connecting" and "connected" get their own wording, compared without regard to case; any
         * other status is printed as it is. Example: a status of Disabled prints "Orlando is
         * Disabled".
         */
        public void notifyPeerStatusChange(final PeerBooster peer) {

            final String nodeName = node.getName();
            final String peerStatus = peer.getStatus();
            String message;
            if (peerStatus.equalsIgnoreCase("connecting")) {
                message = String.format("%s is attempting connection to %s",
                        nodeName, peer.getName());
            } else if (peerStatus.equalsIgnoreCase("connected")) {
                message = String.format("%s is online", peer.getName());
            } else {
                message = String.format("%s is %s", peer.getName(), peerStatus);
            }
            printTimestamped(message);
        }

    }

    private boolean isNodeInitialized() {
        if (node.isInitialized()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads console lines until finished. The prompt shows whether the node is initialised, blank
     * lines are skipped, and the first word selects a command from the map. A quit that needs
     * confirmation ends the loop only when the answer is yes, since the answer is written back
     * into finished.
     */
    private void runInteractive() {
        final Logger2 defaultTarget = createConsole();
        Logger2 target = defaultTarget;

        while (!finished) {
            if (isNodeInitialized()) {
                target.print("running> ");
            } else {
                target.print("config> ");
            }
            final String commandLineString = target.readLine();
            // End of input, or a read error that readLine turns into null, ends the session like a
            // quit without asking.
            if (commandLineString == null) {
                // EOF
                finished = true;
                return;
            }

            final StringTokenizer st = new StringTokenizer(commandLineString);

            if (!st.hasMoreTokens())
                continue;
            final String initialPart = st.nextToken();

            final Command command = commands.get(initialPart.toUpperCase());
            if (command != null) {
                command.execute(st, target);
            } else {
                target.println("Unknown command: " + initialPart);
            }

            // A plain quit only sets the flags; the question is asked here, after the command
            // returns.
            if (finished && confirmQuit) {
                final String question = "Are you sure (yes/no)?  ";
                finished = target.confirm(question);
            }
        }
    }

    /**
     * Builds a console target on System.in and System.out as they are at the moment of the call. A
     * later mirror change to System.out does not change where this target writes. The writer does
     * not flush on its own, so every print method flushes.
     */
    public static Logger2 createConsole() {
        final BufferedReader in = new BufferedReader(new InputStreamReader(
                System.in));
        final OutputStreamWriter writer = new OutputStreamWriter(System.out);
        final PrintWriter out = new PrintWriter(writer);
        return new Logger2() {
            @Override
            public boolean confirm(final String question) {
                // The question is printed through System.out directly, so pending output in the
                // writer is flushed first to keep the order right.
                out.flush();
                System.out.print(question);
                String answer = null;
                answer = readLine();
                // Only yes or y, in any case, count as consent. Anything else, or end of input,
                // counts as no.
                if (answer != null) {
                    if (answer.equalsIgnoreCase("yes")
                            || answer.equalsIgnoreCase("y"))
                        return true;
                    else
                        return false;
                } else {
                    return false;
                }
            }

            @Override
            public String readLine() {
                try {
                    return in.readLine();
                } catch (final IOException e) {
                    return null;
                }
            }

            @Override
            public PrintWriter getOutputStream() {
                return out;
            }

            @Override
            public void println() {
                out.println();
                out.flush();
            }

            @Override
            public void println(final String msg) {
                out.println(msg);
                out.flush();
            }

            @Override
            public void print(final String msg) {
                out.print(msg);
                out.flush();
            }

            @Override
            public void printf(final String format, final Object... args) {
                out.printf(format, args);
                out.flush();
            }
        };
    }

    /**
     * Called from the listener callbacks. It writes to whatever traceWriter holds at that moment,
     * including the discarding writer when tracing is off.
     */
    private void writeTrace(final String line) {
        traceWriter.println(line);
    }

    /**
     * Closes and forgets the trace file, if any. It does not touch traceWriter, so callers switch
     * that first.
     */
    private void closeTraceFile() {
        if (traceFileWriter != null) {
            traceFileWriter.close();
            traceFileWriter = null;
        }
    }

    /**
     * Stores the command under its upper-cased name and alias. If either key is already taken, a
     * message is printed and neither key is added, so the command is unreachable. A command whose
     * alias equals its name simply occupies one key.
     */
    private void registerCommand(final Command command) {
        final String fullName = command.getName().toUpperCase();
        final String alias = command.getAlias().toUpperCase();
        if (commands.containsKey(fullName) || commands.containsKey(alias)) {
            System.out.println("Duplicate command name or abbreviation: "
                    + fullName + "/" + alias);
        } else {
            commands.put(fullName, command);
            commands.put(alias, command);
        }
    }

}
