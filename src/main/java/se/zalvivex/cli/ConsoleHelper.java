package se.zalvivex.cli;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import jline.console.completer.Completer;

/**
 * The console of one shell session: the session's output, and questions to the user. Prompts
 * that take a default show it where the prompt holds "%s"; an empty answer picks the default.
 * When the input ends during a question, the command is cancelled.
 */
public interface ConsoleHelper {

    enum Response {
        Yes, No, Cancel
    }

    PrintWriter getWriter();

    /**
     * @return the line, or null at the end of the input
     */
    String readLine(String prompt) throws IOException;

    /**
     * Reads a line without showing it.
     */
    String readPassword(String prompt) throws IOException;

    /**
     * Sets the tab completion of the command lines, where the console offers it.
     */
    void setCompleters(List<Completer> completers);

    boolean confirm(String question) throws IOException;

    Response askYesNoCancel(String question) throws IOException;

    /**
     * Reads lines up to an empty line and returns them joined by newlines.
     */
    String readLines() throws IOException;

    int readInt(PrintWriter out, String prompt, int min, int max, int defaultValue) throws IOException;

    /**
     * The user picks an item by its number, counted from 1; returns its index, from min up to but
     * not including max.
     */
    int readIndex(PrintWriter out, int min, int max, int defaultNumber, String prompt) throws IOException;

    String readString(String prompt, String defaultValue) throws IOException;

    String readChoice(PrintWriter out, List<String> choices, String defaultValue, String prompt) throws IOException;
}
