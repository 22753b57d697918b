package se.zalvivex.cli;

/**
 * The name under which the booster's commands know {@link CliCommand}.
 */
public abstract class Command extends CliCommand {
}
