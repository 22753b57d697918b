package se.zalvivex.cli.commands;

import java.io.IOException;

import com.typesafe.config.Config;
import se.zalvivex.cli.CliCommand;
import se.zalvivex.cli.Command;
import se.zalvivex.cli.CommandContext2;

/**
 * Sets a setting of the session to a text argument. The current value is the default when the
 * argument is asked for. An invalid value is reported and not set.
 */
public abstract class SettingCommand extends Command {
    private final CommandContext2 context;

    protected SettingCommand(CommandContext2 context) {
        this.context = context;
    }

    @Override
    public void execute() throws IOException {
        Config current = session.getSessionConfig().withFallback(context.getConfig());
        String currentValue = current.hasPath(getKey()) ? current.getString(getKey()) : "";
        String value = stringArg(getPattern(), getDescription(), currentValue);
        checkNoMoreArgs();
        if (!isValid(value)) {
            out.println("'" + value + "' is not a valid " + getDescription());
        } else {
            session.setValue(getKey(), normalize(value));
        }
    }

    protected abstract String getPattern();

    protected abstract boolean isValid(String value);

    protected abstract String getDescription();

    protected abstract String getKey();

    protected String normalize(String value) {
        return value;
    }
}
