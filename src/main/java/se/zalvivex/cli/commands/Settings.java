package se.zalvivex.cli.commands;

import se.zalvivex.cli.CliCommand;

/**
 * enable: enters privileged mode, where settings can be changed.
 */
public class Settings extends CliCommand {
    @Override
    public void execute() {
        session.enablePrivileged();
    }
}
