package se.zalvivex.prti1516;

/**
 * Entry point into the native utility library that
 * LicenseManager.checkRestrictions loads before the hardware-id challenge. The library is not part
 * of this project; without it the call ends in UnsatisfiedLinkError.
 */
public class NativeUtils {

    public static native long calc(long value);
}
