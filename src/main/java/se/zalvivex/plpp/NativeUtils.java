package se.zalvivex.plpp;

/**
 * Entry point into the native utility library that
 * FeatureLicenseChecker loads before calling it. The library is not part of this project; without
 * it the call ends in UnsatisfiedLinkError.
 */
public class NativeUtils {

  public static native long calc(long value);
}
