/*
 * Starts the booster server process: it parses command-line options, layers configuration from
 * classpath resources, a per-mode user file and a settings file, then waits up to 30 seconds for a
 * license verdict. It prepares a PKCS keystore whose password lives in a sibling ".pwd" file, and
 * stops early after converting a legacy XML settings file so the user restarts with the new one. A
 * BoosterController callback object is handed to the server so it can save and reload booster
 * lists and apply reconfiguration through this class's config fields. The main thread then blocks
 * on stopLatch until a shutdown hook fires, and shutdown() releases exitLatch before calling
 * System.exit.
 */
package se.zalvivex.booster.apps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterDescription;
import com.beust.jcommander.ParameterException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigResolveOptions;
import com.typesafe.config.ConfigValueFactory;
import se.zalvivex.booster.options.BoosterKeyStore;
import se.zalvivex.booster.options.PkcsKeyStore;
import se.zalvivex.booster.util.LicenseManager;
import se.zalvivex.booster.util.Pair;
import se.zalvivex.booster.util.StdoutMirror;
import se.zalvivex.booster.util.IoUtils;
import se.zalvivex.booster.util.net.LocalAddresses;
import se.zalvivex.booster.util.net.NetworkAdapter;
import se.zalvivex.booster.util.net.PeerDiscovery;
import se.zalvivex.cli.ConfigFileWriter;
import se.zalvivex.cli.ReconfAction;

public class BoosterApp {
    /**
     * Only decides how restrictToOwner changes the permissions of the keystore password file.
     */
    private static final boolean isWindows = System.getProperty("os.name", "").startsWith("Windows");
    private static final Logger logger = Logger.getLogger(BoosterApp.class.getName());
    /**
     * Raw command-line arguments, kept until parseArguments hands them to JCommander.
     */
    private final String[] args;

    private ServerOptions options;
    private Config boosterConfig;
    private Config settingsConfig;
    /**
     * Grows layer by layer: empty in loadDefaults, then resource and user files in loadConfigs,
     * then the settings file in loadSettingsFile, and finally ConfigFactory.load() as the lowest
     * fallback in resolveConfig. Earlier layers take precedence.
     */
    private Config mergedConfig;
    private Config boosterListConfig;
    /**
     * Like boosterListConfig, this field is replaced only after a successful parse or save, so the
     * controller's getters see the last good list.
     */
    private Config childBoosterListConfig;
    private List<ParameterDescription> parameters;
    private JCommander commander;
    private BoosterServer server;
    private BoosterKeyStore keystore;
    /**
     * Counted down by either shutdown hook. The main thread waits on it at the end of run() and
     * then calls shutdown().
     */
    private CountDownLatch stopLatch;
    /**
     * Released in shutdown() so that a shutdown hook can return after the wind-down steps have
     * run. Each hook waits at most 5 seconds.
     */
    private CountDownLatch exitLatch;

    public BoosterApp(String[] args) {
        this.args = args;
    }

    public static void main(String[] args) {
        // Logging is set up before anything else so that messages from later steps use the chosen
        // format. A CreateBoosterException is shown by its message only, and other runtime
        // failures also print a stack trace.
        try {
            LoggingSetup.initLogging();
            StdoutMirror.ensureInitialized();
            new BoosterApp(args).run();
        }
        catch (CreateBoosterException e) {
            System.out.println("Failed to start Booster");
            System.out.println(e.getMessage());
        }
        catch (RuntimeException e) {
            System.out.println("Failed to start Booster");
            System.out.println(e.toString());
            e.printStackTrace();
        }
        finally {
            // Runs on early returns and on exceptions from run(). The normal exit path goes
            // through System.exit in shutdown(), where this finally block does not run, so
            // shutdown() stops the license itself.
            LicenseManager.stop();
        }
    }

