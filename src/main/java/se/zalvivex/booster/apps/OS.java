/*
 * Detects the host operating system once, at class load, by matching prefixes of the os.name
 * system property.
 */
package se.zalvivex.booster.apps;

public enum OS {
  WINDOWS,
  MAC,
  OTHER;

  private static final OS _currentOS;
  static {
    // A missing property becomes "" and so resolves to OTHER.
    String platform = System.getProperty("os.name","");
    if (platform.startsWith("Mac OS")) {
      _currentOS = OS.MAC;
    }
    else if (platform.startsWith("Windows")) {
      _currentOS = OS.WINDOWS;
    }
    else {
      _currentOS = OS.OTHER;
    }
  }

  public static boolean isMac() { return _currentOS == OS.MAC; }
  public static boolean isWindows() { return _currentOS == OS.WINDOWS; }
}
