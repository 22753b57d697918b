package se.zalvivex.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.junit.jupiter.api.Test;

import se.zalvivex.license.exceptions.DecodeException;

/**
 * The codec keeps the date stamp it writes and refuses text that is not its own. No licence key is
 * made or used.
 */
class LicenseCodecRefusalTest {

    private final LicenseCodec codec = LicenseCodec.createDefault();

    @Test
    void tamperedDateStampIsRefused() throws Exception {
        Date stamp = new Date(1700000000000L);
        String encoded = codec.encodeDate(stamp);
        assertEquals(stamp.getTime() / 1000, codec.decodeDate(encoded).getTime() / 1000);

        int middle = encoded.length() / 2;
        char other = encoded.charAt(middle) == encoded.charAt(0) ? encoded.charAt(1) : encoded.charAt(0);
        String tampered = encoded.substring(0, middle) + other + encoded.substring(middle + 1);
        assertThrows(Exception.class, () -> codec.decodeDate(tampered));
    }

    @Test
    void madeUpLicenceKeyIsRefused() {
        assertThrows(DecodeException.class, () -> codec.decodeLicense("not a licence key"));
    }
}
