/*
 * Lets a command change one integer setting. It reads the current value from the session config
 * layered over the context config, then passes that value and the bounds to intArg, and rejects
 * any extra arguments. The result is stored in the session only when the subclass accepts it.
 * Subclasses supply the path, label, unit and validity rule.
 */
package se.zalvivex.cli.commands;

import java.io.IOException;

import com.typesafe.config.Config;
import se.zalvivex.cli.CliCommand;
import se.zalvivex.cli.CommandContext2;

/**
 * Reads an integer setting within the given bounds and stores it when it is valid.
 */
public abstract class BoundedIntSettingCommand extends CliCommand {

    private final CommandContext2 context;
    private final int minimum;
    private final int maximum;

    protected BoundedIntSettingCommand(CommandContext2 context, int min, int max) {
        this.context = context;
        minimum = min;
        maximum = max;
    }

    @Override
    public void execute() throws IOException {
        Config current = session.getSessionConfig();
        Config config = context.getConfig();
        // withFallback fills in only keys the session config lacks, so a session value wins over
        // the context value.
        current = current.withFallback(config);

        int initialValue = current.getInt(configPath());
        int maxValue = intArg(minimum, maximum, initialValue, label(), unit());
        checkNoMoreArgs();

        // A rejected value only prints a message and leaves the session untouched.
        if (!isValid(maxValue)) {
            out.printf("'%s' is not a valid value for " + label() + "\n", maxValue);
        } else {
            session.set(configPath(), maxValue);
        }
    }

    protected abstract String label();

    protected abstract boolean isValid(int maxValue);

    protected abstract String unit();

    protected abstract String configPath();
}
