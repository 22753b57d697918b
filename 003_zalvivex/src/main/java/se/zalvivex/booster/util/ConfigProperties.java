/*
 * Reads typed settings where a JVM system property overrides the same key in a private copy of the
 * supplied Properties, which in turn overrides the caller's default. Entries are copied once at
 * construction, so later changes to the passed object are not seen, and a null argument leaves the
 * copy empty.
 */
package se.zalvivex.booster.util;

import java.util.Properties;

public final class ConfigProperties {

  private final Properties properties = new Properties();
  private boolean valid;

  public ConfigProperties(Properties props) {
    if (props != null) {
      properties.putAll(props);
    }
    valid = true;
  }

  private void checkValid() {
    if (!valid) {
      throw new IllegalStateException("Configuration has been invalidated.");
    }
  }

  private String lookupString(final String nameKey, final String localDefaultValue) {
    checkValid();
    // The local value or default is computed first and is used only when the system property is
    // absent.
    return System.getProperty(nameKey, properties.getProperty(nameKey, localDefaultValue));
  }

  private String lookup(final String nameKey) {
    return System.getProperty(nameKey, properties.getProperty(nameKey));
  }

  public final String getString(final String nameKey, final String localDefaultValue) {
    return lookupString(nameKey, localDefaultValue);
  }

  private int lookupInt(final String nameKey, final int defaultValue) {
    final String string;
    if ((string = lookup(nameKey)) != null) {
      // A value that is present but not numeric throws NumberFormatException instead of falling
      // back to the default.
      return Integer.parseInt(string);
    }
    return defaultValue;
  }

  private boolean lookupBoolean(final String nameKey, final boolean defaultValue) {
    final String string;
    if ((string = lookup(nameKey)) != null) {
      // Boolean.valueOf yields true only for "true" in any letter case; any other present text
      // gives false.
      return Boolean.valueOf(string);
    }
    return defaultValue;
  }

  private long lookupLong(final String nameKey, final long defaultValue) {
    final String string;
    if ((string = lookup(nameKey)) != null) {
      return Long.parseLong(string);
    }
    return defaultValue;
  }

  public final Integer getInteger(final String nameKey, final int defaultValue) {
    return lookupInt(nameKey, defaultValue);
  }

  public final Long getLong(final String nameKey, final long defaultValue) {
    return lookupLong(nameKey, defaultValue);
  }

  public final boolean getBoolean(final String nameKey) {
    return lookupBoolean(nameKey, false);
  }
}
