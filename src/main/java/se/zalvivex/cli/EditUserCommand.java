/*
 * Sets a new password for an existing account, logs who changed it and confirms it on the session
 * output.
 */
package se.zalvivex.cli;

import java.io.IOException;

/**
 * users edit &lt;name&gt;: sets a new password for an account.
 */
public class EditUserCommand extends AccountCommand {
    private final CommandContext2 context;

    public EditUserCommand(CommandContext2 context) {
        this.context = context;
    }

    @Override
    public void execute() throws IOException {
        String name = existingUser();
        // No password is asked for without a name, and a null password changes and logs nothing.
        String password = name == null ? null : readNewPassword();
        if (password != null) {
            database().setPassword(name, password);
            context.logMessage("Password of user '" + name + "' changed by " + session.getUserName());
            out.println("Password of user '" + name + "' changed");
        }
    }
}
