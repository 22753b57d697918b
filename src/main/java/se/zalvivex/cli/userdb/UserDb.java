/*
 * Keeps the shell's accounts in a name-sorted map that mirrors a text file. load fills the map
 * once from the file. Each change goes through a synchronized method that checks the account,
 * replaces the map entry and then rewrites the whole file with save. New passwords are stored as
 * salted PBKDF2 strings. authenticate picks the check from the stored string's format.
 */
package se.zalvivex.cli.userdb;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The user database in the file users.txt of the database directory, one account a line:
 * name:level:password hash. The hash is pbkdf2$iterations$salt$key (PBKDF2 with HMAC-SHA256 and a
 * random salt, hexadecimal); a bare SHA-256 hexadecimal hash of an older file is still accepted.
 * Every change rewrites the file.
 */
public class UserDb implements UserDatabase {
    private static final String FILE_NAME = "users.txt";
    /**
     * Used only for new hashes; each stored hash carries its own count, so changing this leaves
     * existing passwords valid.
     */
    private static final int ITERATIONS = 100000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final File file;
    /**
     * The TreeMap keeps names sorted, so both the file and the iterator list accounts in name
     * order.
     */
    private final Map<String, UserAccount> accounts = new TreeMap<>();

    private UserDb(File file) {
        this.file = file;
    }

    /**
     * A missing file is an empty database.
     */
    public static UserDb load(String directory) {
        // No file means an empty database; the first change creates the file.
        UserDb db = new UserDb(new File(directory, FILE_NAME));
        if (db.file.exists()) {
            try {
                for (String line : Files.readAllLines(db.file.toPath(), StandardCharsets.UTF_8)) {
                    // The limit of 3 keeps any further ':' inside the hash field. Lines with fewer
                    // than three fields are skipped.
                    String[] fields = line.split(":", 3);
                    if (fields.length == 3) {
                        // An unknown level name makes valueOf throw IllegalArgumentException,
                        // which ends the load. When a name appears twice, the later line wins.
                        db.accounts.put(fields[0], new UserAccount(fields[0], UserAccount.Level.valueOf(fields[1]), fields[2]));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read user database " + db.file, e);
            }
        }
        return db;
    }

    @Override
    public synchronized UserAccount findAccount(String name) {
        return accounts.get(name);
    }

    @Override
    public synchronized Iterator<UserAccount> iterator() {
        // Iterates over a copy, so later changes do not affect a running iteration.
        return new ArrayList<>(accounts.values()).iterator();
    }

    @Override
    public synchronized void add(String name, String password) throws IOException {
        // A ':' in the name would split the line differently when the file is read back.
        if (name.isEmpty() || name.contains(":")) {
            throw new IllegalStateException("Invalid user name '" + name + "'");
        }
        if (accounts.containsKey(name)) {
            throw new IllegalStateException("User '" + name + "' already exists");
        }
        // Accounts added here always get the User level.
        accounts.put(name, new UserAccount(name, UserAccount.Level.User, hash(password)));
        save();
    }

    @Override
    public synchronized void setPassword(String name, String password) throws IOException {
        // Throws for an unknown name; the level is kept and only the hash is replaced.
        UserAccount account = existing(name);
        accounts.put(name, new UserAccount(name, account.getLevel(), hash(password)));
        save();
    }

    @Override
    public synchronized void remove(String name) throws IOException {
        // Called only for its check, so removing an unknown name throws before the file is
        // touched.
        existing(name);
        accounts.remove(name);
        save();
    }

    @Override
    public synchronized boolean authenticate(String name, String password) {
        UserAccount account = accounts.get(name);
        if (account == null) {
            return false;
        }
        // '$' is escaped because split takes a regex. "pbkdf2$100000$<salt>$<key>" splits into
        // four parts.
        String[] parts = account.getPasswordHash().split("\\$");
        if (parts.length == 4 && parts[0].equals("pbkdf2")) {
            // Recomputes the key with the stored salt and iteration count.
            byte[] key = pbkdf2(password, HexFormat.of().parseHex(parts[2]), Integer.parseInt(parts[1]));
            // Compares the two byte arrays in time that does not depend on where they first
            // differ.
            return MessageDigest.isEqual(key, HexFormat.of().parseHex(parts[3]));
        }
        // Any other stored value is taken as a hexadecimal SHA-256 string. HexFormat.of() writes
        // lower case, so only a lower-case stored string can match.
        return account.getPasswordHash().equals(sha256(password));
    }

    private UserAccount existing(String name) {
        UserAccount account = accounts.get(name);
        if (account == null) {
            throw new IllegalStateException("No user '" + name + "'");
        }
        return account;
    }

    private void save() throws IOException {
        List<String> lines = new ArrayList<>();
        for (UserAccount account : accounts.values()) {
            lines.add(account.getName() + ":" + account.getLevel() + ":" + account.getPasswordHash());
        }
        // Overwrites the previous file with the full account list.
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    private static String hash(String password) {
        // 16 random salt bytes become 32 hex characters; the 256-bit key becomes 64.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return "pbkdf2$" + ITERATIONS + "$" + HexFormat.of().formatHex(salt) + "$"
                + HexFormat.of().formatHex(pbkdf2(password, salt, ITERATIONS));
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            // Turns the checked exceptions into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
