package se.zalvivex.plpp.checker;

import java.io.IOException;

import se.zalvivex.license.LicenseCodec;
import se.zalvivex.license.exceptions.DecodeException;
import se.zalvivex.plpp.Message;
import se.zalvivex.plpp.dongle.LicenseChecker;

/**
 * A license passes only if it decodes, its product id is in validProducts, it has not expired, and
 * the dongle validator accepts it.
 */
public class StoreLicenseChecker implements ManagedLicenseChecker {
    private final int[] validProducts;
    private final LicenseStorage store;
    private LicenseInfoAndKey licenseInfo = null;
    private PeriodicCheckThread periodicThread = null;
    private final LicenseChecker dongle;
    private final LicenseCodec licenseDecoder;

    StoreLicenseChecker(LicenseStorage store, LicenseChecker dongle, int[] validProducts, LicenseCodec licenseDecoder) {
        this.dongle = dongle;
        this.validProducts = validProducts;
        this.store = store;
        this.licenseDecoder = licenseDecoder;
    }

    @Override
    public boolean isValid() {
        // With zero re-input attempts the method returns before the prompt is reached, so the null
        // prompt is never used.
        return validateWithPrompt(0, null);
    }

    private boolean validateWithPrompt(int reinputTimes, LicenseInputPrompt licenseInputPrompt) {
        loadLicense();
        int iteration = reinputTimes;
        // Each failed round prompts once; e.g. reinputTimes 2 allows two new keys before returning
        // false. A null answer ends early.
        while (getResult().valid == false) {
            if (iteration == 0) {
                // last iteration
                return false;
            }
            String licenseNumber;
            String msg;
            if (isExpired()) {
                msg = "The license has expired.";
            } else {
                msg = "Invalid license.";
            }
            licenseNumber = licenseInputPrompt.promptForKey(msg);
            if (licenseNumber == null) {
                return false;
            }
            installLicense(licenseNumber);
            iteration--;
        }

        return true;
    }

    @Override
    public void loadLicense() {
        try {
            // Any read or decode error leaves no license loaded, so hasLicense turns false instead
            // of an exception escaping.
            licenseInfo = store.readLicense();
        } catch (IOException | DecodeException ex) {
            licenseInfo = null;
        }
    }

    @Override
    public boolean validateLicense(String value) {
        try {
            // Only decodes the trimmed key. Nothing is stored and the loaded license is unchanged.
            decodeLicense(value.trim());
        } catch (IOException | DecodeException ex) {
            return false;
        }

        return true;
    }

    @Override
    public boolean installLicense(String value) {
        try {
            String licenseNumberStr = value.trim();
            // obtain info
            licenseInfo = decodeLicense(licenseNumberStr);
            // store license number
            store.writeLicense(licenseNumberStr);
        } catch (IOException ex) {
            return false;
        } catch (DecodeException ex) {
            return false;
        }
        return true;
    }

    @Override
    public boolean hasLicense() {
        return licenseInfo != null;
    }

    @Override
    public LicenseResult getResult() {
        // Passes true, so a failed system date check ends the process instead of returning a
        // result.
        return checkResult(true);
    }

    private LicenseResult checkResult(boolean haltOnInvalidSystemDate) {
        // Order matters: the product check also returns false with no license loaded, so isExpired
        // below never meets a null license.
        if (!isProductValid(haltOnInvalidSystemDate, validProducts)) {
            return new LicenseResult(false, Message.error("Local license is not valid"));
        } else if (isExpired()) {
            return new LicenseResult(false, Message.error("Local license has expired"));
        } else {
            // Only a license passing the local checks reaches the dongle validator, whose result
            // is returned as is.
            return this.dongle.check(licenseInfo);
        }
    }

    @Override
    public void startPeriodicCheck(int frequencySeconds, Runnable onFail, Runnable onSuccess) {
        stopPeriodicCheck();
        periodicThread = new PeriodicCheckThread(this, "PLPP-Periodic-" + frequencySeconds + "s", frequencySeconds, onFail, onSuccess);
        periodicThread.start();
    }

    @Override
    public void stopPeriodicCheck() {
        if (periodicThread != null) {
            periodicThread.requestStop();
        }
    }

    /**
     * Checks that the current license and system date is valid.
     *
     * @param haltOnInvalidSystemDate Exit current process with error code 200 if system day is invalid
     * @param validProducts                  List of valid products
     * @return true iff the current system date has been determined to be valid (i.e. has not been rolled back) based on a comparision against the last known good date and the received product code matches any of the provided valid products
     */
    private boolean isProductValid(boolean haltOnInvalidSystemDate, int... validProducts) {
        if (licenseInfo == null) {
            return false;
        }
        // Check system date
        boolean dateOK = (licenseInfo.date.getTime() == 0L) ? true : licenseInfo.validLatestStartDate;
        if (dateOK == false) {
            if (haltOnInvalidSystemDate) {
                System.err.println("Invalid system date. Exiting.");
                // Ends the whole JVM with status 200; nothing after this runs.
                System.exit(200);
            } else {
                return false;
            }
        }

        // An empty array matches no product.
        for (int validProduct : validProducts) {
            if (licenseInfo.product == validProduct)
                return true;
        }
        return false;
    }


    private interface LicenseInputPrompt {
        /**
         * Prompts the user to input a key.
         *
         * @param message       Message to show in the prompt.
         * @return the input string, or null if there was none.
         */
        String promptForKey(String message);
    }

    private LicenseInfoAndKey decodeLicense(String licenseKey) throws IOException, DecodeException {
        return new LicenseInfoAndKey(licenseDecoder.decodeLicense(licenseKey), licenseKey);
    }

    /**
     * Checks whether the license is expired.
     *
     * @return False if no date is known, or if the current date is &le; the expiration date.
     * @throws NoLicenseException when a license has not been provided.
     *                            Check <code>hasLicense</code> first.
     */
    @Override
    public boolean isExpired() throws NoLicenseException {
        requireLicense();
        return licenseInfo.isExpired();
    }

    @Override
    public boolean hasStartDate() throws NoLicenseException {
        requireLicense();
        // A zero date means no start date.
        return getStartTimeMillis() != 0L;
    }

    public long getStartTimeMillis() throws NoLicenseException {
        requireLicense();
        return licenseInfo.date.getTime();
    }

    /**
     * Obtain information about the current license.
     *
     * @return Info object describing the current license, or null if none is loaded.
     */
    @Override
    public LicenseInfoAndKey getLicenseInfo() {
        return licenseInfo;
    }

    private void requireLicense() {
        if (licenseInfo == null) {
            throw new NoLicenseException("This message cannot be called before a license has been loaded.");
        }
    }

}
