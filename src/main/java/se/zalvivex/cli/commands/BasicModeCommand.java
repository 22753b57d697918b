package se.zalvivex.cli.commands;

import se.zalvivex.cli.CliCommand;
import se.zalvivex.cli.UserSession;

/**
 * basic: hides the advanced commands and settings.
 */
public class BasicModeCommand extends CliCommand {
    @Override
    public void execute() {
        session.setMode(UserSession.Mode.Basic);
        out.println("Basic mode");
    }
}
