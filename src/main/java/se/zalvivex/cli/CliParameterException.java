package se.zalvivex.cli;

/**
 * A command argument is missing or invalid. The shell prints the message.
 */
public class CliParameterException extends RuntimeException {
    public CliParameterException(String message) {
        super(message);
    }
}
