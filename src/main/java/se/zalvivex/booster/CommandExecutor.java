package se.zalvivex.booster;

import se.zalvivex.booster.impl.CommandContext;

/**
 * Runs a command line given to the booster remotely, writing its output to the context.
 */
public interface CommandExecutor {
    void execute(String line, CommandContext context);
}