    private void run() throws CreateBoosterException {
        // Both latches must exist before the shutdown hooks and the controller are created,
        // because those read the fields.
        stopLatch = new CountDownLatch(1);
        exitLatch = new CountDownLatch(1);

        // A true result means either a JCommander parse error or the help flag, and in both cases
        // only usage is printed.
        if (parseArguments()) {
            printUsage();
            return;
        }

        // Refused before any config is loaded. Mirroring is therefore enabled only when zero or
        // one config file was given.
        if (options.configFiles.size() > 1) {
            System.out.println(" Do not specify more than one config file");
            return;
        }
        else if (options.mirrorOutput) {
            StdoutMirror.enableMirroring();
        }

        // Must follow parseArguments, because loadConfigs reads options.serviceMode to pick the
        // daemon resources and the user file name.
        loadDefaults();
        loadConfigs();

        File configFile;
        File boosterListFile;
        File childBoosterListFile;
        File keystoreFile;
        File confDir = new File("conf");
        // Service mode ignores the command-line file options and uses fixed names under "conf",
        // relative to the working directory.
        if (options.serviceMode) {
            configFile = new File(confDir, "servicemode.conf");
            boosterListFile = new File(confDir, "boosterlist.conf");
            childBoosterListFile = new File(confDir, "childboosterlist.conf");
            keystoreFile = new File(confDir, "keystore.p12");
        }
        else {
            if (options.configFiles.size() == 1) {
                configFile = options.configFiles.get(0);
            }
            else {
                configFile = new File(confDir, "usermode.conf");
            }
            boosterListFile = options.boosterListFile;
            childBoosterListFile = options.childBoosterListFile;
            keystoreFile = options.keystoreFile;
        }

        // Completed with null when the license is valid and with the failure text when it is
        // invalid. That lets the get below tell the two outcomes apart.
        CompletableFuture<String> licenseFuture = new CompletableFuture<>();

        LicenseManager.start(new LicenseManager.LicenseStatusListener.LicenseStatusAdapter() {
            @Override
            public void onValid() {
                licenseFuture.complete(null);
            }

            @Override
            public void onInvalid(String message) {
                licenseFuture.complete(message);
            }
        });

        String errMsg = null;
        try {
            // A timeout only sets the message. Whether startup continues is decided by
            // isLicensed() below, not by this result.
            String licenseFailureMsg = licenseFuture.get(30, java.util.concurrent.TimeUnit.SECONDS);
            if (licenseFailureMsg != null) {
                errMsg = "Failed to get license: " + licenseFailureMsg;
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            errMsg = "Failed to get license within 30 sec.";
        }

        if (!LicenseManager.isLicensed()) {
            LicenseManager.stop();
            if(errMsg != null) {
                System.out.println(errMsg);
            }
            System.out.println();
            System.out.println("To activate a license, run the Example Booster(tm) License Activator tool and then restart Booster(tm).");
            System.out.println();
            System.out.println("The Example Booster(tm) License Activator tool requires that you ");
            System.out.println("- run as Administrator on Windows");
            System.out.println("- run as root on Linux and Mac OS");
            System.out.println();
            // In user mode, the program waits for a line on stdin so the console window stays open
            // long enough to read the instructions. In service mode, it returns at once.
            if(!options.serviceMode) {
                System.out.println("Press any key to shut down Booster(tm).");
                System.out.println();
                BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
                try {
                    br.readLine();
                }
                catch (IOException e) {
                    // Ignore
                }
            }
            return;
        }

        // Passed to server.run. It is counted down by both shutdown hooks and by the controller's
        // shutdown().
        final CountDownLatch shutdownLatch = new CountDownLatch(1);
        // On JVM shutdown, this hook wakes the main thread at stopLatch. It then waits up to 5
        // seconds for exitLatch, so the main thread can run shutdown() before the JVM halts.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stopLatch.countDown();
            shutdownLatch.countDown();
            try {
                exitLatch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {}
        }));

