/*
 * Mirrors a fixed-size byte block exchanged with the native DinkeyPro check, with every public
 * field at a fixed little-endian offset. writeToBuffer packs the fields into bytes and
 * readFromBuffer unpacks them again. checkDongle picks a 32- or 64-bit native library from the VM
 * name, loads it, packs the fields, lets DDProtCheckJava work on the bytes, and reloads the fields
 * from the result. bufferSize and offsetShift are static and shared by every instance: on a 64-bit
 * VM the block is 4 bytes longer and every offset from byte 44 on moves by 4. The constructor
 * fills all fields from random bytes.
 */
package se.zalvivex.plpp.dongle;

import uk.microcosm.dinkeydongle.DinkeyPro;

class DongleBuffer {
    public int headerFirst;
    public int headerSecond;
    public int headerThird;
    public int headerFourth;
    public int headerFifth;
    public int headerSixth;
    public int headerSeventh;
    public int headerEighth;

    /**
     * 256 raw bytes stored at offsets 44 to 299, plus offsetShift.
     */
    private byte[] keyTable = new byte[256];

    public int featureFlags;
    public int maxUsers;
    public int expiryDate;
    public int licenseType;
    public int moduleMask;
    public int clientCount;
    public int serialNumber;
    public int checkValue;
    public int featureLimit;
    public int reservedOne;
    public int statusCode;
    public int timeoutSeconds;
    public int reservedTwo;
    public int versionCode;

    /**
     * Twelve bytes reserved at offset 356 plus shift, which is why the next int field starts at
     * 368.
     */
    private byte[] vendorCode = new byte[12];

    /**
     * Declared long but stored in 4 bytes: writeToBuffer casts to int, so only the low 32 bits are
     * written, and readFromBuffer widens a signed int, so a stored 0xFFFFFFFF comes back as -1.
     */
    public long dongleId;
    public int vendorId;
    public long productKey;
    public int serviceLevel;
    public int maintenanceFlags;
    public int memoryBlocks;
    public int reservedThree;
    public int reservedFour;
    public long licenseDate;
    public int userLimit;
    public int hostLimit;
    public long checksumLong;

    private byte[] extraData = new byte[128];

    /**
     * Public so HardwareStatus can size its scratch array; set by the static block and again on
     * every checkDongle call.
     */
    public static int bufferSize;
    private static int offsetShift;

    static {
        // Sizes are set before any instance exists so the constructor's randomizeBuffer allocates
        // the right length; 544 plus offsetShift 4 gives 548, matching the last region ending at
        // 416 + 4 + 128.
        if (System.getProperty("java.vm.name").toLowerCase().indexOf("64-bit") != -1) {
            String libName = "pitchutilpro64";
            bufferSize = 548;
            offsetShift = 4;
        } else {
            String libName = "pitchutilpro32";
            bufferSize = 544;
            offsetShift = 0;
        }
    }

    public int checkDongle(byte[] cryptKey) {
        String libName;
        // The library name is chosen again here because the static block's libName is local to
        // that block.
        if (System.getProperty("java.vm.name").toLowerCase().indexOf("64-bit") != -1) {
            libName = "pitchutilpro64";
            bufferSize = 548;
            offsetShift = 4;
        } else {
            libName = "pitchutilpro32";
            bufferSize = 544;
            offsetShift = 0;
        }
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            // 9999 signals that the native library could not be loaded; HardwareStatus turns it
            // into the missing-library message and skips unscrambling the reply.
            return 9999;
        }
  
        byte[] bufferBytes = new byte[bufferSize];
        // The order matters: fields go into the bytes, the native call reads and changes them, and
        // the fields are then reloaded from what it left.
        writeToBuffer(bufferBytes);
        int result = DinkeyPro.DDProtCheckJava(bufferBytes, cryptKey);
        readFromBuffer(bufferBytes);

