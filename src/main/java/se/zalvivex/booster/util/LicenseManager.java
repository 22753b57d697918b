/*
 * Tracks the product license in two independent ways. start registers a LicenseWatcher on a static
 * LicenseValidation built from one of three sources picked by system properties. The watcher turns
 * the validation's accept and fail callbacks into valid, invalid, lost and regained events for
 * LicenseStatusListeners, and runs a background retry loop while the license is lost. A second
 * group of static members loads, installs, clears and checks a License object held in the license
 * field, using a file or the preferences store, and tests its flag bits for hardware restrictions;
 * start must come before addListener.
 */
package se.zalvivex.booster.util;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import se.zalvivex.booster.config.BoosterConfig;
import se.zalvivex.plpp.LicenseListener;
import se.zalvivex.plpp.LicenseValidation;
import se.zalvivex.plpp.Message;
import se.zalvivex.plpp.model.LicenseInfo2;
import se.zalvivex.plpp.storage.SettingsBundle;

public class LicenseManager {

    /**
     * The preferences node path is used both by the validation and by loadLicense, installLicense
     * and clearLicense, and a system property can override it.
     */
    public static final String PREFERENCES_PATH = System.getProperty("se.zalvivex.booster.preferences", "se/zalvivex/booster/config");
    /**
     * Boolean.getBoolean is true only when the named system property exists and equals "true"
     * ignoring case, so both switches default to false.
     */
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
     * Keeps two states: initialCheckPending until the first definite answer, and licenseLost while
     * a later failure is unresolved. licenseLost changes only through compareAndSet, so one retry
     * thread is started per loss and one regain is reported per loss.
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
            if(initialCheckPending) {
                initialCheckPending = false;
                log.info("Initial license check ok: " + message);
                for(LicenseStatusListener listener : listeners) listener.onValid();
            } else if(licenseLost.compareAndSet(true, false)) {
                log.info("License regained: " + message);
                for(LicenseStatusListener listener : listeners) listener.onRegained();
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
            // During the first check an ACCESS_ERROR is not reported as invalid: it goes through
            // scheduleRetry with a 5-second interval, which reports onLost, and
            // initialCheckPending stays set, so a later accept still produces onValid. Other
            // initial failures end the initial phase with onInvalid, and later failures retry
            // every 30 seconds.
            if(initialCheckPending) {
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
                scheduleRetry(message, 30);
            }
        }

        @Override
        public void onMessage(Message message) {}

        public void addListener(LicenseStatusListener listener) {
            listeners.add(listener);
        }

