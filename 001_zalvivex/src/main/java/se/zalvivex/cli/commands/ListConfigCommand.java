package se.zalvivex.cli.commands;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.regex.Pattern;

import com.google.common.collect.Sets;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;
import se.zalvivex.cli.AbstractCommand;
import se.zalvivex.cli.CommandContext2;
import se.zalvivex.cli.UserSession;

public class ListConfigCommand extends AbstractCommand {

    private final CommandContext2 context;

    public ListConfigCommand(CommandContext2 context) {
        this.context = context;
    }

    private String displayKey(String key) {
        return context.displayName(key);
    }

    @Override
    public void execute() throws IOException {

        String reg = readString(".*", "<filter>", "filter reg-exp");
        final Pattern regPattern = Pattern.compile(".*(" + reg + ").*");

        checkNoMoreArguments();
        Config frontConfig = context.getConfig();
        Config defaultConfig = settings.getConfig();

        SortedSet<String> unusedDefaultKeys = Sets.newTreeSet();
        for (Map.Entry<String, ConfigValue> entry : frontConfig.entrySet()) {
            unusedDefaultKeys.add(entry.getKey());
        }

        // Print parts of the setting tree in usefulness order:
        for (String setting : context.orderedSettings()) {
            printIfMatches(regPattern, frontConfig, defaultConfig, setting);
            unusedDefaultKeys.remove(setting);
        }

        for (Iterator<String> it = unusedDefaultKeys.iterator(); it.hasNext(); ) {
            String setting = it.next();
            if (context.isShown(setting) && context.isUseful(setting)) {
                printIfMatches(regPattern, frontConfig, defaultConfig, setting);
                it.remove();
            }
        }

        // Advanced mode users also get the remaining settings:
        if (settings.getMode() == UserSession.Mode.Advanced) {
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
        if (defaultConfig.a(setting) && !defaultConfig.getString(setting).equals(value)) {
            String defaultValue = defaultConfig.getString(setting);
            console.printf("    %s = %s (pending: %s)\n", displayName, value, defaultValue);
        } else {
            String origin = "";
            if (settings.getMode() == UserSession.Mode.Advanced) {
                String originName = frontConfig.g(setting).b().a();
                origin = " [From '" + originName + "']";
            }
            console.printf("    %s = %s%s\n", displayName, value, origin);
        }
    }
}
