/*
 * Persists a license key and a date stamp, picking a layout from which fields are set: both in one
 * properties file, the key in a file with the stamp in preferences, or both in preferences. Every
 * read decodes the key and checks any stored stamp. When the stamp passes or is absent, the read
 * writes the current time as the new stamp; a failing stamp is left in place and its result is
 * recorded on the returned info. Every write decodes the key first, so an undecodable key throws
 * before anything is stored.
 */
package se.zalvivex.plpp.checker;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.prefs.Preferences;

import se.zalvivex.license.LicenseCodec;
import se.zalvivex.license.exceptions.DecodeException;
import se.zalvivex.plpp.storage.SettingsFiles;

class PersistentLicenseStorage implements LicenseStorage {
    /**
     * The public constructors set either file or licensePrefs, never both, and file takes
     * precedence in reads and writes.
     */
    private final File file;
    private final Preferences licensePrefs;
    /**
     * Holds the date stamp under the key data whenever it is not kept in the file itself.
     */
    private final Preferences dataPrefs;
    private final LicenseCodec licenseDecoder;
    private final SettingsFiles licenseFileIo;

    public PersistentLicenseStorage(LicenseCodec verifier, File file) {
        this(verifier, file, null, null);
    }

    /**
     * @param licensePrefs      separate preference store where license key resides.
     * @param datePrefs         date timestamp preference store. Must be writable.
     */
    public PersistentLicenseStorage(LicenseCodec verifier, Preferences licensePrefs, Preferences datePrefs) {
        this(verifier, null, licensePrefs, datePrefs);
    }

    private PersistentLicenseStorage(LicenseCodec verifier, File file, Preferences licensePrefs, Preferences datePrefs) {
        this.file = file;
        this.licensePrefs = licensePrefs;
        this.dataPrefs = datePrefs;
        this.licenseDecoder = verifier;
        this.licenseFileIo = new SettingsFiles();
    }

    /**
     * returns information (info, date, and product)
     */
    @Override
    public LicenseInfoAndKey readLicense() throws IOException, DecodeException {

        LicenseInfoAndKey licenseInfo;
        // A file wins over preferences; dataPrefs then decides whether the stamp lives in the file
        // or in preferences.
        if (this.file != null) {
            if (this.dataPrefs != null) {
                licenseInfo = readLicenseFromFileAndPrefs(this.file, this.dataPrefs);
            } else {
                licenseInfo = readLicenseFromFile(this.file);
            }
        } else {
            try {
                // Preferences may throw SecurityException when access is denied; it is wrapped so
                // callers only handle IOException.
                licenseInfo = readLicenseFromPrefs(this.licensePrefs, this.dataPrefs);
            } catch (SecurityException ex) {
                throw new IOException(ex);
            }
        }
        return licenseInfo;
    }

    /**
     * Reads the license key from given file and the date stamp from given preferences.
     *
     * @param dataPrefs      preference store for the date.
     */
    private LicenseInfoAndKey readLicenseFromFileAndPrefs(File file, Preferences dataPrefs) throws IOException, DecodeException {
        Properties properties = licenseFileIo.loadOrEmpty(file);
        String license = properties.getProperty("license");
        // A file without a license property fails with an IOException naming the file.
        if (license == null) {
            throw new IOException("Could not find license number in license file '" + file.getName() + "'!");
        }
        LicenseInfoAndKey licenseInfo = decodeLicense(license);
        // In this layout the stamp comes from preferences, not the file, and is refreshed only if
        // it passes isDataValid.
        String datePref = dataPrefs.get("data", null);
        if (isDataValid(datePref, licenseInfo)) {
            datePref = encodeCurrentDate();
            dataPrefs.put("data", datePref);
        }
        return licenseInfo;
    }

    /**
     * Reads the license key from given file.
     */
    private LicenseInfoAndKey readLicenseFromFile(File file) throws IOException, DecodeException {
        Properties properties = licenseFileIo.loadOrEmpty(file);
        String license = properties.getProperty("license");
        // In this layout the stamp is a second property in the same file as the key.
        String data = properties.getProperty("data");
        if (license == null) {
            throw new IOException("Could not find license number in license file '" + file.getName() + "'!");
        }
        LicenseInfoAndKey licenseInfo = decodeLicense(license);
        // Refreshing the stamp rewrites the whole file with the same key and a new data property.
        if (isDataValid(data, licenseInfo)) {
            writeLicenseToFile(license, file);
        }
        return licenseInfo;
    }

