package se.zalvivex.cli.commands;

import se.zalvivex.cli.AbstractCommand;
import se.zalvivex.cli.CommandAction;

public class ExitCommand extends AbstractCommand {

    @Override
    public void execute() {
        if (settings.isRemote()) {
            requestAction(CommandAction.ExitSession);
        } else {
            console.println("Cannot exit from local console. Use 'quit' to shut down application/service.");
        }
    }
}
