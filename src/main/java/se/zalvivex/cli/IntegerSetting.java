/*
 * Adapts the bounded whole-number setting command to values given at construction: the pattern
 * becomes the label, the description the unit and the key the configuration path.
 */
package se.zalvivex.cli;

import se.zalvivex.cli.commands.BoundedIntSettingCommand;

/**
 * A setting that takes a whole number from min to max.
 */
public class IntegerSetting extends BoundedIntSettingCommand {
    private final String pattern;
    private final String description;
    private final String key;

    public IntegerSetting(CommandContext2 context, String pattern, String description, String key, int min, int max) {
        super(context, min, max);
        this.pattern = pattern;
        this.description = description;
        this.key = key;
    }

    @Override
    protected String label() {
        return pattern;
    }

    /**
     * Returns true for every value, and min and max are handed only to the superclass.
     */
    @Override
    protected boolean isValid(int value) {
        return true;
    }

    @Override
    protected String unit() {
        return description;
    }

    @Override
    protected String configPath() {
        return key;
    }
}
