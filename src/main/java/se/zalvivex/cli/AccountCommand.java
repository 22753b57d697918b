package se.zalvivex.cli;

import java.io.IOException;

import se.zalvivex.cli.userdb.UserDatabase;

/**
 * A command on one account of the user database, named by its argument.
 */
abstract class AccountCommand extends CliCommand {

    protected UserDatabase database() {
        return session.getAccountManager().getDatabase();
    }

    /**
     * @return the user named by the argument, or null after reporting that there is no such user
     */
    protected String existingUser() throws IOException {
        String name = stringArg("<name>", "user name");
        checkNoMoreArgs();
        if (database().findAccount(name) == null) {
            out.println("No user '" + name + "'");
            return null;
        }
        return name;
    }

    /**
     * @return the password, or null when the two entries differ
     */
    protected String readNewPassword() throws IOException {
        prepare();
        String password = console.readPassword("Password: ");
        String again = console.readPassword("Repeat password: ");
        if (password == null || !password.equals(again)) {
            out.println("The passwords do not match");
            return null;
        }
        return password;
    }
}
