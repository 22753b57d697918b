/*
 * Adds an account: the name comes from the line or a prompt, an existing name is refused before
 * any password is asked, and the account is stored only when the password is typed identically
 * twice.
 */
package se.zalvivex.cli;

import java.io.IOException;

/**
 * users add &lt;name&gt;: adds an account; the password is asked for twice.
 */
public class AddUserCommand extends AccountCommand {
    private final CommandContext2 context;

    public AddUserCommand(CommandContext2 context) {
        this.context = context;
    }

    @Override
    public void execute() throws IOException {
        String name = stringArg("<name>", "user name");
        checkNoMoreArgs();
        if (database().findAccount(name) != null) {
            out.println("User '" + name + "' already exists");
            return;
        }
        String password = readNewPassword();
        if (password != null) {
            database().add(name, password);
            // The log line names the acting user from the session and is written before the
            // confirmation is printed.
            context.logMessage("User '" + name + "' added by " + session.getUserName());
            out.println("User '" + name + "' added");
        }
    }
}