    private LicenseInfoAndKey readLicenseFromPrefs(Preferences licensePrefs, Preferences dataPrefs) throws IOException, DecodeException {
        String license = licensePrefs.get("license", null);
        String data = dataPrefs.get("data", null);
        if (license == null) {
            throw new IOException("Could not find license number in system preferences!");
        }
        LicenseInfoAndKey licenseInfo = decodeLicense(license);
        if (isDataValid(data, licenseInfo)) {
            data = encodeCurrentDate();
            dataPrefs.put("data", data);
        }
        return licenseInfo;
    }

    /**
     * A missing stamp returns true, so the first read just creates one and validLatestStartDate
     * keeps the value it got from decoding. A present stamp is checked, the result is stored on
     * the info, and a failing stamp returns false so it is not overwritten.
     */
    private boolean isDataValid(String data, LicenseInfoAndKey licenseInfo) throws IOException, DecodeException {
        if (data != null) {
            licenseInfo.validLatestStartDate = isLatestStartDateValid(data);
            if (licenseInfo.validLatestStartDate == false) {
                // Keep the stored date stamp when it is not valid
                return false;
            }
        }

        return true;
    }

    @Override
    public void writeLicense(String licenseKey) throws IOException, DecodeException {

        // Uses the same layout selection as readLicense.
        if (this.file != null) {
            if (this.dataPrefs != null) {
                writeLicenseToFileAndPrefs(licenseKey, file, dataPrefs);
            } else {
                writeLicenseToFile(licenseKey, file);
            }
        } else {
            try {
                writeLicenseToPrefs(licenseKey, licensePrefs, dataPrefs);
            } catch (SecurityException ex) {
                throw new IOException(ex);
            }
        }
    }

    private void writeLicenseToFileAndPrefs(String licenseKey, File file, Preferences dataPrefs) throws IOException, DecodeException {
        // The decoded result is discarded; decoding only ensures a bad key fails with
        // DecodeException before any file or preference changes.
        decodeLicense(licenseKey);
        File licenseFolder = file.getParentFile();
        if (licenseFolder.exists() == false)
            licenseFolder.mkdirs();
        Properties properties = new Properties();
        properties.put("license", licenseKey);
        licenseFileIo.store(properties, file, "License");
        // Each successful write also sets a fresh stamp alongside the key.
        String data = encodeCurrentDate();
        dataPrefs.put("data", data);
    }

    private void writeLicenseToFile(String licenseKey, File file) throws IOException, DecodeException {
        decodeLicense(licenseKey);
        File licenseFolder = file.getParentFile();
        if (!licenseFolder.exists())
            licenseFolder.mkdirs();
        Properties properties = new Properties();
        properties.put("license", licenseKey);
        properties.put("data", encodeCurrentDate());
        licenseFileIo.store(properties, file, "License");
    }

    private void writeLicenseToPrefs(String licenseKey, Preferences licensePrefs, Preferences dataPrefs) throws IOException, DecodeException {
        decodeLicense(licenseKey);
        licensePrefs.put("license", licenseKey);
        String data = encodeCurrentDate();
        dataPrefs.put("data", data);
    }

    /**
     * Checks that the given date stamp is valid.
     *
     * @param value encoded date stamp.
     * @return true iff the decoded date is positive and at most 30 seconds ahead of the current time.
     */
    private boolean isLatestStartDateValid(String value) throws IOException, DecodeException {
        Date parsedDate;
        long parsedTime;
        parsedDate = licenseDecoder.decodeDate(value);
        // A stamp that decodes to null counts as invalid rather than as an error.
        if (parsedDate == null) {
            return false;
        }
        parsedTime = parsedDate.getTime();
        // Zero or negative times are rejected.
        if (parsedTime <= 0) {
            return false;
        }
        // A stamp up to 30 seconds ahead is tolerated. With the clock at 1,000,000 ms, a stamp of
        // 1,030,000 passes and 1,030,001 fails.
        if ((System.currentTimeMillis() + 30000L) < parsedTime) {
            return false;
        }
        return true;
    }

    /**
     * The stamp is the current time encoded by the same codec that later decodes it.
     */
    private String encodeCurrentDate() throws IOException {
        Date date = new Date();
        return licenseDecoder.encodeDate(date);
    }

    private LicenseInfoAndKey decodeLicense(String licenseKey) throws IOException, DecodeException {
        // Keeps the exact key string alongside the decoded info.
        return new LicenseInfoAndKey(licenseDecoder.decodeLicense(licenseKey), licenseKey);
    }
}
