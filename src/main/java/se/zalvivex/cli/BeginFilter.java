package se.zalvivex.cli;

/**
 * Shows the output from the first line that contains a match of the regular expression.
 */
public class BeginFilter extends IncludeFilter {
    private boolean begun;

    public BeginFilter(String regex) {
        super(regex);
    }

    @Override
    public boolean accept(String line) {
        begun = begun || super.accept(line);
        return begun;
    }
}
