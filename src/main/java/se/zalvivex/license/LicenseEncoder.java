/*
 * Turns byte arrays into strings over a 64-character alphabet and back. Encoding puts a 0xFF byte
 * in front, reads the bytes as a positive big integer, applies modPow with the key params and
 * writes base-64 digits, least significant first. Decoding rebuilds the number from the last
 * character back, applies modPow with its params and drops two leading bytes.
 */
package se.zalvivex.license;

import java.math.BigInteger;

import se.zalvivex.license.exceptions.DecodeException;
import se.zalvivex.license.keys.KeyParams;
import se.zalvivex.license.keys.SignatureKeyParams;

public class LicenseEncoder {

    private static final char[] ALPHABET = new char[]{'J', 'Q', 'h', 'x', 'a', 'U', '9', 'f', 'M', 'Z', '!', 'S', 'E', 'G', 'P',
            '2', '7', 'K', 'V', 'n', '-', 'y', '=', 'e', 'r', 'F', 's', '4', 'k', 'A', 'T', 'd', 'L', '3', 'v',
            '#', 't', '/', 'c', 'o', 'm', 'H', 'N', 'u', '6', 'z', 'W', '+', 'D', 'p', '%', 'b', '8', 'w', 'X',
            'R', 'Y', 'B', 'q', '5', 'j', 'i', 'g', 'C'};
    private static final BigInteger BASE = BigInteger.valueOf(ALPHABET.length);
    /**
     * Maps each char code below 256 to its alphabet index; 0xffff marks chars outside the
     * alphabet.
     */
    private static final char[] DECODE_TABLE = new char[256];
    private static final boolean ALPHABET_VALID;

    static {
        for (int i = 0; i < DECODE_TABLE.length; ++i) {
            DECODE_TABLE[i] = 0xffff;
        }
        boolean valid = true;
        for (char i = 0; i < ALPHABET.length; ++i) {
            char c = ALPHABET[i];
            // A repeated alphabet char prints a message and clears ALPHABET_VALID; the later index
            // overwrites the earlier one.
            if (DECODE_TABLE[c] != 0xffff) {
                System.out.println("Invalid encoder " + c);
                valid = false;
            }
            DECODE_TABLE[c] = i;
        }
        ALPHABET_VALID = valid;
    }

    /**
     * Encodes the bytes to a string.
     *
     * @param licenseBytes The bytes to encode.
     * @param keyParams    The params to use in the RSA encoding
     * @return The encoded string.
     */
    /* package */
    static String encodeBytes(byte[] licenseBytes, KeyParams keyParams) {
        byte[] temp2 = new byte[licenseBytes.length + 1];
        // The 0xFF marker keeps leading zero bytes of the payload from vanishing when the bytes
        // are read as a number.
        temp2[0] = (byte)0xFF;
        System.arraycopy(licenseBytes, 0, temp2, 1, licenseBytes.length);
        BigInteger b = new BigInteger(1, temp2);
        // rsa crypt the bytes
        b = b.modPow(keyParams.getModulus(), keyParams.getExponent());

        StringBuilder s = new StringBuilder();
        // Repeated mod and divide by 64 emit the digits lowest first, so the most significant
        // digit ends up last.
        while (!b.equals(BigInteger.ZERO)) {
            int mod = b.mod(BASE).intValue();
            s.append(ALPHABET[mod]);
            b = b.divide(BASE);
        }

        return s.toString();
    }

    /**
     * Decodes a string to bytes.
     *
     * @param str       The string to decode.
     * @param keyParams The params to use in the RSA decoding
     * @return The decoded bytes.
     */
    /* package */
    static byte[] decodeBytes(String str, SignatureKeyParams keyParams) throws DecodeException {
        BigInteger n = keyParams.getModulus();
        BigInteger e = keyParams.getExponent();
        BigInteger b = BigInteger.valueOf(0);
        // Reading from the end gives the top digit first, e.g. digits d0 d1 rebuild as d1*64+d0.
        for (int i = str.length() - 1; i >= 0; --i) {
            char c = str.charAt(i);
            // Chars at 256 or above, and chars not in the alphabet, map to 0xffff and raise
            // DecodeException.
            c = c < DECODE_TABLE.length ? DECODE_TABLE[c] : '\uffff';
            if (c != 0xffff) {
                b = b.multiply(BASE);
                b = b.add(BigInteger.valueOf(c));
            } else {
                throw new DecodeException("incorrect char in licence string: " + str.charAt(i));
            }
        }

        // rsa decrypt the bytes
        byte[] stage1 = b.modPow(n, e).toByteArray();
        // toByteArray adds a zero sign byte in front of a top byte of 0xFF. That byte and the
        // marker are the two bytes dropped. Requiring 5 bytes leaves at least the 3 that
        // LicenseBinaryCodec's checksum check demands.
        if (stage1.length < 5) {
            throw new DecodeException("Decoded data was of unexpected size.");
        }
        byte[] ret = new byte[stage1.length - 2];

        System.arraycopy(stage1, 2, ret, 0, ret.length);
        return ret;
    }
}
