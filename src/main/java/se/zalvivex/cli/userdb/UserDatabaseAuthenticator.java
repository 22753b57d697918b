package se.zalvivex.cli.userdb;

import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.session.ServerSession;

/**
 * Checks user name and password against the user database, for ssh and the console.
 */
public class UserDatabaseAuthenticator implements PasswordAuthenticator {
    private final UserDatabase database;

    public UserDatabaseAuthenticator(UserDatabase database) {
        this.database = database;
    }

    @Override
    public boolean authenticate(String username, String password, ServerSession session) {
        return database.authenticate(username, password);
    }

    /**
     * @return false while the database holds no account, so no one could log in
     */
    public boolean hasAccounts() {
        return database.iterator().hasNext();
    }
}
