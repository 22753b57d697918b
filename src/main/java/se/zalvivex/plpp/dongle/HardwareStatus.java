/*
 * Checks for a hardware license key and reports the outcome. checkLicense builds a DongleBuffer
 * with fixed request header values and the license id, scrambles it with decryptBuffer, runs the
 * native check, then unscrambles the reply with the same routine. A native success still becomes a
 * failure with code 407 when the reply's versionCode differs from the expected company code.
 * DongleCheckResult holds the outcome and turns its status code into a user message in toString.
 */
package se.zalvivex.plpp.dongle;

class HardwareStatus {
    /**
     * detailCode is stored, but only statusCode and productName shape the messages.
     */
    public static class DongleCheckResult {
        private final int statusCode;
        private final int detailCode;
        private final boolean success;
        private final String productName;

        public DongleCheckResult(boolean success, int statusCode, int detailCode, String productName) {
            this.success = success;
            this.statusCode = statusCode;
            this.detailCode = detailCode;
            this.productName = productName;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            switch (statusCode) {
            case 0:
                return "Success";
            case 9999:
                // 9999 is the code DongleBuffer.checkDongle returns when the native library fails
                // to load.
                return "The correct PitchUtil Pro libraries could not be loaded.";
            default:
                return describeError();
            }
        }

        private String describeError() {
            switch (statusCode) {
            case 401: return "No USB dongle of the correct type detected.";
            case 403: return "Matching USB dongle is not of the expected type.";
            case 404: return "Matching USB dongle is not of the expected model.";
            // productName is the company name that checkLicense passes in.
            case 407: return "The matching USB dongle is a not a " + productName + " dongle.";
            case 408: return "Could not find matching dongle number.";
            }
            // Any code not listed, including codes returned by the native check, gets this generic
            // message.
            return "An error related to the USB dongle occurred.";
        }
    }

    private final long licenseId;
    private final String companyName;
    private final int companyCode;

    protected HardwareStatus(long licenseId, String companyName, int companyCode) {
        this.licenseId = licenseId;
        this.companyName = companyName;
        this.companyCode = companyCode;
    }

    public DongleCheckResult checkLicense() {
        DongleBuffer dongleBuffer = new DongleBuffer();
        // Only these request fields are set on a randomised buffer; headerFirst and headerSecond
        // stay random and become the scrambling key.
        dongleBuffer.headerThird = 1;
        dongleBuffer.headerFourth = 512;
        dongleBuffer.dongleId = licenseId;

        // Scrambles the request before it is handed to the native check.
        decryptBuffer(dongleBuffer);

        int authResult = dongleBuffer.checkDongle(null);
        // On 9999 the native code never touched the block, so the reply is unscrambled only when
        // the library actually ran.
        if (authResult != 9999) {
            decryptBuffer(dongleBuffer);
        }

        boolean success = authResult == 0;
        if (authResult == 0) {
            // A native success is overridden to code 407 when the returned versionCode is not the
            // company code, and the native statusCode is kept as the detail.
            if (dongleBuffer.versionCode != companyCode) {
                return new DongleCheckResult(false, 407, dongleBuffer.statusCode, companyName);
            }
        }

        return new DongleCheckResult(success, authResult, dongleBuffer.statusCode, companyName);
    }

    // Applies an RC4-style keystream, keyed by the first two header words, to the buffer from byte 16 on.
    private static void decryptBuffer(DongleBuffer dongleBuffer) {
        // Because the keystream is XORed in, running this twice with the same header words
        // restores the data, which is how one routine both scrambles and unscrambles.
        int[] tempTable = new int[256];
        int[] keyTable = new int[256];
        byte[] dataBytes = new byte[DongleBuffer.bufferSize];
        dongleBuffer.writeToBuffer(dataBytes);

        // Builds the key from 32 repeats of headerFirst and headerSecond in little-endian order,
        // e.g. 1 and 0 give 1,0,0,0,0,0,0,0 over and over.
        for (int i = 0; i < 256; i += 8) {
            DongleBuffer.writeIntArray(tempTable, i, dongleBuffer.headerFirst);
            DongleBuffer.writeIntArray(tempTable, i + 4, dongleBuffer.headerSecond);
        }

        for (int i = 0; i < 256; i++) {
            keyTable[i] = i;
        }
        // The added constants here and below shape the keystream; since scramble and unscramble
        // share this code they always agree, but changing one changes the bytes exchanged with the
        // native side.
        int stateOne = 0;
        for (int i = 0; i < 256; i++) {
            stateOne = (stateOne + keyTable[i] + tempTable[i] + 102) % 256;
            int temp = keyTable[i];
            keyTable[i] = keyTable[stateOne];
            keyTable[stateOne] = temp;
        }
        int indexOne = 0;
        int indexTwo = 0;
        // Starting at 16 leaves the tag, the length and both key words untouched, so the key
        // survives the round trip and can be read back to unscramble.
        for (int i = 16; i < dataBytes.length; i++) {
            indexOne = (indexOne + 1) % 256;
            indexTwo = (indexTwo + keyTable[indexOne] + 93) % 256;
            int temp = keyTable[indexOne];
            keyTable[indexOne] = keyTable[indexTwo];
            keyTable[indexTwo] = temp;
            int combinedIndex = (keyTable[indexOne] + keyTable[indexTwo] + 181) % 256;
            // The compound assignment casts the int back to byte, so only the low 8 bits of the
            // table value are applied.
            dataBytes[i] ^= keyTable[combinedIndex];
        }

        // Only bytes that map to fields are kept; the rest of the scrambled block is dropped.
        dongleBuffer.readFromBuffer(dataBytes);
    }

    /**
     * The first comparison is between equal literals, so every call returns the first
     * configuration and the later branches are not reached.
     */
    public static HardwareStatus createForCompany(long licenseId) {
        if ("acme".equals("acme"))
            return new HardwareStatus(licenseId, "Acme Simulations", 10516);
        if ("acme".equals("globex"))
            return new HardwareStatus(licenseId, "Globex Defence", 0);
        throw new RuntimeException("Licensiator was built with an unknown company name!");
    }
}
