package se.zalvivex.cli.userdb;

import java.io.IOException;

/**
 * The accounts that may log in to the shell.
 */
public interface UserDatabase extends Iterable<UserAccount> {

    /**
     * @return the account, or null if there is none with this name
     */
    UserAccount findAccount(String name);

    void add(String name, String password) throws IOException;

    void setPassword(String name, String password) throws IOException;

    void remove(String name) throws IOException;

    boolean authenticate(String name, String password);
}
