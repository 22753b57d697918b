/*
 * Adapts the text setting command to values given at construction, handing back pattern,
 * description and key from its hooks unchanged.
 */
package se.zalvivex.cli;

import se.zalvivex.cli.commands.SettingCommand;

/**
 * A setting that takes any text.
 */
public class StringSetting extends SettingCommand {
    private final String pattern;
    private final String description;
    private final String key;

    public StringSetting(CommandContext2 context, String pattern, String description, String key) {
        super(context);
        this.pattern = pattern;
        this.description = description;
        this.key = key;
    }

    @Override
    protected String getPattern() {
        return pattern;
    }

    /**
     * Returns true for any value, so no text is refused here.
     */
    @Override
    protected boolean isValid(String value) {
        return true;
    }

    @Override
    protected String getDescription() {
        return description;
    }

    @Override
    protected String getKey() {
        return key;
    }
}