        return result;
    }

    /**
     * Assembles four bytes low-first, e.g. 0x24, 0x02, 0, 0 gives 36 + 2*256 = 548; the sum wraps
     * in int arithmetic, so a top byte of 0x80 or more yields a negative value.
     */
    private static int readIntLe(byte[] arr, int i) {
        return (arr[i] & 0xff) + (arr[i + 1] & 0xff) * 256 + (arr[i + 2] & 0xff) * 65536 + (arr[i + 3] & 0xff) * 16777216;
    }

    /**
     * Splits n low byte first, e.g. 548 (0x224) becomes 0x24, 0x02, 0, 0.
     */
    private static void writeIntLe(byte[] arr, int i, int n) {
        arr[i] = (byte) (n & 0xff);
        arr[i + 1] = (byte) ((n >> 8) & 0xff);
        arr[i + 2] = (byte) ((n >> 16) & 0xff);
        arr[i + 3] = (byte) ((n >> 24) & 0xff);
    }

    /**
     * Same little-endian split but into int elements, each in 0..255, e.g. n = -1 gives four 255s;
     * HardwareStatus uses it to build key material.
     */
    public static void writeIntArray(int[] arr, int i, int n) {
        arr[i] = n & 0xff;
        arr[i + 1] = (n >> 8) & 0xff;
        arr[i + 2] = (n >> 16) & 0xff;
        arr[i + 3] = (n >> 24) & 0xff;
    }

    /**
     * The eight header ints at 8..39 are never shifted, and bytes 0..7 and 40..43 are not read
     * into fields.
     */
    public void readFromBuffer(byte[] bufferBytes) {
        headerFirst = readIntLe(bufferBytes, 8);
        headerSecond = readIntLe(bufferBytes, 12);
        headerThird = readIntLe(bufferBytes, 16);
        headerFourth = readIntLe(bufferBytes, 20);
        headerFifth = readIntLe(bufferBytes, 24);
        headerSixth = readIntLe(bufferBytes, 28);
        headerSeventh = readIntLe(bufferBytes, 32);
        headerEighth = readIntLe(bufferBytes, 36);

        for (int i = 0; i < 256; i++) {
            keyTable[i] = bufferBytes[44 + offsetShift + i];
        }

        featureFlags = readIntLe(bufferBytes, 300 + offsetShift);
        maxUsers = readIntLe(bufferBytes, 304 + offsetShift);
        expiryDate = readIntLe(bufferBytes, 308 + offsetShift);
        licenseType = readIntLe(bufferBytes, 312 + offsetShift);
        moduleMask = readIntLe(bufferBytes, 316 + offsetShift);
        clientCount = readIntLe(bufferBytes, 320 + offsetShift);
        serialNumber = readIntLe(bufferBytes, 324 + offsetShift);
        checkValue = readIntLe(bufferBytes, 328 + offsetShift);
        featureLimit = readIntLe(bufferBytes, 332 + offsetShift);
        reservedOne = readIntLe(bufferBytes, 336 + offsetShift);
        statusCode = readIntLe(bufferBytes, 340 + offsetShift);
        timeoutSeconds = readIntLe(bufferBytes, 344 + offsetShift);
        reservedTwo = readIntLe(bufferBytes, 348 + offsetShift);
        versionCode = readIntLe(bufferBytes, 352 + offsetShift);

        for (int i = 0; i < 8; i++) {
            vendorCode[i] = bufferBytes[356 + offsetShift + i];
        }

        dongleId = readIntLe(bufferBytes, 368 + offsetShift);
        vendorId = readIntLe(bufferBytes, 372 + offsetShift);
        productKey = readIntLe(bufferBytes, 376 + offsetShift);
        serviceLevel = readIntLe(bufferBytes, 380 + offsetShift);
        maintenanceFlags = readIntLe(bufferBytes, 384 + offsetShift);
        memoryBlocks = readIntLe(bufferBytes, 388 + offsetShift);
        reservedThree = readIntLe(bufferBytes, 392 + offsetShift);
        reservedFour = readIntLe(bufferBytes, 396 + offsetShift);
        licenseDate = readIntLe(bufferBytes, 400 + offsetShift);
        userLimit = readIntLe(bufferBytes, 404 + offsetShift);
        hostLimit = readIntLe(bufferBytes, 408 + offsetShift);
        checksumLong = readIntLe(bufferBytes, 412 + offsetShift);

        for (int i = 0; i < 128; i++) {
            extraData[i] = bufferBytes[416 + offsetShift + i];
        }
    }

    /**
     * Every byte is first randomised, so bytes not covered by a field keep random values; then the
     * four fixed tag bytes and the block length fill bytes 0..7 before the fields are written.
     */
    public void writeToBuffer(byte[] bufferBytes) {
        for (int i = 0; i < bufferBytes.length; i++) {
            // Math.random() is below 1, so each filler byte is 0..126.
            bufferBytes[i] = (byte) (Math.random() * 127);
        }

        bufferBytes[0] = 'D';
        bufferBytes[1] = 'R';
        bufferBytes[2] = 'I';
        bufferBytes[3] = 'S';

        writeIntLe(bufferBytes, 4, bufferSize);
        writeIntLe(bufferBytes, 8, headerFirst);
        writeIntLe(bufferBytes, 12, headerSecond);
        writeIntLe(bufferBytes, 16, headerThird);
        writeIntLe(bufferBytes, 20, headerFourth);
        writeIntLe(bufferBytes, 24, headerFifth);
        writeIntLe(bufferBytes, 28, headerSixth);
        writeIntLe(bufferBytes, 32, headerSeventh);
        writeIntLe(bufferBytes, 36, headerEighth);

        for (int i = 0; i < 256; i++) {
            bufferBytes[44 + offsetShift + i] = (byte) keyTable[i];
        }

        writeIntLe(bufferBytes, 300 + offsetShift, featureFlags);
        writeIntLe(bufferBytes, 304 + offsetShift, maxUsers);
        writeIntLe(bufferBytes, 308 + offsetShift, expiryDate);
        writeIntLe(bufferBytes, 312 + offsetShift, licenseType);
        writeIntLe(bufferBytes, 316 + offsetShift, moduleMask);
        writeIntLe(bufferBytes, 320 + offsetShift, clientCount);
        writeIntLe(bufferBytes, 324 + offsetShift, serialNumber);
        writeIntLe(bufferBytes, 328 + offsetShift, checkValue);
        writeIntLe(bufferBytes, 332 + offsetShift, featureLimit);
        writeIntLe(bufferBytes, 336 + offsetShift, reservedOne);
        writeIntLe(bufferBytes, 340 + offsetShift, statusCode);
        writeIntLe(bufferBytes, 344 + offsetShift, timeoutSeconds);
        writeIntLe(bufferBytes, 348 + offsetShift, reservedTwo);
        writeIntLe(bufferBytes, 352 + offsetShift, versionCode);

        for (int i = 0; i < 12; i++) {
            bufferBytes[356 + offsetShift + i] = (byte) vendorCode[i];
        }

        writeIntLe(bufferBytes, 368 + offsetShift, (int) dongleId);
        writeIntLe(bufferBytes, 372 + offsetShift, vendorId);
        writeIntLe(bufferBytes, 376 + offsetShift, (int) productKey);
        writeIntLe(bufferBytes, 380 + offsetShift, serviceLevel);
        writeIntLe(bufferBytes, 384 + offsetShift, maintenanceFlags);
        writeIntLe(bufferBytes, 388 + offsetShift, memoryBlocks);
        writeIntLe(bufferBytes, 392 + offsetShift, reservedThree);
        writeIntLe(bufferBytes, 396 + offsetShift, reservedFour);
        writeIntLe(bufferBytes, 400 + offsetShift, (int) licenseDate);
        writeIntLe(bufferBytes, 404 + offsetShift, userLimit);
        writeIntLe(bufferBytes, 408 + offsetShift, hostLimit);
        writeIntLe(bufferBytes, 412 + offsetShift, (int) checksumLong);

        for (int i = 0; i < 128; i++) {
            bufferBytes[416 + offsetShift + i] = (byte) extraData[i];
        }
    }

    /**
     * Fills every field from a random block of the current bufferSize, so a fresh instance starts
     * with unpredictable header, key table and data values.
     */
    public void randomizeBuffer() {
        byte[] bufferBytes = new byte[bufferSize];
        for (int i = 0; i < bufferBytes.length; i++) {
            bufferBytes[i] = (byte) (Math.random() * 127);
        }
        readFromBuffer(bufferBytes);
    }

    public DongleBuffer() {
        randomizeBuffer();
    }
}
