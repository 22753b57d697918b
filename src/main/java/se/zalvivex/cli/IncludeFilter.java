package se.zalvivex.cli;

import java.util.regex.Pattern;

/**
 * Shows only the lines that contain a match of the regular expression.
 */
public class IncludeFilter implements LineFilter {
    private final Pattern pattern;

    public IncludeFilter(String regex) {
        pattern = Pattern.compile(regex);
    }

    @Override
    public boolean accept(String line) {
        return pattern.matcher(line).find();
    }
}
