/*
 * Implements ManagedLicenseChecker for dongle-only setups, where validity comes solely from the
 * dongle's checkUnsupported result. hasLicense, validateLicense and installLicense always return
 * true, loadLicense does nothing, and there is no expiry and no start date. Periodic checks run on
 * a PeriodicCheckThread that polls getResult, and starting one first asks any previous thread to
 * stop.
 */
package se.zalvivex.plpp.checker;

import java.util.Date;

import se.zalvivex.plpp.dongle.Dongle;

public class DongleLicenseChecker implements ManagedLicenseChecker {
    private final Dongle dongle;
    private PeriodicCheckThread periodicThread = null;

    public DongleLicenseChecker(Dongle dongle) {
        this.dongle = dongle;
    }

    @Override
    public boolean isValid() {
        return getResult().valid;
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

    @Override
    public boolean hasLicense() {
        return true;
    }

    @Override
    public void loadLicense() {
    }

    @Override
    public boolean validateLicense(String value) {
        return true;
    }

    @Override
    public boolean installLicense(String value) {
        return true;
    }

    @Override
    public boolean isExpired() throws NoLicenseException {
        return false;
    }

    @Override
    public boolean hasStartDate() throws NoLicenseException {
        return false;
    }

    @Override
    public LicenseResult getResult() {
        return this.dongle.checkUnsupported();
    }

    @Override
    public LicenseInfoAndKey getLicenseInfo() {
        // Fixed license info with the current date, one federate and an empty key. Since
        // hasStartDate is false, the compound checker treats this license as never expiring.
        int product = 0;
        long hardwareId = 0;
        Date date = new Date();
        int features = 65536;
        String licenseKey = "";
        short numberOfFederates = 1;
        short floatingLicenses = 0;

        return new LicenseInfoAndKey("", product, features, numberOfFederates, hardwareId, date, floatingLicenses, licenseKey);
    }
}
