package se.zalvivex.cli;

/**
 * Hides the lines that contain a match of the regular expression.
 */
public class ExcludeFilter extends IncludeFilter {

    public ExcludeFilter(String regex) {
        super(regex);
    }

    @Override
    public boolean accept(String line) {
        return !super.accept(line);
    }
}
