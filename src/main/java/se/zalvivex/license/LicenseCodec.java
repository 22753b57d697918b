/*
 * Converts between license strings and their contents. LicenseEncoder handles the text and the
 * modular power, and LicenseBinaryCodec handles the byte layout. Dates are encoded with the
 * primary params and decoded with the secondary params, while licenses are decoded with the
 * tertiary params, so each kind of string is read with its own params from the provider.
 */
package se.zalvivex.license;

import java.io.IOException;
import java.util.Date;

import se.zalvivex.license.exceptions.DecodeException;
import se.zalvivex.license.keys.LicenseProvider;

public class LicenseCodec {
    private final LicenseProvider keys;

    /**
     * Takes its params from the provider built by LicenseProvider.Factory.
     */
    public static LicenseCodec createDefault() {
        return new LicenseCodec(LicenseProvider.Factory.create());
    }

    public LicenseCodec(LicenseProvider keys) {
        this.keys = keys;
    }

    public String encodeDate(Date date) throws IOException {
        byte[] rawBytes = LicenseBinaryCodec.encodeDate(date);
        return LicenseEncoder.encodeBytes(rawBytes, keys.getPrimaryParams());
    }

    public LicenseInfo decodeLicense(String license) throws DecodeException, IOException {
        byte[] rawBytes = LicenseEncoder.decodeBytes(license, keys.getTertiaryParams());
        return LicenseBinaryCodec.decodeLicense(rawBytes);
    }

    public Date decodeDate(String string) throws DecodeException, IOException {
        byte[] rawBytes = LicenseEncoder.decodeBytes(string, keys.getSecondaryParams());
        return LicenseBinaryCodec.decodeDate(rawBytes);
    }

}
