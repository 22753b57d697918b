package se.zalvivex.cli.commands;

import se.zalvivex.cli.CliCommand;
import se.zalvivex.cli.UserSession;

/**
 * advanced: makes the advanced commands and settings available.
 */
public class AdvancedModeCommand extends CliCommand {
    @Override
    public void execute() {
        session.setMode(UserSession.Mode.Advanced);
        out.println("Advanced mode");
    }
}
