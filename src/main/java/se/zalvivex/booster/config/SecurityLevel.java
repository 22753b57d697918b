/*
 * Security levels in ordinal order from PROMISCUOUS to AUTHENTICATED. find matches a name or alias
 * ignoring case, so "medium" gives ACQUAINTED; an unmatched or null name gives defaultValue.
 */
package se.zalvivex.booster.config;

public enum SecurityLevel {
  PROMISCUOUS("promiscuous","low"),
  ACQUAINTED("acquainted","medium"),
  OPEN("open","high"),
  ENCRYPTED("encrypted", null),
  AUTHENTICATED("authenticated", null);

  private final String _name;
  private final String _alias;

  SecurityLevel(String s, String s1) {
    _name=s;
    _alias=s1;
  }

  public String getName() {
    return _name;
  }

  public static SecurityLevel find(String name, SecurityLevel defaultValue) {
    for (SecurityLevel level : SecurityLevel.values()) {
      if (level._name.equalsIgnoreCase(name)) return level;
      if (level._alias!=null && level._alias.equalsIgnoreCase(name)) return level;
    }
    return defaultValue;
  }

  @Override
  public String toString() {
    return _name;
  }
}
