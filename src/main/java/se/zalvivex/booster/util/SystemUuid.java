package se.zalvivex.booster.util;

import java.util.Arrays;

public final class SystemUuid {

  /**
   * Reads system property 'property' and returns its value as a UUID (Universally Unique Identifier).
   * If the property is missing or has a bad value, a new UUID is generated.
   *
   * @param property Name of system property
   * @return a UUID-string
   */
  public static String fromProperty(String property) {
    final String uuid = System.getProperty(property, "");
    return normalizeUuid(uuid);
  }

  private static String normalizeUuid(String uuid) {
    final String result;
    // A whole value of one uppercase hex digit is repeated 32 times and grouped 8-4-4-4-12. For
    // example, "A" becomes "AAAAAAAA-AAAA-AAAA-AAAA-AAAAAAAAAAAA".
    if (uuid.matches("[0-9A-F]")) {
      char filler = uuid.charAt(0);
      char[] digits = new char[32];
      Arrays.fill(digits, filler);
      uuid = new String(digits);
      final StringBuffer buf = new StringBuffer(36);
      buf.append(uuid.substring(0, 8));
      buf.append("-");
      buf.append(uuid.substring(8, 12));
      buf.append("-");
      buf.append(uuid.substring(12, 16));
      buf.append("-");
      buf.append(uuid.substring(16, 20));
      buf.append("-");
      buf.append(uuid.substring(20));
      result = buf.toString();
    } else if (uuid.matches("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}")) {
      result = uuid;
    } else {
      // Any other value, including an unset property, gets a freshly generated id.
      result = new Uuid().toString();
    }
    return result;
  }
}
