package se.zalvivex.cli;

/**
 * Outcome of a command: what the shell does after it has run.
 */
public enum CommandAction {
    Ok, Unknown, ExitSession, Quit
}
