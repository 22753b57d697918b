package se.zalvivex.booster.util;

/**
 * A class that models the result of a method, either a
 * failure with a message or a success with a value.
 */
public class Result<T> {
    private final T value;
    private final String message;

    public Result(T value, String message) {
        this.value = value;
        this.message = message;
    }

    public boolean isFailure() {
        // Failure is decided by a null value alone, so a success created with null reads as a
        // failure.
        return value == null;
    }

    public T getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }

    public static <T> Result<T> success(T value) {
        // A success carries an empty message rather than null.
        return new Result<T>(value, "");
    }

    public static <T> Result<T> failure(String format, Object... args) {
        // The format follows String.format rules; a specifier without a matching argument throws.
        return new Result<T>(null, String.format(format, args));
    }

    @Override
    public String toString() {
        if (value != null)
            return "success(" + value + ")";
        else
            return "failure(" + message + ")";
    }
}
