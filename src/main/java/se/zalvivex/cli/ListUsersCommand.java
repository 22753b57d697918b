/*
 * Prints every account of the session's user database on its own line, four spaces in, as name
 * (role).
 */
package se.zalvivex.cli;

import se.zalvivex.cli.userdb.UserAccount;

/**
 * Lists the accounts of the user database.
 */
public class ListUsersCommand extends CliCommand {
    @Override
    public void execute() {
        for (UserAccount account : session.getAccountManager().getDatabase()) {
            out.printf("    %s (%s)%n", account.getName(), account.getRole());
        }
    }
}
