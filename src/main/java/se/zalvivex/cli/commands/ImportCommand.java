/*
 * Reads a settings file with Typesafe Config and copies each leaf setting into the session as
 * text, to be committed by 'exit'.
 */
package se.zalvivex.cli.commands;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;
import se.zalvivex.cli.CliCommand;

/**
 * configure import &lt;file&gt;: reads settings from a file into the session's pending settings,
 * which 'exit' commits.
 */
public class ImportCommand extends CliCommand {
    @Override
    public void execute() throws IOException {
        String fileName = stringArg("<file>", "file to import settings from");
        checkNoMoreArgs();
        File file = new File(fileName);
        // A missing path or a directory is reported, and nothing is imported.
        if (!file.isFile()) {
            out.println("File '" + file.getAbsolutePath() + "' does not exist.");
            return;
        }
        int count = 0;
        // entrySet flattens nested objects into dotted keys, so {a {b = 1}} arrives as the key
        // "a.b".
        for (Map.Entry<String, ConfigValue> entry : ConfigFactory.parseFile(file).entrySet()) {
            // Numbers and booleans are turned into text, so an imported 8080 is set as "8080".
            session.setValue(entry.getKey(), String.valueOf(entry.getValue().unwrapped()));
            count++;
        }
        out.println("Imported " + count + " settings. Use 'exit' to commit them.");
    }
}
