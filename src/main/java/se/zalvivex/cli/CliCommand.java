package se.zalvivex.cli;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Base class of the shell's commands. Before execute runs, the fields hold the session's output,
 * console, session and the rest of the command line. Some commands know these fields by other
 * names: settings is the session, prompter the console, arguments the args.
 * Arguments that are missing from the line are asked for on the console; a '?' argument prints
 * help for the argument and cancels the command.
 */
public abstract class CliCommand {
    protected PrintWriter out;
    protected UserSession session;
    protected UserSession settings;
    protected ConsoleHelper console;
    protected ConsoleHelper prompter;
    protected Tokenizer args;
    protected Tokenizer arguments;
    private CommandAction result;

    public abstract void execute() throws IOException;

    CommandAction run(Tokenizer tokenizer, ConsoleHelper consoleHelper, PrintWriter writer, UserSession userSession) throws IOException {
        out = writer;
        session = settings = userSession;
        console = prompter = consoleHelper;
        args = arguments = tokenizer;
        result = CommandAction.Ok;
        try {
            execute();
        } finally {
            out.flush();
        }
        return result;
    }

    /**
     * Prints the arguments this command takes.
     */
    public void printHelp(PrintWriter writer) {
        printOption(writer, "<cr>", "");
    }

    public void printOption(PrintWriter writer, String option, String text) {
        writer.printf("     %-20s %s%n", option, text);
    }

    /**
     * Shows all output so far before the command asks the user something.
     */
    public void prepare() {
        out.flush();
    }

    public void setResult(CommandAction action) {
        result = action;
    }

    public String stringArg(String pattern, String description) throws IOException {
        String arg = nextArg(pattern, description);
        if (arg == null) {
            prepare();
            arg = console.readLine(description + ": ");
            if (arg == null || arg.isEmpty()) {
                throw new CliParameterException("Missing " + pattern);
            }
        }
        return arg;
    }

    public String stringArg(String pattern, String description, String defaultValue) throws IOException {
        String arg = nextArg(pattern, description);
        if (arg == null) {
            prepare();
            arg = console.readString(description + " (%s): ", defaultValue);
        }
        return arg;
    }

    /**
     * An optional argument: when it is missing, the default is used without asking.
     */
    public String readString(String defaultValue, String pattern, String description) throws IOException {
        String arg = nextArg(pattern, description);
        return arg == null ? defaultValue : arg;
    }

    public int intArg(int min, int max, int defaultValue, String pattern, String description) throws IOException {
        String arg = nextArg(pattern, description + " (" + min + "-" + max + ")");
        if (arg == null) {
            prepare();
            return console.readInt(out, description + " (%s): ", min, max, defaultValue);
        }
        return parseInt(arg, min, max, description);
    }

    /**
     * An optional argument: when it is missing, the default is used without asking.
     */
    public int optionalIntArg(int min, int max, int defaultValue, String pattern, String description) throws IOException {
        String arg = nextArg(pattern, description + " (" + min + "-" + max + ")");
        return arg == null ? defaultValue : parseInt(arg, min, max, description);
    }

    public void checkNoMoreArgs() throws IOException {
        String arg = nextArg("<cr>", "");
        if (arg != null) {
            throw new CliParameterException("Unexpected argument: " + arg);
        }
    }

    private String nextArg(String pattern, String description) throws IOException {
        String arg = args.next();
        if ("?".equals(arg)) {
            printOption(out, pattern, description);
            throw new CommandCancelledException("");
        }
        return arg;
    }

    private static int parseInt(String arg, int min, int max, String description) {
        int value;
        try {
            value = Integer.parseInt(arg);
        } catch (NumberFormatException e) {
            throw new CliParameterException("'" + arg + "' is not a number");
        }
        if (value < min || value > max) {
            throw new CliParameterException("Value for " + description + " must be between " + min + " and " + max);
        }
        return value;
    }
}
