package se.zalvivex.booster.util;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import se.zalvivex.booster.config.BoosterConfig;
import se.zalvivex.plpp.LicenseListener;
import se.zalvivex.plpp.LicenseValidation;
import se.zalvivex.plpp.Message;
import se.zalvivex.plpp.model.LicenseInfo2;
import se.zalvivex.plpp.storage.SettingsBundle;

public class LicenseManager {

    /**
     * These system properties are read once, at class load. USE_LICENSE_FILE takes precedence over
     * USE_SYSTEM_WIDE_LICENSE_FILE.
     */
    public static final String PREFERENCES_PATH = System.getProperty("se.zalvivex.booster.preferences", "se/zalvivex/booster/config");
    public static final boolean USE_LICENSE_FILE = Boolean.getBoolean("se.zalvivex.booster.useLicenseFile");
    public static final boolean USE_SYSTEM_WIDE_LICENSE_FILE = Boolean.getBoolean("se.zalvivex.booster.useSystemWideLicenseFile");

    public interface LicenseStatusListener {
        void onValid();
        void onInvalid(String message);

        void onLost(String message);
        void onRegained();

        public static class LicenseStatusAdapter implements LicenseStatusListener {
            @Override
            public void onValid() {}
            @Override
            public void onInvalid(String message) {}

            @Override
            public void onLost(String message) {}
            @Override
            public void onRegained() {}
        }
    }

    /**
     * The first result decides between onValid and onInvalid. After that, licenseLost ensures one
     * onLost and one retry thread per loss, and one onRegained when a later check succeeds.
     */
    private static class LicenseWatcher implements LicenseListener {
        private final List<LicenseStatusListener> listeners = new CopyOnWriteArrayList<LicenseStatusListener>();
        private final LicenseValidation validation;
        private boolean initialCheckPending = true;
        private final AtomicBoolean licenseLost = new AtomicBoolean(false);
        private Thread retryThread;

        public LicenseWatcher(LicenseStatusListener listener, LicenseValidation validation) {
            listeners.add(listener);
            this.validation = validation;
        }

        @Override
        public void onLicenseAccepted(LicenseInfo2 info, SettingsBundle settings, Message message) {
            // Later listeners, added after this first result, get no onValid for it.
            if(initialCheckPending) {
                initialCheckPending = false;
                log.info("Initial license check ok: " + message);
                for(LicenseStatusListener listener : listeners) listener.onValid();
            } else if(licenseLost.compareAndSet(true, false)) {
                log.info("License regained: " + message);
                for(LicenseStatusListener listener : listeners) listener.onRegained();
                // The interrupt wakes the retry thread from its sleep. Because licenseLost is
                // already false, its loop exits. Waiting is capped at one second.
                retryThread.interrupt();
                try {
                    retryThread.join(TimeUnit.SECONDS.toMillis(1));
                } catch(InterruptedException ignored) {}
                if(retryThread.isAlive()) log.warning("Failed to join 'License Retry Thread' in time");
            } else {
                log.fine("License regained again: " + message);
            }
        }

        @Override
        public void onLicenseFailed(SettingsBundle settings, Message message, FailReason error) {
            if(initialCheckPending) {
                // During the initial check, an access error leads to retries every 5 seconds
                // instead of reporting invalid. Any other failure reports onInvalid.
                if(error == FailReason.ACCESS_ERROR) {
                    log.info("Access error encountered, network interface might not be initialized.");
                    log.info("Retrying to retrieve license");
                    scheduleRetry(message, 5);
                } else {
                    initialCheckPending = false;
                    log.info("Initial license check failed: " + message);
                    for(LicenseStatusListener listener : listeners) {
                        listener.onInvalid(message.text);
                    }
                }
            } else {
                // After the initial check, the first failure marks the license lost and starts
                // retries every 30 seconds. Further failures are only logged.
                scheduleRetry(message, 30);
            }
        }

        @Override
        public void onMessage(Message message) {}

        public void addListener(LicenseStatusListener listener) {
            listeners.add(listener);
        }

