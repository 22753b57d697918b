package se.zalvivex.cli;

import se.zalvivex.cli.userdb.UserAccount;

/**
 * The account of the local console's session. It has no password.
 */
public class GuestAccount extends UserAccount {
    public GuestAccount() {
        super("guest", Level.Guest, "");
    }
}