        private void scheduleRetry(final Message message, final int seconds) {
            // Only the call that moves licenseLost from false to true reports onLost and starts
            // the thread, and calls made while it is already lost just log.
            if(licenseLost.compareAndSet(false, true)) {
                log.info("License lost: " + message);
                for(LicenseStatusListener listener : listeners) {
                    listener.onLost(message.text);
                }

                retryThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(TimeUnit.SECONDS.toMillis(seconds));
                        } catch(InterruptedException ignored) {
                            log.fine("'License Retry Thread' interrupted");
                        }
                        // The loop ends once licenseLost is cleared, either by an accept callback
                        // or by cancelRetry; an interrupt only cuts the current sleep short.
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
                // A daemon thread does not keep the JVM from exiting while the license stays lost.
                retryThread.setDaemon(true);
                retryThread.setName("License Retry Thread");
                retryThread.start();
                log.fine("'License Retry Thread' started");
            } else {
                log.fine("Unable to retrieve license: " + message);
            }
        }

        /**
         * Clearing licenseLost before the interrupt makes the woken retry loop exit instead of
         * checking again.
         */
        public void cancelRetry() {
            if(licenseLost.compareAndSet(true, false)) {
                retryThread.interrupt();
            }
        }
    }

    /**
     * USE_LICENSE_FILE is tested first, so it wins when both switches are set. The system-wide
     * variant reads two files under ../conf, resolved against the working directory; otherwise the
     * system and user preference nodes at PREFERENCES_PATH are used. All three get the same
     * numeric arguments.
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
     * Each call creates a new watcher and replaces the one that stop and addListener use, then
     * registers it and starts validation.
     */
    public static void start(final LicenseStatusListener listener) {
        watcher = new LicenseWatcher(listener, licenseValidation);
        licenseValidation.addListener(watcher);
        licenseValidation.start();
    }

    public static void addListener(final LicenseStatusListener listener) {
        // The assert is only checked when assertions are enabled; otherwise a call before start
        // throws NullPointerException.
        assert watcher != null: "Must load license before adding a status listener";
        watcher.addListener(listener);
    }

    /**
     * Without an earlier start only the validation is stopped; otherwise the retry loop is told to
     * end and the watcher is unregistered first.
     */
    public static void stop() {
        if(watcher!=null) {
            watcher.cancelRetry();
            licenseValidation.removeListener(watcher);
        }
        licenseValidation.stop();
    }

    /**
     * Returns the isDefault field of the validation's current license, and this value decides
     * whether describeDetails adds the license-lost text.
     */
    public static boolean isLicensed() {
        return licenseValidation.getLicense().isDefault;
    }

    public static String getExpirationDate() {
        return licenseValidation.getLicense().expiry.toString();
    }

    /**
     * Returns the license's serverUri field, which describe and describeDetails show as the
     * licensee.
     */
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

    // Members of the console booster's licence handling (003's copy of this class), kept as they are.


	public static interface RestrictionsHelper {
		long computeHardwareCode(long challenge);
	}

	/**
	 * Makes the license file or preferences entry invalid
	 *
	 * @return true if successful
	 */
	public static boolean clearLicense() {
		// The user node is only created here and never read; the result comes from clearing either
		// the license file or the system node.
		Preferences root = Preferences.systemRoot();
		Preferences eroot = Preferences.userRoot();
		Preferences licensePrefs = root.node(PREFERENCES_PATH);
		eroot.node(PREFERENCES_PATH); // also creates the user node

		boolean success = true;
		if(USE_LICENSE_FILE) {
			success = License.clearLicenseFile(licenseFile);
		}
		else {
			success = License.clearLicensePreference(licensePrefs);
		}

		return success;
	}

	// Same preferences path and file switch as PREFERENCES_PATH and USE_LICENSE_FILE above
	private static final String licenseFile = "booster.license";

	/**
	 * This method loads the license from the preferences store. Typically this
	 * method is called when the application is launched.
	 * @param promptIfNotFound
	 *            This is set to true and a license is not present in the registry,
	 *            the user is prompted for a license number.
	 */
	public static void loadLicense(boolean promptIfNotFound) {
		// Only USE_LICENSE_FILE selects the file here, and the system-wide switch used for
		// licenseValidation has no effect on this path. A null result leaves license null, which
		// leads to the console prompt when promptIfNotFound is true.
		if(USE_LICENSE_FILE) {
			license = License.loadFromFile(licenseFile);
		}
		else {
			Preferences root = Preferences.systemRoot();
			Preferences eroot = Preferences.userRoot();

			Preferences licensePrefs = root.node(PREFERENCES_PATH);
			Preferences erdPrefs = eroot.node(PREFERENCES_PATH);

			license = License.loadFromPreferences(licensePrefs, erdPrefs);
		}

		if (license == null && promptIfNotFound) {
			promptForLicense();
		}
	}

	public static License getLicense() {
		return license;
	}

	/**
	 * Prompts on the console for a new license and tries to install it.
	 * Reports to the user if security settings prevent storing it.
	 */
	private static void promptForLicense() {
		// Blocks while reading one line from standard input; if reading fails, the input keeps its
		// initial value and is still passed to installLicense, whose boolean result is ignored. A
		// SecurityException from storing is reported here and not propagated.
		System.out.println("Please enter license number:");
		System.out.print("> ");
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String in = "";
		try {
			in = reader.readLine();
		} catch (IOException e1) {
		}
		try {
			installLicense(in);
		} catch (SecurityException e) {
			System.out.println("Security settings prevent license from being stored.");
			System.out.println("Contact your administrator.");
		}
	}

	/**
	 * Tries to set the license by storing it in the preferences store. It
	 * throws an exception if it has invalid security credentials to do so.
	 * @param data The encoded license data.
	 * @return true if the license data was accepted and stored. False otherwise.
	 */
	public static boolean installLicense(String data) {
		// The trimmed text is what gets stored, not the parsed License. An unparsable key returns
		// false before any store is touched, and the in-memory license is replaced only after
		// storing returns without throwing.
		data = data.trim();
		License lic = License.parseLicenseKey(data);
		if (lic == null) return false;

		Preferences root = Preferences.systemRoot();
		Preferences eroot = Preferences.userRoot();
		Preferences licensePrefs = root.node(PREFERENCES_PATH);
		Preferences erdPrefs = eroot.node(PREFERENCES_PATH);

		if(USE_LICENSE_FILE) {
			License.saveToFile(data, licenseFile);
		}
		else {
			License.saveToPreferences(data, licensePrefs, erdPrefs);
		}

		license = lic;
		return true;
	}

	/**
	 * Checks if this machine has a license key allowing a client to run.
	 * Exits the program if the stored license date is invalid.
	 */
	public static boolean isProductLicensed() {
		// There are three outcomes: no license gives false; a license whose valid flag is false
		// shows an error and ends the JVM with status 1; otherwise the result is true only for
		// product type 7000.
		if (license == null) {
			return false;
		} else if (!license.valid) {
			showInvalidDateError();
			System.exit(1);
		}
		if (license.productType == 7000) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if license is expired.
	 * @return true if expired
	 */
	public static boolean isLicenseExpired() {
		// A missing license counts as not expired.
		if (license == null || !license.isExpired()) {
			return false;
		}
		return true;
	}

	/**
	 * Verifies that the current computer fulfills all restrictions imposed by the license.
	 * @param helper helper used to check hardware id.
	 * @return error text or null if restrictions are verified
	 */
	public static String checkRestrictions(RestrictionsHelper helper) {
		// Check hardware restriction
		if (hasFlag(128) && !hasFlag(1024) && !hasFlag(256)) {
			// This block runs for flag 128 alone, without 1024 or 256: it loads a native library,
			// adding a 64 suffix to the name on a 64-bit JVM, then asks the helper to answer a
			// random challenge.
			try {
				String lib = "pitchutil";
				if (System.getProperty("sun.arch.data.model").equals("64")) {
					lib += "64";
				}
				System.loadLibrary(lib);
			} catch (UnsatisfiedLinkError e2) {
				return "Cannot locate pitchutil library.";
			}
			try {
				// The challenge is a random 63-bit probable prime, so longValue keeps it
				// non-negative, and the helper's answer must equal challenge modulo
				// license.hardwareId. An UnsatisfiedLinkError raised by the helper gets its own
				// message.
				BigInteger bi = new BigInteger(63, 10, new Random());
				long challenge = bi.longValue();
				long hardwareCode = helper.computeHardwareCode(challenge);
				if (hardwareCode != challenge % license.hardwareId) {
					return "Cannot run - Invalid hardware id.";
				}
			} catch (UnsatisfiedLinkError e) {
				return "Incorrect pitchutil library. Terminating.";
			}
		}

		DongleCheck.Result result;
		// Flags 128 and 256 require DongleCheck to verify license.hardwareId, and flags 128 and
		// 1024 require MachineLock to match it. These checks can both apply: with all three bits
		// set, the first block is skipped and both run.
		if (hasFlag(128) && hasFlag(256)) {
			DongleCheck dongle = new DongleCheck(license.hardwareId);
			result = dongle.verify();
			if (!result.isSuccess()) {
				return "The correct hardware for this license could not be detected: " + result.toString();
			}
		}

		if (hasFlag(128) && hasFlag(1024)) {
			try {
				if (!MachineLock.matchesMachineId(license.hardwareId))
					return "Cannot run Pitch Booster - Invalid hardware for this license.";
			} catch (MachineLock.MachineLockNotSupportedException e) {
				return e.getMessage();
			}
		}

		// Flag 1024 without 128 is rejected outright. The text of the first failing check is
		// returned, and null means every applicable check passed. Example: flags 128 | 1024 = 1152
		// skip the native and dongle checks and reach only MachineLock.
		if (!hasFlag(128) && hasFlag(1024)) {
			return "Cannot run Pitch Booster - Unusable license key. Contact your distributor.";
		}

		return null;
	}

	/**
	 * Returns true if running on Windows, on an unknown operating system or as root.
	 */
	public static boolean isRestrictedEnvironment() {
		// A missing os.name defaults to "unknown" and is treated like Windows, while a missing
		// user.name defaults to "unknown", which does not count as root.
		boolean isWindows = false;
		String system = System.getProperty("os.name", "unknown").toLowerCase().trim();
		if (system.startsWith("windows")) {
			isWindows = true;
		}
		if (system.startsWith("unknown")) {
			isWindows = true;
		}
		String user = System.getProperty("user.name", "unknown").toLowerCase().trim();
		boolean restrictedUser = false;
		if (user.equals("root")) {
			restrictedUser = true;
		}
		return isWindows || restrictedUser;
	}

	// Returns true if this license has the given flag bit set
	private static boolean hasFlag(int flag) {
		// Bit test on license.flags; license must be loaded, or this throws NullPointerException.
		if ((license.flags & flag) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Shows the invalid date error message.
	 */
	private static void showInvalidDateError() {
		// Shows a modal dialog when a display is available and writes to standard error otherwise,
		// and the caller exits right after.
		if (!GraphicsEnvironment.isHeadless()) {
			JOptionPane.showMessageDialog(null, "Invalid system date. Exiting.", "Error", JOptionPane.ERROR_MESSAGE);
		} else {
			System.err.println("Invalid system date. Exiting.");
		}
	}

	/**
	 * Wrapper for describeLicense() function using the given stream
	 */
	public static void printLicense(PrintStream output) {
		output.println(describeLicense());
	}

	/**
	 * Describes the license on current home machine.
	 * @return license description
	 */
	public static String describeLicense() {
		// A zero expiry timestamp leaves out the expiry sentence, and any product type other than
		// 7000 is described as unknown.
		if (license == null) {
			return "No license";
		}

		StringBuffer res = new StringBuffer();
		switch (license.productType) {
			case 7000 : {
				res.append(BoosterConfig.LONG_VERSION + ", ");
				break;
			}
			default: res.append("Unknown product type, ");
		}
		res.append("licensed to " + license.licensee + ". ");
		Date expDate = license.expiryDate;
		if (expDate.getTime() != 0L) {
			res.append("Expires at " + DateFormat.getDateInstance().format(expDate));
		}
		return res.toString();
	}

	/**
	 * Print detailed license information to stream
	 * @param printWriter
	 */
	public static void printLicenseDetails(PrintStream printWriter) {
		// Unlike describeLicense there is no null check here, so license must be loaded. A zero
		// expiry timestamp prints an empty line in place of the date, which keeps the line count
		// the same.
		String product = "Pitch Booster";
	    printWriter.println("User: " + license.licensee);
	    printWriter.println("Product: " + product);

		Date expDate = license.expiryDate;
		if (expDate.getTime() != 0L) {
			printWriter.println("Expiration date: " + DateFormat.getDateInstance().format(expDate));
		} else {
			printWriter.println();
		}
	}

	/**
	 * Print detailed license information to writer
	 */
	public static void writeLicenseDetails(PrintWriter printWriter) {
		// Gives the same output as printLicenseDetails, but writes to a PrintWriter instead of a
		// PrintStream.
		String product = "Pitch Booster";
	    printWriter.println("User: " + license.licensee);
	    printWriter.println("Product: " + product);

		Date expDate = license.expiryDate;
		if (expDate.getTime() != 0L) {
			printWriter.println("Expiration date: " + DateFormat.getDateInstance().format(expDate));
		} else {
			printWriter.println();
		}
	}

	/**
	 * The current license
	 */
	private static License license;

	/**
	 * Check if we have no license object. The validity of the license is not checked.
	 * @return true if there is no license, false otherwise
	 */
	public static boolean hasNoLicense() {
		return (license == null);
	}
}
