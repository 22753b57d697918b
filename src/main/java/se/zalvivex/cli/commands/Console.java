/*
 * Leaves privileged mode for the session; it prints nothing.
 */
package se.zalvivex.cli.commands;

import se.zalvivex.cli.CliCommand;

/**
 * disable: leaves privileged mode.
 */
public class Console extends CliCommand {
    @Override
    public void execute() {
        session.disablePrivileged();
    }
}
