package se.zalvivex.cli;

/**
 * An effect that a configuration change will have when it is applied.
 */
public class ReconfAction {

    public enum Type {
        Info, Disruptive
    }

    public final Type type;
    public final String message;

    private ReconfAction(Type type, String message) {
        this.type = type;
        this.message = message;
    }

    public static ReconfAction of(String message) {
        return new ReconfAction(Type.Disruptive, message);
    }

    public static ReconfAction disruptive(String message) {
        return new ReconfAction(Type.Disruptive, message);
    }
}