        private void scheduleRetry(final Message message, final int seconds) {
            if(licenseLost.compareAndSet(false, true)) {
                log.info("License lost: " + message);
                for(LicenseStatusListener listener : listeners) {
                    listener.onLost(message.text);
                }

                // Retries validation until an accept clears licenseLost. An interrupt only ends
                // the current sleep early.
                retryThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(TimeUnit.SECONDS.toMillis(seconds));
                        } catch(InterruptedException ignored) {
                            log.fine("'License Retry Thread' interrupted");
                        }
                        while (licenseLost.get()) {
                            log.fine("Retrying current license settings...");
                            validation.check();
                            if (!licenseLost.get()) {
                                break;
                            }
                            try {
                                Thread.sleep(TimeUnit.SECONDS.toMillis(seconds));
                            } catch(InterruptedException ignored) {
                                log.fine("'License Retry Thread' interrupted");
                            }
                        }
                        log.fine("'License Retry Thread' terminated");
                    }
                });
                // As a daemon, it does not keep the JVM alive.
                retryThread.setDaemon(true);
                retryThread.setName("License Retry Thread");
                retryThread.start();
                log.fine("'License Retry Thread' started");
            } else {
                log.fine("Unable to retrieve license: " + message);
            }
        }

        /**
         * Clearing licenseLost and then interrupting makes the retry loop exit after its current
         * step.
         */
        public void cancelRetry() {
            if(licenseLost.compareAndSet(true, false)) {
                retryThread.interrupt();
            }
        }
    }

    /**
     * The relative license file paths resolve against the working directory. This is initialized
     * before log, so nothing run here may use log.
     */
    private static final LicenseValidation licenseValidation =
            USE_LICENSE_FILE
            ?  LicenseValidation.LicenseValidationFactory.create("booster",
                    128, 256, 1024,
                    new int[]{7000}, true,
                    LicenseValidation.CheckingMode.CONTINUE_CHECKING_ON_LICENSE_FAILURE)
            : USE_SYSTEM_WIDE_LICENSE_FILE
            ?   LicenseValidation.LicenseValidationFactory.createFromFiles(new File("../conf/booster.license"), new File("../conf/booster.server_license"),
                    128, 256, 1024,
                    new int[]{7000}, true,
                    LicenseValidation.CheckingMode.CONTINUE_CHECKING_ON_LICENSE_FAILURE)

            // Use the preferences system
            : LicenseValidation.LicenseValidationFactory.createFromPreferences(Preferences.systemRoot().node(PREFERENCES_PATH), Preferences.userRoot().node(PREFERENCES_PATH),
                    128, 256, 1024,
                    new int[]{7000}, true,
                    LicenseValidation.CheckingMode.CONTINUE_CHECKING_ON_LICENSE_FAILURE);

    private static final Logger log = Logger.getLogger(LicenseManager.class.getName());

    private static LicenseWatcher watcher = null;

    /**
     * Each call replaces the watcher. addListener needs start to have run, which the assert checks
     * only when assertions are enabled.
     */
    public static void start(final LicenseStatusListener listener) {
        watcher = new LicenseWatcher(listener, licenseValidation);
        licenseValidation.addListener(watcher);
        licenseValidation.start();
    }

    public static void addListener(final LicenseStatusListener listener) {
        assert watcher != null: "Must load license before adding a status listener";
        watcher.addListener(listener);
    }

    /**
     * Retries are cancelled before validation stops, so the retry thread stops calling check.
     */
    public static void stop() {
        if(watcher!=null) {
            watcher.cancelRetry();
            licenseValidation.removeListener(watcher);
        }
        licenseValidation.stop();
    }

    public static boolean isLicensed() {
        return licenseValidation.getLicense().isDefault;
    }

    public static String getExpirationDate() {
        return licenseValidation.getLicense().expiry.toString();
    }

    public static String getLicensee() {
        return licenseValidation.getLicense().serverUri;
    }

    public static String describe() {
        return BoosterConfig.LONG_VERSION + ", licensed to " + getLicensee() + ". Expires at " + getExpirationDate();
    }

    public static String describeDetails() {
        String details = "User: " + getLicensee() + "\n" + "Expiration date: " + getExpirationDate();
        if(!isLicensed()) details = details + "\nLicense lost!\nNew connections will not be accepted, and the Booster core may not be started.";
        return details;
    }

    /**
     * The licence text of the shell's "show license" command.
     */
    public static String getLicenseText() {
        return describeDetails();
    }
}
