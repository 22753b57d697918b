/*
 * Coordinates license validation across a local or dongle checker and a floating license server,
 * and reports results to registered listeners. start resolves the stored settings once. When those
 * settings are default and no dongle is supported, it requests a server lease on a single daemon
 * worker thread; otherwise it reads the local license and starts a periodic check. Server connect,
 * retry and release tasks are all submitted to that one executor, so they run in submission order.
 * Every failure goes through notifyLicenseFailed, which marks activeLicense invalid and, depending
 * on the CheckingMode, stops further checking.
 */
package se.zalvivex.plpp.checker;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import se.zalvivex.lsa.lscc.LicenseClient;
import se.zalvivex.lsa.lscc.LicenseClientFactory;
import se.zalvivex.lsa.lscc.RequestParams;
import se.zalvivex.plpp.LicenseListener;
import se.zalvivex.plpp.LicenseListener.FailReason;
import se.zalvivex.plpp.LicenseValidation;
import se.zalvivex.plpp.Message;
import se.zalvivex.plpp.dongle.Dongle;
import se.zalvivex.plpp.model.ExpiryDate;
import se.zalvivex.plpp.model.FeatureSet;
import se.zalvivex.plpp.model.LicenseInfo2;
import se.zalvivex.plpp.storage.HostInfo;
import se.zalvivex.plpp.storage.LicenseRecord;
import se.zalvivex.plpp.storage.SettingsBundle;
import se.zalvivex.plpp.storage.SettingsResolver;

/**
 * Manages all license related interactions between license checker, server and listener
 */
public class CompoundLicenseCheckerImpl implements LicenseValidation {
    /**
     * Lifecycle guard: start works only from INITIAL and stop only from RUNNING, so one instance
     * runs at most once and cannot be restarted.
     */
    private enum State { INITIAL, RUNNING, STOPPED }

    private State state = State.INITIAL;
    /**
     * Settings in effect. It starts as a placeholder for the first edition, and start replaces it
     * with the resolved record plus host id. Every listener callback receives it.
     */
    private SettingsBundle currentLicense;
    /**
     * Last license reported. It is replaced rather than changed, so the validity flag moves to a
     * new LicenseInfo2 built in notifyLicenseGranted or notifyLicenseFailed.
     */
    private LicenseInfo2 activeLicense;

    /**
     * Supplies local or dongle validation. loadLicense must run before getResult or getLicenseInfo
     * reflect the store.
     */
    protected ManagedLicenseChecker checker = null;
    private final String[] editions;
    private final SettingsResolver licenseLoader;
    private final LicenseClientFactory serverFactory;

    /**
     * Decides whether a failure stops local checking and releases the server lease.
     */
    private final CheckingMode checkingMode;

    /**
     * Single worker, so connect, edition retry and release tasks run one at a time in the order
     * they were submitted.
     */
    private ExecutorService executor;

    /**
     * Set by startServerSession on the executor thread. It stays null until the first server
     * attempt, so releaseServerLicense skips disconnecting when no session was opened.
     */
    private LicenseClient serverClient = null;
    private LicenseClient.Listener serverListener;
    private final String[] editionNames;
    /**
     * Copy-on-write, so callbacks from the executor and the periodic thread can iterate while
     * listeners are added or removed.
     */
    private List<LicenseListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * When true, a denied lease is retried with each other configured edition in turn.
     */
    private final boolean includeAllEditions;