        // The same wake-and-wait sequence, registered through NativeShutdownHelper.
        NativeShutdownHelper.registerShutdownHook(() -> {
            stopLatch.countDown();
            shutdownLatch.countDown();
            try {
                exitLatch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {}
        });

        System.out.println(LicenseManager.describe());

        LoggingSetup.printPendingMessage();

        String mirroring = StdoutMirror.isMirroring() ? "active" : "inactive";
        System.out.println("Mirroring is " + mirroring + ". Mirroring captures console output to java.util.logging.");

        // A non-null result means the config file was legacy XML and has now been rewritten.
        // Startup ends here so that the next run reads the converted file.
        String settingsConv = convertOldSettings(configFile, boosterListFile, childBoosterListFile);
        if (settingsConv != null) {
            System.out.println("Old format settings file '" + configFile.getAbsolutePath() + "' converted to new format and");
            System.out.println("saved as '" + settingsConv + "'.");
            System.out.println("Booster list saved as '" + boosterListFile + "'.");
            System.out.println("Child booster list saved as '" + childBoosterListFile + "'.");
            System.out.println("Booster ids in booster list and child booster list may have to be updated before use.");
            System.out.println("Please restart with new settings file.");
            return;

        }

        loadSettingsFile(configFile);
        loadBoosterList(boosterListFile);
        // ConfigFactory.parseFile tolerates a missing file by default, yielding an empty config.
        // The "(New file)" marker reports that case.
        System.out.println("Using booster list from file '" + boosterListFile + "'." + (boosterListFile.exists() ? " " : " (New file)"));
        loadChildBoosterList(childBoosterListFile);
        System.out.println("Using child booster list from file '" + childBoosterListFile + "'." + (childBoosterListFile.exists() ? " " : " (New file)"));

        // Resolution happens only after all layers are merged, so substitutions can refer to
        // values from any file.
        try {
            resolveConfig();
        }
        catch (ConfigException e) {
            throw new CreateBoosterException("Failed to resolve configuration: " + e.toString());
        }

        // The password file sits next to the keystore, with ".pwd" appended to the full name. If
        // an existing keystore has no password file, startup is aborted rather than creating a new
        // password that could not open it.
        try {
            String keystoreFileName = keystoreFile.getAbsolutePath();
            Path pwdPath = Paths.get(keystoreFileName + ".pwd");
            String password;
            if (Files.exists(pwdPath)) {
                // Only the first line is used, and it is trimmed so that a trailing newline or
                // spaces from manual editing do not change the password.
                password = Files.readAllLines(pwdPath).get(0).trim();
            }
            else {
                if (keystoreFile.exists()) {
                    throw new CreateBoosterException("Failed to initialize keystore: Keystore password file '" + pwdPath + "' missing");
                }
                // A fresh password is created only when neither the keystore nor its password file
                // exists.
                password = generatePassword(16);
                List<String> lines = Collections.singletonList(password);
                Files.createDirectories(pwdPath.getParent());
                Files.write(pwdPath, lines, StandardOpenOption.CREATE);
                // restrictToOwner returns true on failure, so this branch reports that the
                // permissions could not be narrowed.
                if (restrictToOwner(pwdPath)) {
                    System.out.println("Failed to set keystore password file '" + pwdPath + "' to \"readable by user only\".");
                    System.out.println("This should be done manually.");
                }
            }
            System.out.println("Using keystore from file '" + keystoreFile + "'." + (keystoreFile.exists() ? " " : " (New file)"));
            initKeystore(keystoreFileName, password);
        }
        catch (GeneralSecurityException e) {
            throw new CreateBoosterException("Failed to initialize keystore: " + e.toString());
        }
        catch (IOException e) {
            throw new CreateBoosterException("Failed to initialize keystore: "+ e.toString());
        }

        // Bridges the server to this class's state. Methods that touch server rely on the field
        // assigned after BoosterFactory2.create returns. Saves and reconfigure write the file
        // first and update fields only on success.
        BoosterController controller = new BoosterController() {
            @Override public void start() { server.startCore(); }
            @Override public void stop() { server.stopCore(); }
            @Override public void saveBoosterList(Config newConfig) throws IOException {
                try {
                    ConfigFileWriter.write(boosterListFile, newConfig);
                    // Reached only after a successful write, so a failed save leaves the in-memory
                    // list as it was.
                    boosterListConfig = newConfig;
                } catch (IOException e) {
                    throw new IOException("Failed to save new booster list to file " + boosterListFile.getAbsolutePath() + ". " + e.toString());
                }
            }
            // Re-reads the file from disk. If parsing fails, loadBoosterList keeps the previous
            // list, and that list is what the server receives.
            @Override public void reloadConfig() {
                loadBoosterList(boosterListFile);
                server.reloadBoosterList(boosterListConfig);
            }
            @Override public Config getBoosterList() { return boosterListConfig; }
            @Override public File getBoosterListFile() { return boosterListFile; }
            @Override public void saveChildBoosterList(Config newConfig) throws IOException {
                try {
                    ConfigFileWriter.write(childBoosterListFile, newConfig);
                    childBoosterListConfig = newConfig;
                } catch (IOException e) {
                    throw new IOException("Failed to save new child booster list to file "
                            + childBoosterListFile.getAbsolutePath() + ". " + e.toString());
                }
            }
            @Override public void reloadChildBoosterList() {
                loadChildBoosterList(childBoosterListFile);
                server.reloadChildBoosterList(childBoosterListConfig);
            }
            @Override public Config getChildBoosterList() { return childBoosterListConfig; }
            @Override public File getChildBoosterListFile() { return childBoosterListFile; }
            @Override public String getName() {
                try {
                    // Falls back to the fixed text "UnknownHost" when the local host name cannot
                    // be resolved.
                    return LocalAddresses.getLocalHost().getHostName();
                } catch (UnknownHostException e) {
                    return "UnknownHost";
                }
            }
            @Override public List<NetworkAdapter> getPeerAddresses() throws UnknownHostException {
                return PeerDiscovery.findPeers();
            }
            @Override public void setStatusMessage(String text) {
                System.out.println(text);
            }
            // Logged under se.zalvivex.booster, so the login also reaches the event log.
            @Override public void userLoggedIn(String userName) {
                logger.info("User '" + userName + "' logged in");
            }
            @Override public List<ReconfAction> previewReconfiguration(Config changes) {
                return server.previewReconfiguration(changes);
            }
            @Override public void reconfigure(Config clean, Config stripped) throws IOException {
                // The clean changes are layered over the full merged config for the running
                // server. The stripped changes are layered over the settings layer alone, so only
                // those reach the settings file.
                Config newMergedConfig = clean.withFallback(mergedConfig);
                Config newSettingsConfig = stripped.withFallback(settingsConfig);
                try {
                    // settingsConfig wraps the file contents under "booster" (see
                    // loadSettingsFile), so only that subtree is written back. This keeps the file
                    // in the same shape it was read in.
                    ConfigFileWriter.write(configFile, newSettingsConfig.getConfig("booster"));
                }
                catch (IOException e) {
                    throw new IOException("Failed to save new settings to file " + configFile.getAbsolutePath() + ". " + e.toString());
                }
                // The fields are replaced only after the file write succeeds, but before
                // server.reconfigure. If the server throws, they already hold the new settings.
                settingsConfig = newSettingsConfig;
                mergedConfig = newMergedConfig;
                try {
                    server.reconfigure(newMergedConfig, stripped);
                }
                catch (Exception e) {
                    throw e;
                }
            }

            @Override
            public void shutdown() {
                // Releases the latch given to server.run before exiting the process.
                shutdownLatch.countDown();
                BoosterApp.this.shutdown();
            }
        };

        // Receives the fully resolved config, both booster lists, the keystore and the controller.
        server = BoosterFactory2.create(mergedConfig, boosterListConfig, childBoosterListConfig, keystore, controller);

        server.run(shutdownLatch);

        try {
            // Blocks the main thread until a shutdown hook counts down stopLatch. The finally
            // block then ends the process even if the wait is interrupted.
            stopLatch.await();
        }
        catch (InterruptedException e) {
            System.out.print("catch Interrupted exception. " + e.getMessage());
        }
        finally {
            shutdown();
        }
    }

