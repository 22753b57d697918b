package se.zalvivex.cli;

/**
 * Ends a command quietly, for instance after it has printed help for a '?' argument.
 */
public class CommandCancelledException extends RuntimeException {
    public CommandCancelledException(String message) {
        super(message);
    }
}
