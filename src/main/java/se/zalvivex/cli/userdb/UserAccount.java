/*
 * A read-only record of one shell user: name, level and stored password hash.
 */
package se.zalvivex.cli.userdb;

/**
 * A user of the shell. The password is kept as its hash only.
 */
public class UserAccount {

    public enum Level {
        Guest, User
    }

    private final String name;
    private final Level level;
    private final String passwordHash;

    public UserAccount(String name, Level level, String passwordHash) {
        this.name = name;
        this.level = level;
        this.passwordHash = passwordHash;
    }

    public String getName() {
        return name;
    }

    public Level getLevel() {
        return level;
    }

    /**
     * Lower-case level name; Guest gives "guest".
     */
    public String getRole() {
        return level.name().toLowerCase();
    }

    /**
     * Package-private, so only the userdb classes can read the hash.
     */
    String getPasswordHash() {
        return passwordHash;
    }
}
