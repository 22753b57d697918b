package uk.microcosm.dinkeydongle;

/**
 * Stand-in for the dongle vendor's Java API (Dinkey Pro), which is not available here. It answers
 * every check with 401, "no dongle of the correct type detected": no dongle is ever present.
 */
public class DinkeyPro {

    private static final int NO_DONGLE_PRESENT = 401;

    public static int DDProtCheckJava(byte[] buffer, byte[] key) {
        return NO_DONGLE_PRESENT;
    }
}
