package se.zalvivex.plpp.checker;

import java.io.File;
import java.util.prefs.Preferences;

import se.zalvivex.license.LicenseCodec;
import se.zalvivex.plpp.storage.SettingsFiles;

/**
 * Methods needing a loaded license throw the unchecked NoLicenseException. Check hasLicense first.
 */
public interface LicenseChecker {

    /**
     * Check if the current system has a valid license,
     * re-reading the license from the backing store.
     *
     * @return True if a valid license exists.
     */
    boolean isValid();

    /**
     * Start a periodic check.
     * This method will spawn a thread that periodically checks the current
     * system license.
     * The license check is performed silently (without user dialogs) and the
     * specified callbacks will be called whenever the result of the check changes.
     * To stop the periodic periodic check, call
     * <code>stopPeriodicCheck</code>.
     * <p>
     * Note: Only a single periodic check can run at a time. Re-calling this method,
     * will stop the previous periodic check, if any, and start a new one.
     *
     * @param frequencySeconds Interval between checks, in seconds.
     * @param onFail           Callback to be run when license check result is failed.
     * @param onSuccess        Callback to be run when license check result is successful.
     */
    void startPeriodicCheck(int frequencySeconds, Runnable onFail, Runnable onSuccess);

    /**
     * Stop a perivously established periodic check. See <code>startPeriodicCheck</code>.
     */
    void stopPeriodicCheck();

    /**
     * Installs a license in the backing store.
     * <p>
     * The provided license string will be verified.
     * If the license is valid, it will be installed in the backing store and this
     * method will return <code>true</code>. In case the license is invalid this
     * method will return <code>false</code>.
     *
     * @return True if the provided license was valid and has been installed.
     */
    boolean installLicense(String value);

    /**
     * Check whether a license exists in the backing store.
     * Use this to avoid taking actions that might result in an
     * invalid license exception.
     * Note: Does not imply that the installed license is valid.
     *
     * @return True iff a license number is available.
     */
    boolean hasLicense();

    /**
     * Queries the license status.
     *
     * @return Validation result for the current license.
     */
    LicenseResult getResult();

    /**
     * Obtain information about the current license.
     *
     * @return Info object describing the current license.
     */
    LicenseInfoAndKey getLicenseInfo();

    /**
     * Check whether a the license has expired.
     *
     * @return True iff the license has expired.
     * @throws NoLicenseException when a license has not been provided.
     *                            Check <code>hasLicense</code> first.
     */
    boolean isExpired() throws NoLicenseException;

    /**
     * Check whether a the license has a valid start date available.
     *
     * @return True iff a license date is available.
     * @throws NoLicenseException when a license has not been provided.
     *                            Check <code>hasLicense</code> first.
     */
    boolean hasStartDate() throws NoLicenseException;

    /**
     * Builds store-backed checkers. All of them share one codec, created when this class is first
     * used.
     */
    class LicenseCheckerFactory {
        private static final LicenseCodec licenseVerifier = LicenseCodec.createDefault();

        /**
         * The file location is derived from the key through SettingsFiles. After that it behaves
         * exactly like createFromFile.
         */
        public static LicenseChecker createFromKey(String licenseKey, int dongleVendorId, int dongleProductId, int dongleChannelId, int[] validProductIDs) {
            SettingsFiles installation = new SettingsFiles();
            File licenseFile = installation.settingsFile(licenseKey);
            return createFromFile(licenseFile, dongleVendorId, dongleProductId, dongleChannelId, validProductIDs);
        }

        public static LicenseChecker createFromFile(File licenseFile, int dongleVendorId, int dongleProductId, int dongleChannelId, int[] validProductIDs) {

            // With this storage the date stamp is kept in the same file as the key.
            LicenseStorage store = new PersistentLicenseStorage(licenseVerifier, licenseFile);
            return new StoreLicenseChecker(store, se.zalvivex.plpp.dongle.LicenseChecker.DongleFactory.createDongle(dongleVendorId, dongleProductId, dongleChannelId), validProductIDs, licenseVerifier);
        }

        /**
         * Creates a license checker that loads a license key from the specified preferences
         * and stores a datestamp in a separate preferences location.
         *
         * @param licensePrefs     preferences that saves the license key. May be read-only.
         * @param dataPrefs        preferences to store the datestamp. Must have write permission.
         * @param dongleVendorId   dongle vendor id
         * @param dongleProductId  dongle product id
         * @param dongleChannelId  dongle channel id
         * @param validProductIDs  list of allowed product IDs in the license
         * @return the license checker
         */
        public static LicenseChecker createFromPreferences(Preferences licensePrefs, Preferences dataPrefs, int dongleVendorId, int dongleProductId, int dongleChannelId, int[] validProductIDs) {
            // Key and date stamp live in separate preference nodes. Security errors from either
            // surface as IOException on read and write.
            LicenseStorage store = new PersistentLicenseStorage(licenseVerifier, licensePrefs, dataPrefs);
            return new StoreLicenseChecker(store, se.zalvivex.plpp.dongle.LicenseChecker.DongleFactory.createDongle(dongleVendorId, dongleProductId, dongleChannelId), validProductIDs, licenseVerifier);
        }
    }
}
