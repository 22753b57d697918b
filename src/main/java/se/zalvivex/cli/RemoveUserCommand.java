/*
 * Removes an existing account only after the user confirms; with no account name or a refusal,
 * nothing changes.
 */
package se.zalvivex.cli;

import java.io.IOException;

/**
 * users remove &lt;name&gt;: removes an account after confirmation.
 */
public class RemoveUserCommand extends AccountCommand {
    @Override
    public void execute() throws IOException {
        String name = existingUser();
        if (name == null) {
            return;
        }
        prepare();
        if (console.confirm("Remove user '" + name + "'? [yes/no]: ")) {
            database().remove(name);
            out.println("User '" + name + "' removed");
        }
    }
}
