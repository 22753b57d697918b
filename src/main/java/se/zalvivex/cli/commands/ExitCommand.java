/*
 * Ends the session only for remote users, by setting the ExitSession result. On the local console
 * it just prints a hint to use quit.
 */
package se.zalvivex.cli.commands;

import se.zalvivex.cli.CliCommand;
import se.zalvivex.cli.CommandAction;

public class ExitCommand extends CliCommand {

    @Override
    public void execute() {
        if (session.isRemote()) {
            setResult(CommandAction.ExitSession);
        } else {
            out.println("Cannot exit from local console. Use 'quit' to shut down application/service.");
        }
    }
}
