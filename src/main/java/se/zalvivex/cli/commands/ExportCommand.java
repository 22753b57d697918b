/*
 * Writes the managed settings to a file after confirming any overwrite. Pending session values
 * override the base configuration and are exported together with it, so the file holds what would
 * apply after a commit.
 */
package se.zalvivex.cli.commands;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;
import se.zalvivex.cli.CliCommand;
import se.zalvivex.cli.CommandContext2;
import se.zalvivex.cli.ConfigFileWriter;

/**
 * configure export &lt;file&gt;: writes the editable settings, with the session's pending values, to
 * a file.
 */
public class ExportCommand extends CliCommand {
    private final CommandContext2 context;

    public ExportCommand(CommandContext2 context) {
        this.context = context;
    }

    @Override
    public void execute() throws IOException {
        String fileName = stringArg("<file>", "file to export settings to");
        checkNoMoreArgs();
        File file = new File(fileName);
        // Runs before the overwrite question.
        prepare();
        // If the file exists and the answer is no, the command returns without writing.
        if (file.exists() && !console.confirm("File '" + file.getAbsolutePath() + "' exists. Overwrite? [yes/no]: ")) {
            return;
        }
        // Session values win on any key present in both configurations.
        Config current = session.getSessionConfig().withFallback(context.getConfig());
        Config exported = ConfigFactory.empty();
        // entrySet yields only leaf paths such as "a.b", so a whole nested object is never copied
        // at once.
        for (Map.Entry<String, ConfigValue> entry : current.entrySet()) {
            // Keys that are not managed are dropped from the file.
            if (context.isManagedKey(entry.getKey())) {
                exported = exported.withValue(entry.getKey(), entry.getValue());
            }
        }
        ConfigFileWriter.write(file, exported);
        out.println("Exported settings to '" + file.getAbsolutePath() + "'");
    }
}
