/*
 * Checks an ssh public key against the keys stored for that user. The user must have an account
 * and a <user>.pub file, and the offered key must equal one of the file's entries.
 * PublicKeyCommand writes the same file through keyFile.
 */
package se.zalvivex.cli;

import java.io.File;
import java.security.PublicKey;
import java.util.List;
import java.util.logging.Logger;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator;
import org.apache.sshd.server.session.ServerSession;

import se.zalvivex.cli.userdb.UserDatabase;

/**
 * Accepts a user of the database whose key is in the file &lt;user&gt;.pub of the keys directory
 * (OpenSSH authorized_keys format).
 */
public class UserKeyAuthenticator implements PublickeyAuthenticator {
    private static final Logger log = Logger.getLogger(UserKeyAuthenticator.class.getName());

    private final UserDatabase database;
    private final String keysDirectory;

    public UserKeyAuthenticator(UserDatabase database, String keysDirectory) {
        this.database = database;
        this.keysDirectory = keysDirectory;
    }

    /**
     * Path rule shared by both classes: keyFile("keys", "admin") gives keys/admin.pub.
     */
    static File keyFile(String keysDirectory, String user) {
        return new File(keysDirectory, user + ".pub");
    }

    @Override
    public boolean authenticate(String username, PublicKey key, ServerSession session) {
        File file = keyFile(keysDirectory, username);
        // A missing account or file rejects the key without reading anything.
        if (database.findAccount(username) == null || !file.exists()) {
            return false;
        }
        try {
            List<AuthorizedKeyEntry> entries = AuthorizedKeyEntry.readAuthorizedKeys(file);
            // Entries whose key cannot be resolved are skipped instead of failing the whole file.
            for (PublicKey userKey : AuthorizedKeyEntry.resolveAuthorizedKeys(PublicKeyEntryResolver.IGNORING, entries)) {
                if (KeyUtils.compareKeys(userKey, key)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // An unreadable or malformed file is logged and the key is rejected.
            log.warning("Cannot read the keys of " + username + ": " + e.getMessage());
        }
        return false;
    }
}
