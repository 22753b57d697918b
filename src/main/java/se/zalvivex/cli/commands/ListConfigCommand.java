/*
 * Lists configuration settings whose key or display label matches a user regex, printing each as
 * name = value. Keys come from the context config. The summary keys print first, in their given
 * order. Then come the remaining keys that are shown and useful, and in Advanced mode every other
 * shown key. A differing session value is printed as pending, and Advanced mode also prints where
 * each value came from.
 */
package se.zalvivex.cli.commands;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.regex.Pattern;

import com.google.common.collect.Sets;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;
import se.zalvivex.cli.CliCommand;
import se.zalvivex.cli.CommandContext2;
import se.zalvivex.cli.UserSession;

public class ListConfigCommand extends CliCommand {

    private final CommandContext2 context;

    public ListConfigCommand(CommandContext2 context) {
        this.context = context;
    }

    private String displayKey(String key) {
        return context.getLabel(key);
    }

    @Override
    public void execute() throws IOException {

        String reg = readString(".*", "<filter>", "filter reg-exp");
        // Wrapping the filter in ".*(...).*" lets matches() succeed when the regex occurs
        // anywhere, e.g. filter "port" matches "server.port". The default ".*" matches everything.
        final Pattern regPattern = Pattern.compile(".*(" + reg + ").*");

        checkNoMoreArgs();
        Config frontConfig = context.getConfig();
        Config defaultConfig = session.getSessionConfig();

        // Holds the context keys not printed yet. Being a sorted set, the later passes walk it in
        // alphabetical order.
        SortedSet<String> unusedDefaultKeys = Sets.newTreeSet();
        for (Map.Entry<String, ConfigValue> entry : frontConfig.entrySet()) {
            unusedDefaultKeys.add(entry.getKey());
        }

        // Print parts of the setting tree in usefulness order:
        for (String setting : context.getSummaryKeys()) {
            printIfMatches(regPattern, frontConfig, defaultConfig, setting);
            // Removing the key keeps the later passes from printing it a second time.
            unusedDefaultKeys.remove(setting);
        }

        for (Iterator<String> it = unusedDefaultKeys.iterator(); it.hasNext(); ) {
            String setting = it.next();
            if (context.isShown(setting) && context.isUseful(setting)) {
                printIfMatches(regPattern, frontConfig, defaultConfig, setting);
                // Iterator.remove shrinks the set while it is walked, so only shown keys that are
                // not useful remain for the Advanced pass.
                it.remove();
            }
        }

        // Advanced mode users also get the remaining settings:
        if (session.getMode() == UserSession.Mode.Advanced) {
            for (String setting : unusedDefaultKeys) {
                if (context.isShown(setting)) {
                    printIfMatches(regPattern, frontConfig, defaultConfig, setting);
                }
            }
        }
    }

    protected void printIfMatches(Pattern regPattern, Config frontConfig, Config defaultConfig, String setting) {
        String displayName = displayKey(setting);
        if (regPattern.matcher(setting).matches() || regPattern.matcher(displayName).matches()) {
            printEntry(frontConfig, defaultConfig, setting, displayName);
        }
    }

    protected void printEntry(Config frontConfig, Config defaultConfig, String setting, String displayName) {
        String value = frontConfig.getString(setting);
        // The values are compared as strings. Keys missing from the session config, or equal
        // there, take the plain branch.
        if (defaultConfig.hasPath(setting) && !defaultConfig.getString(setting).equals(value)) {
            String defaultValue = defaultConfig.getString(setting);
            out.printf("    %s = %s (pending: %s)\n", displayName, value, defaultValue);
        } else {
            String origin = "";
            if (session.getMode() == UserSession.Mode.Advanced) {
                // Uses the origin description kept by the config library for the context value,
                // e.g. the file it was loaded from.
                String originName = frontConfig.getValue(setting).origin().description();
                origin = " [From '" + originName + "']";
            }
            out.printf("    %s = %s%s\n", displayName, value, origin);
        }
    }
}