    private void shutdown() {
        // Order matters here: stop the license first, then release a waiting shutdown hook, then
        // exit the JVM.
        LicenseManager.stop();
        exitLatch.countDown();
        System.exit(0);
    }

    /**
     * Returns true when any permission change failed. On Windows, the first three calls clear
     * execute, read and write for everyone. The next calls grant read to the owner and clear the
     * owner's write and execute, which leaves the file readable by its owner only. Elsewhere, the
     * POSIX mode r-------- gives the same result.
     */
    private static boolean restrictToOwner(Path file) {
        boolean failed = false;
        if (isWindows) {
            File tmpFile = file.toFile();
            failed |= !tmpFile.setExecutable(false, false);
            failed |= !tmpFile.setReadable(false, false);
            failed |= !tmpFile.setWritable(false, false);
            failed |= !tmpFile.setExecutable(false);
            failed |= !tmpFile.setReadable(true);
            failed |= !tmpFile.setWritable(false);
        }
        else {
            try {
                Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("r--------"));
            }
            catch (IOException e) {
                failed = true;
            }
        }
        return failed;
    }

    /**
     * Each character is drawn uniformly from the 70 symbols of SYMBOLS using the platform's strong
     * SecureRandom. For the 16 characters used by run(), that gives 70^16 possible passwords,
     * about 98 bits.
     */
    private static String generatePassword(int len) throws GeneralSecurityException {
        final String SYMBOLS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-!#%&/()";
        SecureRandom random;
        StringBuilder buf = new StringBuilder(len);
        try {
            random = SecureRandom.getInstanceStrong();
        }
        catch (NoSuchAlgorithmException e) {
            throw new GeneralSecurityException("Cannot initialize SecureRandom");
        }
        for (int i = 0; i < len; i++) {
            buf.append(SYMBOLS.charAt(random.nextInt(SYMBOLS.length())));
        }
        return buf.toString();
    }

    private void resolveConfig() {
        // With unresolved substitutions allowed, references that cannot be resolved yet stay in
        // place instead of throwing. The application's default configuration is then attached as
        // the lowest-precedence fallback.
        mergedConfig = mergedConfig.resolve(ConfigResolveOptions.defaults().setAllowUnresolved(true)).withFallback(ConfigFactory.load());
    }

    private void printUsage() {
        commander.usage();
    }

    /**
     * Returns true when usage should be printed. The parameter list is stored only when parsing
     * succeeds and help was not requested.
     */
    private boolean parseArguments() {
        options = new ServerOptions();
        commander = new JCommander(options);
        commander.setProgramName("booster");

        try {
            commander.parse(args);
        }
        catch (ParameterException e) {
            return true;
        }

        if (options.showHelp) {
            return true;
        }

        parameters = commander.getParameters();
        return false;
    }

    private void loadDefaults() {
        mergedConfig = ConfigFactory.empty();
    }

    /**
     * Precedence, highest first: the user file in config.directory, then in service mode
     * applicationd_<platform>.conf and applicationd.conf, then application_<platform>.conf, then
     * application.conf. The resources must define booster.config.directory, or getString throws.
     */
    private void loadConfigs() {
        String platformSuffix = getPlatformSuffix();
        Config cfg = ConfigFactory.parseResources("application.conf");
        Config cfgPlatform = ConfigFactory.parseResources("application" + platformSuffix + ".conf").withFallback(cfg);
        if (options.serviceMode) {
            Config cfgDaemon = ConfigFactory.parseResources("applicationd.conf").withFallback(cfgPlatform);
            cfgPlatform = ConfigFactory.parseResources("applicationd" + platformSuffix + ".conf").withFallback(cfgDaemon);
        }
        boosterConfig = cfgPlatform;
        String configDirectory = boosterConfig.getString("booster.config.directory");
        File userConfigFile;
        if (options.serviceMode) {
            // Service mode reads boosterd.conf and user mode reads booster.conf, both from the
            // directory named by booster.config.directory.
            userConfigFile = new File(configDirectory, "boosterd.conf");
            Config userConfig = ConfigFactory.parseFile(userConfigFile);
            boosterConfig = userConfig.withFallback(boosterConfig);
        }
        else {
            userConfigFile = new File(configDirectory, "booster.conf");
            Config userConfig = ConfigFactory.parseFile(userConfigFile);
            boosterConfig = userConfig.withFallback(cfgPlatform);
        }
        mergedConfig = boosterConfig.withFallback(mergedConfig);
    }

    /**
     * Any system whose name starts with neither "Mac OS" nor "Windows" is treated as Linux.
     */
    private static String getPlatformSuffix() {
        String platformSuffix;
        String sysName = System.getProperty("os.name");
        if (sysName.startsWith("Mac OS")) {
            platformSuffix = "_macos";
        }
        else if (sysName.startsWith("Windows")) {
            platformSuffix = "_windows";
        }
        else {
            platformSuffix = "_linux";
        }
        return platformSuffix;
    }

    /**
     * A failed load is reported as CreateBoosterException, so startup stops instead of running
     * with defaults.
     */
    private void loadSettingsFile(File settingsFile) {
        try {
            Config settingsFileConfig = ConfigFactory.parseFile(settingsFile);
            System.out.println("Using settings from file '" + settingsFile + "'." + (settingsFile.exists() ? " " : " (New file)"));
            // Keys in the settings file are stored relative to "booster", so a line "x = 1" in the
            // file becomes booster.x in the merged config.
            settingsConfig = settingsFileConfig.atKey("booster");
            mergedConfig = settingsConfig.withFallback(mergedConfig);
        }
        catch (Exception e) {
            throw new CreateBoosterException("Failed to load settings from file '" + settingsFile + "': " + e.toString());
        }
    }

    /**
     * The placeholder supplies a Name of "Untitled" and an empty Boosters object whenever the file
     * lacks them. On a parse failure, the stack trace is printed and the field keeps its previous
     * value.
     */
    private void loadBoosterList(File boosterListFile) {
        try {
            Config listPlaceholder = ConfigFactory.empty()
                    .withValue("Name",ConfigValueFactory.fromAnyRef("Untitled"))
                    .withValue("Boosters",ConfigFactory.empty().root());
            boosterListConfig = ConfigFactory.parseFile(boosterListFile).withFallback(listPlaceholder);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors loadBoosterList for the child list, with the same placeholder defaults and the same
     * keep-previous-value behavior on failure.
     */
    private void loadChildBoosterList(File childBoosterListFile) {
        try {
            Config listPlaceholder = ConfigFactory.empty()
                    .withValue("Name",ConfigValueFactory.fromAnyRef("Untitled"))
                    .withValue("Boosters",ConfigFactory.empty().root());
            childBoosterListConfig = ConfigFactory.parseFile(childBoosterListFile).withFallback(listPlaceholder);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initKeystore(String keystoreFile, String keystorePassword) throws GeneralSecurityException, IOException {
        keystore = new PkcsKeyStore(keystoreFile, keystorePassword);
    }

    /**
     * Returns the name of the new .conf file, or null when the file is not legacy XML or a write
     * fails. Only the base name is kept, so "conf/old.xml" becomes "old.conf" in the working
     * directory. A name without an extension just gains ".conf". The lists go to the files that
     * this start reads them from.
     */
    private String convertOldSettings(File settingsFile, File boosterListFile, File childBoosterListFile) {
        Config legacyConfig = loadLegacyProperties(settingsFile);
        if (legacyConfig != null) {
            String baseName = settingsFile.getName();
            int extPos = baseName.lastIndexOf('.');
            if (extPos != -1) {
                baseName = baseName.substring(0, extPos);
            }
            String confName = baseName + ".conf";

            // Shadows the field of the same name. The result holds only the non-list settings left
            // after the booster entries are removed.
            Config settingsConfig;
            try {
                // The list files are written inside convertBoosterList, before the settings file
                // is saved. A failure in the later save returns null even though the lists were
                // already written.
                settingsConfig = convertBoosterList(legacyConfig, boosterListFile, childBoosterListFile);
            } catch (IOException e) {
                return null;
            }
            try {
                saveConfig(new File(confName), settingsConfig);
                return confName;
            }
            catch (IOException e) {
                return null;
            }
        }
        return null;

    }

    /**
     * Walks booster1, booster2 and so on until the first missing number, then moves each entry
     * into a list keyed by its name under "Boosters". An address of "indirect" sends the entry to
     * the child list with only its id. For example, name A with id 2 becomes Boosters { A { id = 2
     * } }. Any other address goes to the main list with both id and address.
     */
    private Config convertBoosterList(Config legacyConfig, File boosterListFile, File childBoosterListFile) throws IOException {
        final String KEY_ADDRESS = ".address";
        final String KEY_NAME = ".name";
        final String KEY_ID = ".id";
        final String BOOSTER_NAME = "booster";

        Config boosterList = ConfigFactory.empty();
        Config childBoosterList = ConfigFactory.empty();
        int n = 1;
        while (true) {
            String prefix = BOOSTER_NAME + ".";
            String boosterId = BOOSTER_NAME + n;
            if (!legacyConfig.hasPath(boosterId)) {
                break;
            }
            String name = legacyConfig.getString(boosterId + KEY_NAME);
            // The id defaults to "-1" when an entry has none. Entries built by
            // loadLegacyProperties always carry one.
            String id = "-1";
            if (legacyConfig.hasPath(boosterId + KEY_ID)) {
                id = legacyConfig.getString(boosterId + KEY_ID);
            }
            String address = legacyConfig.getString(boosterId + KEY_ADDRESS);
            Config boosterConfig = ConfigFactory.empty().withValue("id", ConfigValueFactory.fromAnyRef(id));
            if (address.equalsIgnoreCase("indirect")) {
                childBoosterList = childBoosterList.withFallback(boosterConfig.atKey(name).atKey("Boosters").root());
            }
            else {
                boosterList = boosterList.withFallback(boosterConfig
                        .withValue("address", ConfigValueFactory.fromAnyRef(address))
                        .atKey(name)
                        .atKey("Boosters")
                        .root());
            }
            // Each moved entry is removed, so the returned config contains only the settings that
            // are not list entries.
            legacyConfig = legacyConfig.withoutPath(boosterId);
            n++;
        }
        // An empty list writes no file, which leaves any existing list file untouched.
        if (!boosterList.isEmpty()) {
            ConfigFileWriter.write(boosterListFile, boosterList.withValue("Name", ConfigValueFactory.fromAnyRef("Auto-converted booster list")));
        }
        if (!childBoosterList.isEmpty()) {
            ConfigFileWriter.write(childBoosterListFile, childBoosterList.withValue("Name", ConfigValueFactory.fromAnyRef("Auto-converted child booster list")));
        }
        return legacyConfig;
    }


    /**
     * Returns null when the file is missing, unreadable or not in the XML properties format.
     * convertOldSettings relies on that null to mean "not a legacy file". Booster.Id must be
     * present and numeric, otherwise getInt throws a ConfigException that is not caught here.
     */
    static Config loadLegacyProperties(File settingsFile) {
        FileInputStream settingsFis = null;
        Properties localProperties = new Properties();
        try {
            settingsFis = new FileInputStream(settingsFile);
            localProperties.loadFromXML(settingsFis);
            Config ret = ConfigFactory.parseString("#Auto-converted from " + settingsFile.getName() + "\n"
                    + "configFileFormatVersion = 1.0\n");
            // Each pair maps a legacy key to its new key. Only the two host entries are renamed,
            // to addr. Mapped keys are removed so they are not copied again at the end.
            for (Pair<String,String> mapping : Arrays.asList(
                    new Pair<>("Name", "Name"),
                    new Pair<>("Booster.Id", "Booster.Id"),
                    new Pair<>("Ext.IP.host", "Ext.IP.addr"),
                    new Pair<>("Ext.IP.port", "Ext.IP.port"),
                    new Pair<>("Int.IP.host", "Int.IP.addr"),
                    new Pair<>("Int.IP.port", "Int.IP.port"),
                    new Pair<>("Admin.phone", "Admin.phone"),
                    new Pair<>("Admin.email", "Admin.email"),
                    new Pair<>("LeafIP.allow", "LeafIP.allow"),
                    new Pair<>("LeafIP.deny", "LeafIP.deny")
            )) {
                String legacyKey = mapping.getFirst();
                String newKey = mapping.getSecond();
                if (localProperties.containsKey(legacyKey)) {
                    ret = ret.withValue(newKey,
                            ConfigValueFactory.fromAnyRef(localProperties.getProperty(legacyKey)));
                    localProperties.remove(legacyKey);
                }
            }
            int thisId = ret.getInt("Booster.Id");
            int n = 1;
            int nextId = 1;
            // Peers receive consecutive ids starting at 1, skipping this booster's own id. For
            // example, with own id 2 and three peers, the peers get ids 1, 3 and 4, and the own
            // entry becomes booster4 with id 2. The loop stops at the first number without a
            // ".name" property.
            while (true) {
                String boosterId = "booster" + n;
                String name = localProperties.getProperty(boosterId + ".name");
                if (name == null) {
                    break;
                }
                String address = localProperties.getProperty(boosterId + ".address");

                if(nextId == thisId) nextId++;
                ret = addBoosterEntry(ret, nextId, boosterId, name, address);
                localProperties.remove(boosterId + ".name");
                localProperties.remove(boosterId + ".address");
                n++;
                nextId++;
            }
            // The converted booster itself is added as the last entry
            String name = ret.getString("Name");
            String ip = ret.getString("Ext.IP.addr");
            String port = ret.getString("Ext.IP.port");
            // The own entry's address joins the external host and port, such as "host:port". Both
            // keys must exist, or getString throws.
            String address = ip + ":" + port;
            ret = addBoosterEntry(ret, thisId, "booster" + n, name, address);
            n++;
            // Every unmapped property is copied as is, and dots in its key become nesting in the
            // config.
            for (String key : localProperties.stringPropertyNames()) {
                String value = localProperties.getProperty(key);
                ret = ret.withValue(key, ConfigValueFactory.fromAnyRef(value));
            }
            return ret;
        }
        catch (InvalidPropertiesFormatException e) {
            return null;
        }
        catch (IOException e) {
            return null;
        }
        finally {
            IoUtils.closeQuietly(settingsFis);
        }
    }

    /**
     * Writes id, name and address under the given entry key, such as booster3.id, booster3.name
     * and booster3.address.
     */
    private static Config addBoosterEntry(Config config, int id, String entry, String name, String address) {
        String mainPath = entry + ".";
        return config
                .withValue(mainPath + "id", ConfigValueFactory.fromAnyRef(id))
                .withValue(mainPath + "name", ConfigValueFactory.fromAnyRef(name))
                .withValue(mainPath + "address", ConfigValueFactory.fromAnyRef(address));
    }


    public static void saveConfig(File file, Config cfg) throws IOException {
        FileWriter fw = null;
        PrintWriter pw = null;
        try {
            fw = new FileWriter(file);
            pw = new PrintWriter(fw);
            // Renders in HOCON syntax rather than JSON and leaves out the comments that record
            // where each value came from. On an IOException, both writers are closed quietly and
            // the exception is rethrown.
            ConfigRenderOptions options = ConfigRenderOptions.defaults()
                    .setOriginComments(false).setJson(false);
            pw.println(cfg.root().render(options));
            pw.close();
            fw.close();
        }
        catch (IOException e) {
            IoUtils.closeQuietly(pw);
            IoUtils.closeQuietly(fw);
            throw e;
        }
    }

    private static class LoggingSetup {
        /**
         * Held until run() has finished the license check, because logging is set up before any
         * startup output is printed.
         */
        private static String pendingMessage;

        public static void initLogging() {
            Logger logger = Logger.getLogger("se.zalvivex.booster");
            // The INFO default applies only when no level has already been set on this logger.
            if (logger.getLevel() == null) logger.setLevel(Level.INFO);
            loadLoggingFile();
        }

        private static void loadLoggingFile() {
            FileInputStream fis = null;
            File logConfigFile = new File("logging.properties");
            try {
                if (logConfigFile.exists()) {
                    fis = new FileInputStream(logConfigFile);
                    LogManager.getLogManager().readConfiguration(fis);
                    pendingMessage = "Using java.util.logging configuration from file '" + logConfigFile + "'.";
                }
                else {
                    // Without a logging.properties file, a default one-line format is installed
                    // unless one is already set. It shows day of month, abbreviated month, year,
                    // 24-hour time, level, two spaces and then the message.
                    if(System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
                        System.setProperty("java.util.logging.SimpleFormatter.format",
                                "%1$te %1$tb %1$tY %1$tH:%1$tM:%1$tS %4$s  %5$s%n");
                    }
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                pendingMessage = "Error " + e.toString() + " reading logger configuration from file '" + logConfigFile + "'";
            } finally {
                IoUtils.closeQuietly(fis);
            }
            // Runs whether or not the file was read, so a FileHandler pattern that comes from any
            // source gets its directory.
            createLogDirectory();
        }

        private static void createLogDirectory() {
            LogManager logMan = LogManager.getLogManager();
            String logPattern = logMan.getProperty("java.util.logging.FileHandler.pattern");
            if (logPattern != null) {
                // Generation 0 and unique id 0 are used because only the parent directory is
                // needed here.
                File logFile = resolveLogPattern(logPattern, 0, 0);
                try {
                    BoosterFactory2.ensureDirectory(logFile.getParent());
                } catch (CreateBoosterException e) {
                    throw new CreateBoosterException("initLogging: " + e.getMessage());
                }
            }
        }

        // Expands a java.util.logging FileHandler pattern (%t, %h, %g, %u, %%) into a file
        private static File resolveLogPattern(String pattern, int gen, int id) {
            File parent = null;
            String logFileName = "";
            int noParts = 0;
            int pos = 0;
            boolean hasGen = false;
            boolean hasId = false;
            // The letter after % is lowercased, so %T and %t behave the same. The %t and %h codes
            // replace the parent and discard any name gathered so far. An unknown code keeps the %
            // literally. For example, "logs/booster%u.log" with id 0 yields parent "logs" and name
            // "booster0.log".
            while (pos < pattern.length()) {
                char ch = pattern.charAt(pos);
                pos++;
                char ch2 = 0;
                if (pos < pattern.length()) {
                    ch2 = Character.toLowerCase(pattern.charAt(pos));
                }
                // Only "/" splits path components. Each completed component is appended to the
                // parent.
                if (ch == '/') {
                    if (parent == null) {
                        parent = new File(logFileName);
                    } else {
                        parent = new File(parent, logFileName);
                    }
                    logFileName = "";

                } else if (ch == '%') {
                    if (ch2 == 't') {
                        String tmpDir = System.getProperty("java.io.tmpdir");
                        // If java.io.tmpdir is not set, the user's home directory is used instead.
                        if (tmpDir == null) {
                            tmpDir = System.getProperty("user.home");
                        }
                        parent = new File(tmpDir);
                        pos++;
                        logFileName = "";
                    } else if (ch2 == 'h') {
                        parent = new File(System.getProperty("user.home"));
                        pos++;
                        logFileName = "";
                    } else if (ch2 == 'g') {
                        logFileName = logFileName + gen;
                        hasGen = true;
                        pos++;
                    } else if (ch2 == 'u') {
                        logFileName = logFileName + id;
                        hasId = true;
                        pos++;
                    } else if (ch2 == '%') {
                        logFileName = logFileName + "%";
                        pos++;
                    } else {
                        logFileName = logFileName + ch;
                    }
                } else {
                    logFileName = logFileName + ch;
                }
            }
            if (noParts > 1 && !hasGen) {
                logFileName = logFileName + "." + gen;
            }
            // A nonzero id is still appended as a suffix when the pattern has no %u.
            if (id > 0 && !hasId) {
                logFileName = logFileName + "." + id;
            }
            File result = null;
            // Returns null when no file name remains, for example when the pattern ends with "/".
            if (logFileName.length() > 0) {
                if (parent == null) {
                    result = new File(logFileName);
                } else {
                    result = new File(parent, logFileName);
                }
            }
            return result;
        }

        /**
         * Called from run() after the license check, so the message appears with the other startup
         * output.
         */
        public static void printPendingMessage() {
            if (pendingMessage != null) System.out.println(pendingMessage);
        }

    }

}