    /**
     * Constructs a CompoundLicenseChecker.
     * <p>
     * At least one product ID must be provided.
     *
     * @param productIds ids of the editions to use
     * @param addAllValidProducts include all other avaliable editions if edition specified cant be used
     * @param licenseLoader resolver for loading settings
     * @param serverFactory server client factory for network access
     * @param checkingMode strategy to use for handling a failed license
     * @param checker controller for checking dongle and local licenses
     */
    public CompoundLicenseCheckerImpl(int[] productIds, boolean addAllValidProducts, SettingsResolver licenseLoader, LicenseClientFactory serverFactory, CheckingMode checkingMode, ManagedLicenseChecker checker) {
        this.licenseLoader = licenseLoader;
        this.serverFactory = serverFactory;
        this.checkingMode = checkingMode;

        // Rejected up front because the first edition seeds both currentLicense and activeLicense
        // below.
        if (productIds.length == 0) {
            throw new IllegalArgumentException("There has to be at least one edition");
        }

        // Each product id becomes its decimal string, in order; for example {42, 7} becomes {"42",
        // "7"}, and "42" is the default edition.
        this.editionNames = toEditionStrings(productIds);
        this.editions = this.editionNames;
        this.includeAllEditions = addAllValidProducts;

        // Placeholder settings for the first edition until start resolves the stored ones.
        currentLicense = SettingsBundle.create(editions[0], 0, 0, 1);
        this.checker = checker;

        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            private ThreadFactory delegate = Executors.defaultThreadFactory();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = delegate.newThread(r);
                // Halt jvm if the only running threads are daemon threads
                thread.setDaemon(true);
                return thread;
            }
        });

        // The initial license is marked not valid, with no features, an empty server URI, one seat
        // and unlimited expiry, so getLicense never returns null before a check finishes.
        FeatureSet features = new FeatureSet(0);
        String serverUri = "";
        short seatCount = 1;
        ExpiryDate expiry = ExpiryDate.unlimited();

        this.activeLicense = new LicenseInfo2(false, serverUri, editionNames[0], features, seatCount, expiry);
    }

    /**
     * Converts each id with String.valueOf, keeping length and order; an empty array gives an
     * empty array.
     */
    private String[] toEditionStrings(int[] editions2) {
        String[] editionStrings = new String[editions2.length];
        for (int i = 0; i < editions2.length; i++) {
            editionStrings[i] = String.valueOf(editions2[i]);
        }
        return editionStrings;
    }

    /**
     * Start first license check
     *
     * @throws IllegalStateException if validator has already been started or stopped
     */
    @Override
    public void start() {
        // Rejecting a second start keeps a single check sequence and a single periodic thread.
        if (state == State.RUNNING || state == State.STOPPED) throw new IllegalStateException("Cannot start an already started or stopped LicenseChecker");
        state = State.RUNNING;

        // Loads the stored license first so getLicenseInfo below can supply the host id.
        this.checker.loadLicense();

        LicenseRecord settings = licenseLoader.resolve(currentLicense.settings, editions);
        // The host id is the stored license key, or an empty string when no license is loaded.
        String hostID = (this.checker.getLicenseInfo() == null) ? "" : this.checker.getLicenseInfo().licenseKey;
        currentLicense = new SettingsBundle(new HostInfo(hostID), settings);

        // Only default settings on a system without dongle support use the server; every other
        // case checks the local license.
        if (currentLicense.settings.isDefault() && !Dongle.isSupported()) {
            acquireServerLicense();
        } else {
            checkLocalLicense();
        }
    }

    /**
     * Stop license checking. Validator cannot be restarted after stopping
     */
    @Override
    public void stop() {
        // Ignored unless running, so calling it before start or a second time does nothing.
        if (state != State.RUNNING) return;
        state = State.STOPPED;
        // The release is queued before shutdown and therefore still runs; awaitTermination then
        // waits up to 5 seconds for it and for any pending connect or retry. An interrupt ends the
        // wait early and is swallowed.
        stopLocalChecking();
        releaseServerLicense();
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Adds a listener
     * License status will not be updated unless start or update has been called
     *
     * @param listener listener to add
     */
    @Override
    public void addListener(LicenseListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a listener
     *
     * @param listener listener to remove
     */
    @Override
    public void removeListener(LicenseListener listener) {
        listeners.remove(listener);
    }

    /**
     * Recheck license server for possible new lease
     */
    @Override
    public void check() {
        // Delegates to refreshLicense, which tears down the current checking path and starts
        // again.
        refreshLicense();
    }

    private void refreshLicense() {
        // Any server session and periodic thread are torn down first, so the new check does not
        // run alongside the old one.
        releaseServerLicense();
        stopLocalChecking();
        // Same server-or-local choice as start, made with the settings resolved there.
        if (currentLicense.settings.isDefault() && !Dongle.isSupported()) {
            acquireServerLicense();
        } else {
            notifyInfo(Message.info("Reading local license"));
            // The host id stored at start, which is the license key, is decoded and installed
            // again before the local check reruns.
            String licenseKey = this.currentLicense.host.hostId;
            boolean valid = this.checker.validateLicense(licenseKey);
            if (!valid) {
                notifyLicenseFailed(Message.error("Failed to parse license number"), FailReason.CONFIG_ERROR);
            } else {
                boolean installed = this.checker.installLicense(licenseKey);
                if (!installed) {
                    notifyLicenseFailed(Message.error("Failed to save license settings"), FailReason.CONFIG_ERROR);
                } else {
                    // Runs the same local check as start, which reloads from the store that was
                    // just written.
                    checkLocalLicense();
                }
            }
        }
    }

    @Override
    public LicenseInfo2 getLicense() {
        return activeLicense;
    }

    /**
     * On a valid result, builds activeLicense from the license info and starts a 300 second
     * periodic check. Success is not announced here: listeners hear of it from the periodic
     * thread's first success callback, because that thread starts from a not-valid state.
     */
    private void checkLocalLicense() {
        notifyInfo(Message.info("Reading local license"));

        checker.loadLicense();
        LicenseResult r = this.checker.getResult();
        if (r.valid) {
            LicenseInfoAndKey info = checker.getLicenseInfo();
            ExpiryDate expiry;
            // With a start date, the license date becomes the expiry; otherwise the license is
            // treated as never expiring.
            if (checker.hasStartDate()) {
                expiry = ExpiryDate.of(info.date);
            } else {
                expiry = ExpiryDate.unlimited();
            }
            activeLicense = new LicenseInfo2(true, info.user, String.valueOf(info.product), new FeatureSet(info.features), info.numberOfFederates, expiry);
            startLocalPeriodicCheck();
        } else {
            // hasLicense separates a stored but rejected license, reported with the checker's own
            // message, from no license at all.
            if (checker.hasLicense()) {
                notifyLicenseFailed(r.message, FailReason.LICENSE_INVALID);
            } else {
                notifyLicenseFailed(Message.info("No license is configured yet"), FailReason.CONFIG_ERROR);
            }
        }
    }

    /**
     * Callbacks fire only when validity flips between checks, so a license that stays valid
     * produces no further events.
     */
    private void startLocalPeriodicCheck() {
        checker.startPeriodicCheck(300, new Runnable() {
            @Override
            public void run() {
                // In a stopping mode, the periodic thread stops itself from inside its own
                // callback before the failure is reported.
                if (checkingMode.stopChecking()) {
                    checker.stopPeriodicCheck();
                }
                notifyLicenseFailed(Message.error("Local license unavailable"), FailReason.LICENSE_INVALID);
            }
        }, new Runnable() {
            @Override
            public void run() {
                notifyLicenseGranted(Message.info("Local license valid"));
            }
        });
    }

    /**
     * Returns at once; the connection is made on the executor and results arrive through
     * LicenseServerListener callbacks.
     */
    private void acquireServerLicense() {
        notifyInfo(Message.info("Acquiring license from server"));
        executor.submit(new Runnable() {
            @Override
            public void run() {
                connectToServer();
            }
        });
    }

    /**
     * URISyntaxException, IllegalArgumentException and other runtime exceptions are reported as
     * CONFIG_ERROR, and IllegalStateException as ILLEGAL_USAGE. The two named runtime types must
     * be caught before RuntimeException, or the general handler would take them.
     */
    private void connectToServer() {
        try {
            startServerSession();
        } catch (URISyntaxException e) {
            notifyLicenseFailed(Message.warning("Failed to connect to License Server: URISyntaxException"),
                    FailReason.CONFIG_ERROR);
        } catch (IllegalArgumentException e) {
            notifyLicenseFailed(Message.warning("Failed to connect to License Server: " + e.getLocalizedMessage()),
                    FailReason.CONFIG_ERROR);
        } catch (IllegalStateException e) {
            notifyLicenseFailed(Message.error("Failed to connect to License Server: " + e.getLocalizedMessage()),
                    FailReason.ILLEGAL_USAGE);
        } catch (RuntimeException e) {
            notifyLicenseFailed(Message.warning("Failed to connect to License Server: " + e.getLocalizedMessage()),
                    FailReason.CONFIG_ERROR);
        }
    }

    /**
     * The listener is registered before start and requestLease so no callback is missed, and it is
     * told the requested edition so retries skip it.
     */
    private void startServerSession() throws URISyntaxException {
        serverClient = serverFactory.create(currentLicense.settings.getServerUri());

        RequestParams params = buildDefaultServerRequest();

        serverListener = new LicenseServerListener(params.productId);
        serverClient.addListener(serverListener);
        serverClient.start();
        serverClient.requestLease(params);
    }

    private RequestParams buildDefaultServerRequest() {
        return createServerRequest(currentLicense.settings.getEdition());
    }

    private RequestParams createServerRequest(String editionName) {
        // Every request reuses the selected features, forbidden features and seat count from the
        // settings; only the edition varies between retries.
        return new RequestParams(editionName, currentLicense.settings.getSelectedFeatures(), currentLicense.settings.getForbiddenFeatures(), currentLicense.settings.getSeatCount());
    }

    /**
     * Stop the periodic checking
     */
    public void stopLocalChecking() {
        checker.stopPeriodicCheck();
    }

    /**
     * Disconnects from the license server
     */
    public void releaseServerLicense() {
        // Queued so it runs after any pending connect or retry task on the same worker.
        // serverClient is not cleared, so a later release stops the same client again.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (serverClient != null) {
                    serverClient.removeListener(serverListener);
                    disconnectServer();
                }
            }
        });
    }

    /**
     * An IllegalStateException from stop is ignored, so repeated releases do not throw on the
     * worker thread.
     */
    private void disconnectServer() {
        try {
            serverClient.stop();
        } catch (IllegalStateException e) {
        }
    }

    private void notifyInfo(Message info) {
        for (LicenseListener l : listeners) {
            l.onMessage(info);
        }
    }

    private void notifyLicenseChanged(LicenseInfo2 newLicense, Message message) {
        for (LicenseListener l : listeners) {
            // Listeners receive the new license together with the current settings bundle.
            l.onLicenseAccepted(newLicense, currentLicense, message);
        }
    }

    private void notifyFailure(Message message, FailReason failReason) {
        for (LicenseListener l : listeners) {
            l.onLicenseFailed(currentLicense, message, failReason);
        }
    }

    private void notifyLicenseGranted(Message message) {
        // Copies activeLicense with the valid flag set, keeping edition, features, seats and
        // expiry from the last build.
        activeLicense = new LicenseInfo2(true, activeLicense.serverUri, activeLicense.edition, activeLicense.features, activeLicense.seatCount, activeLicense.expiry);
        notifyLicenseChanged(activeLicense, message);
    }

    private void notifyLicenseFailed(Message message, FailReason failReason) {
        activeLicense = new LicenseInfo2(false, activeLicense.serverUri, activeLicense.edition, activeLicense.features, activeLicense.seatCount, activeLicense.expiry);
        // In a stopping CheckingMode, a failure ends local checking and queues a server release
        // before listeners are told.
        if (checkingMode.stopChecking()) {
            stopLocalChecking();
            releaseServerLicense();
        }
        notifyFailure(message, failReason);
    }


    /**
     * Tracks one server session: whether a lease was granted, and which editions remain to try
     * after a denial.
     */
    private final class LicenseServerListener implements LicenseClient.Listener {
        private boolean granted = false;
        private final List<String> remainingEditions = new ArrayList<>();

        public LicenseServerListener(String serverEdition) {
            // For example, editions {"1","2","3"} with a request for "1" leave {"2","3"} to try.
            // Without includeAllEditions the list stays empty, so the first denial is final.
            if (includeAllEditions) {
                Collections.addAll(remainingEditions, editionNames);
            }

            remainingEditions.remove(serverEdition);
        }

        @Override
        public void onLeaseGranted(RequestParams params, String message) {
            // Once set, later disconnects and connection failures on this session are no longer
            // reported as failures.
            granted = true;
            // Built from the request that succeeded, which may be a retry edition rather than the
            // configured one.
            activeLicense = createLicense(params);
            notifyLicenseChanged(activeLicense, Message.info("License granted by License Server"));
        }

        private LicenseInfo2 createLicense(RequestParams params) {
            // serverUri holds a display label with the configured URI appended, not a bare URI.
            String serverUri = "Pitch Floating License Server " + currentLicense.settings.getServerUri();
            String edition = params.productId;
            FeatureSet features = new FeatureSet(params.requiredFeatures);
            // The count is narrowed to short, so values above 32767 wrap.
            short seatCount = (short)params.count;
            ExpiryDate expiry = ExpiryDate.unlimited();

            return new LicenseInfo2(true, serverUri, edition, features, seatCount, expiry);
        }

        @Override
        public void onLeaseDenied(String message) {
            // Each denial consumes one edition, taken in list order and retried on the executor.
            // Once the list is empty, the denial is reported as LICENSE_INVALID.
            if (remainingEditions.isEmpty()) {
                notifyLicenseFailed(Message.warning("License refused by License Server: " + message), FailReason.LICENSE_INVALID);
            } else {
                // Retry with the next edition
                final String edition = remainingEditions.remove(0);
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        connectWithEdition(edition);
                    }
                });
            }
        }

        /**
         * Reuses the already open client and sends a fresh request; only IllegalStateException is
         * mapped to a failure here.
         */
        private void connectWithEdition(String productId) {
            try {
                serverClient.requestLease(createServerRequest(productId));
            } catch (IllegalStateException e) {
                notifyLicenseFailed(Message.error("Failed to connect to License Server: " + e.getLocalizedMessage()),
                        FailReason.ILLEGAL_USAGE);
            }
        }

        @Override
        public void onLeaseLost(String leaseId, String message) {
            notifyLicenseFailed(Message.error("Lease expired: " + message), FailReason.LICENSE_INVALID);
        }

        @Override
        public void onError(String message) {
            notifyLicenseFailed(Message.error(message), FailReason.ACCESS_ERROR);
        }

        /**
         * No state changes on this event.
         */
        @Override
        public void onHelloResponse(String leaseId) {
        }

        @Override
        public void onLeaseModified(RequestParams params, String requestID, String leaseId) {

        }

        @Override
        public void onProtocolError(int errorCode, String error) {
            // Code 503 is reported as ACCESS_ERROR, and every other code as CONFIG_ERROR.
            if (errorCode == 503) {
                notifyLicenseFailed(Message.error("Error " + errorCode + ": " + error), FailReason.ACCESS_ERROR);
            } else {
                notifyLicenseFailed(Message.error("Error " + errorCode + ": " + error), FailReason.CONFIG_ERROR);
            }
        }

        @Override
        public void onLeaseModificationDenied(String leaseId, String message) {
        }

        @Override
        public void onDisconnected() {
            // A disconnect counts as a failure only before the first grant; granted is never reset
            // on this listener.
            if (!granted) {
                notifyLicenseFailed(Message.warning("Failed to connect to License Server: Server closed connection"),
                        FailReason.ACCESS_ERROR);
            }
        }

        @Override
        public void onConnectionFailed() {
            if (!granted) {
                notifyLicenseFailed(Message.warning("Failed to connect to License Server"),
                        FailReason.ACCESS_ERROR);
            }
        }

        @Override
        public void onConnected() {
        }
    }
}
