package se.zalvivex.booster.util;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.text.DateFormat;
import java.util.Date;
import java.util.Random;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import se.zalvivex.booster.config.BoosterConfig;

/**
 * Manages product licenses on the client side.
 * This class contains the last valid license known by this program. Two
 * extra preference stores enables the license to expire even if a user
 * changes the system time between opening/closing the program.
 *
 */
public final class LicenseManager {

	public static interface RestrictionsHelper {
		long computeHardwareCode(long challenge);
	}

	/**
	 * Makes the license file or preferences entry invalid
	 *
	 * @return true if successful
	 */
	public static boolean clearLicense() {
		Preferences root = Preferences.systemRoot();
		Preferences eroot = Preferences.userRoot();
		Preferences licensePrefs = root.node(preferencesPath);
		eroot.node(preferencesPath); // also creates the user node

		boolean success = true;
		if(useLicenseFile) {
			success = License.clearLicenseFile(licenseFile);
		}
		else {
			success = License.clearLicensePreference(licensePrefs);
		}

		return success;
	}

	// Preferences paths
	private static final String preferencesPath =
		System.getProperty("se.zalvivex.booster.preferences", "se/zalvivex/booster/config");
	private static final boolean useLicenseFile = Boolean.getBoolean("se.zalvivex.booster.useLicenseFile");
	private static final String licenseFile = "booster.license";

	/**
	 * This method loads the license from the preferences store. Typically this
	 * method is called when the application is launched.
	 * @param promptIfNotFound
	 *            This is set to true and a license is not present in the registry,
	 *            the user is prompted for a license number.
	 */
	public static void loadLicense(boolean promptIfNotFound) {
		if(useLicenseFile) {
			license = License.loadFromFile(licenseFile);
		}
		else {
			Preferences root = Preferences.systemRoot();
			Preferences eroot = Preferences.userRoot();

			Preferences licensePrefs = root.node(preferencesPath);
			Preferences erdPrefs = eroot.node(preferencesPath);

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
		data = data.trim();
		License lic = License.parseLicenseKey(data);
		if (lic == null) return false;

		Preferences root = Preferences.systemRoot();
		Preferences eroot = Preferences.userRoot();
		Preferences licensePrefs = root.node(preferencesPath);
		Preferences erdPrefs = eroot.node(preferencesPath);

		if(useLicenseFile) {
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

		if (!hasFlag(128) && hasFlag(1024)) {
			return "Cannot run Pitch Booster - Unusable license key. Contact your distributor.";
		}

		return null;
	}

	/**
	 * Returns true if running on Windows, on an unknown operating system or as root.
	 */
	public static boolean isRestrictedEnvironment() {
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
		if ((license.flags & flag) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Shows the invalid date error message.
	 */
	private static void showInvalidDateError() {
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
