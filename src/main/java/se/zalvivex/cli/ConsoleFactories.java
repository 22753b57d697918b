/*
 * Builds the shell's consoles: each factory method returns a ConsoleFactory that wraps an input
 * and output stream pair in a ConsoleHelper. LineConsole implements every question (yes/no,
 * numbers, choices, multi-line text) on top of a subclass's readLine, so the subclasses supply
 * only line reading, password reading and the writer. When the streams are not the process's
 * standard streams, output passes through CrLfOutputStream so a bare LF becomes CR LF, and jline
 * gets an SshTerminal instead of a detected one.
 */
package se.zalvivex.cli;

import java.io.BufferedReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import jline.TerminalSupport;
import jline.console.ConsoleReader;
import jline.console.completer.Completer;

/**
 * The consoles of the shell. stdio tells that the streams are the process's own standard streams,
 * whose terminal echoes input and ends lines itself; over ssh the console does that.
 * <ul>
 * <li>default: plain lines, no echo, no editing</li>
 * <li>ssh: echo, backspace and CR/LF line ends for ssh terminals</li>
 * <li>jline: jline's line editing, history and tab completion</li>
 * </ul>
 */
public class ConsoleFactories {

    private ConsoleFactories() {
    }

    /**
     * stdio is ignored here; the default console neither echoes nor edits, so it is built the same
     * way whatever the streams are.
     */
    public static ConsoleFactory createDefault(boolean stdio) {
        return DefaultConsole::new;
    }

    public static ConsoleFactory createSsh(boolean stdio) {
        // On standard streams the local terminal already echoes and ends lines, so the ssh
        // console's own echo would double it; the default console is used instead.
        if (stdio) {
            return createDefault(true);
        }
        return (in, out) -> new SshConsole(in, new CrLfOutputStream(out));
    }

    public static ConsoleFactory createJline(boolean stdio) {
        return (in, out) -> {
            if (stdio) {
                return new JlineConsole(new ConsoleReader(in, out));
            }
            // Over ssh, jline is handed an SshTerminal rather than one detected from the process,
            // and its output is CR LF translated.
            return new JlineConsole(new ConsoleReader(in, new CrLfOutputStream(out), new SshTerminal()));
        };
    }

    /**
     * The questions, asked through readLine.
     */
    abstract static class LineConsole implements ConsoleHelper {

        /**
         * Every question goes through here: end of input cancels the command instead of handing
         * null to the loops below, and blanks are trimmed, so "  y " counts as yes.
         */
        private String ask(String prompt) throws IOException {
            String line = readLine(prompt);
            if (line == null) {
                throw new CommandCancelledException("End of input");
            }
            return line.trim();
        }

        /**
         * Without jline there is no tab completion, so completers are ignored.
         */
        @Override
        public void setCompleters(List<Completer> completers) {
        }

        @Override
        public boolean confirm(String question) throws IOException {
            // Repeats the question until the answer is yes, y, no or n in any case; anything else,
            // including an empty line, asks again.
            while (true) {
                String answer = ask(question);
                if (answer.equalsIgnoreCase("yes") || answer.equalsIgnoreCase("y")) return true;
                if (answer.equalsIgnoreCase("no") || answer.equalsIgnoreCase("n")) return false;
            }
        }

        @Override
        public Response askYesNoCancel(String question) throws IOException {
            while (true) {
                String answer = ask(question);
                if (answer.equalsIgnoreCase("yes") || answer.equalsIgnoreCase("y")) return Response.Yes;
                if (answer.equalsIgnoreCase("no") || answer.equalsIgnoreCase("n")) return Response.No;
                if (answer.equalsIgnoreCase("cancel") || answer.equalsIgnoreCase("c")) return Response.Cancel;
            }
        }

        @Override
        public String readLines() throws IOException {
            // Collects lines until an empty line or end of input, each ending in '\n': lines a and
            // b give "a\nb\n", an immediate empty line gives "". End of input ends the text here
            // instead of cancelling as ask does.
            StringBuilder lines = new StringBuilder();
            String line;
            while ((line = readLine("")) != null && !line.isEmpty()) {
                lines.append(line).append('\n');
            }
            return lines.toString();
        }

        @Override
        public int readInt(PrintWriter out, String prompt, int min, int max, int defaultValue) throws IOException {
            while (true) {
                // The prompt holds %s for the default, so "Port (%s): " with 22 shows "Port (22):
                // ". An empty answer returns the default without checking it against min and max.
                String answer = ask(String.format(prompt, defaultValue));
                if (answer.isEmpty()) return defaultValue;
                try {
                    int value = Integer.parseInt(answer);
                    if (value >= min && value <= max) return value;
                } catch (NumberFormatException e) {
                    // asked again below
                }
                // Both non-numbers and out-of-range numbers reach this line, and the question is
                // asked again.
                out.println("Please enter a number from " + min + " to " + max);
                out.flush();
            }
        }

        @Override
        public int readIndex(PrintWriter out, int min, int max, int defaultNumber, String prompt) throws IOException {
            // Users count from 1 while the result is 0-based: with min 0 and max 3 the accepted
            // answers are 1 to 3, and 2 returns 1. defaultNumber is shown and returned 1-based, so
            // an empty answer gives defaultNumber - 1.
            return readInt(out, prompt, min + 1, max, defaultNumber) - 1;
        }

        @Override
        public String readString(String prompt, String defaultValue) throws IOException {
            String answer = ask(String.format(prompt, defaultValue));
            return answer.isEmpty() ? defaultValue : answer;
        }

        @Override
        public String readChoice(PrintWriter out, List<String> choices, String defaultValue, String prompt) throws IOException {
            while (true) {
                String answer = ask(String.format(prompt, defaultValue));
                // The default stands in for an empty answer and is then checked against the
                // choices like a typed one; the match is case-sensitive.
                if (answer.isEmpty()) answer = defaultValue;
                if (choices.contains(answer)) return answer;
                out.println("Please enter one of " + String.join(", ", choices));
                out.flush();
            }
        }
    }

    static class DefaultConsole extends LineConsole {
        private final BufferedReader reader;
        private final PrintWriter writer;

        DefaultConsole(InputStream in, OutputStream out) {
            // UTF-8 both ways; the writer flushes only on println, so readLine flushes after
            // printing the prompt.
            reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true);
        }

        @Override
        public PrintWriter getWriter() {
            return writer;
        }

        @Override
        public String readLine(String prompt) throws IOException {
            writer.print(prompt);
            writer.flush();
            return reader.readLine();
        }

        @Override
        public String readPassword(String prompt) throws IOException {
            return readLine(prompt);
        }
    }

    /**
     * Edits the line itself, for ssh terminals that send every key.
     */
    static class SshConsole extends LineConsole {
        private final Reader reader;
        private final PrintWriter writer;
        /**
         * Kept across calls so a CR ending one line and an LF read at the start of the next call
         * count as one line end.
         */
        private boolean afterCr;

        SshConsole(InputStream in, OutputStream out) {
            reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true);
        }

        @Override
        public PrintWriter getWriter() {
            return writer;
        }

        @Override
        public String readLine(String prompt) throws IOException {
            return read(prompt, true);
        }

        @Override
        public String readPassword(String prompt) throws IOException {
            return read(prompt, false);
        }

        private String read(String prompt, boolean echo) throws IOException {
            writer.print(prompt);
            writer.flush();
            StringBuilder line = new StringBuilder();
            while (true) {
                int c = reader.read();
                // A CR LF pair ends one line, not two: the LF right after a CR is skipped, while a
                // lone CR or a lone LF each end a line.
                boolean lfAfterCr = afterCr && c == '\n';
                afterCr = c == '\r';
                if (lfAfterCr) continue;
                // End of stream, or Ctrl-D (4) on an empty line, reports end of input; Ctrl-D
                // after typed text is dropped below as a control character.
                if (c == -1 || (c == 4 && line.length() == 0)) return null;
                if (c == '\r' || c == '\n') {
                    // The line end is echoed even for passwords, so the next output starts on a
                    // new line.
                    writer.print("\n");
                    writer.flush();
                    return line.toString();
                }
                // Ctrl-C (3) discards the typed text and returns an empty line rather than null,
                // so callers see an empty answer instead of a cancel.
                if (c == 3) {
                    writer.print("^C\n");
                    writer.flush();
                    return "";
                }
                // DEL (127) or backspace removes the last character; "\b \b" steps back, blanks
                // the cell and steps back again. On an empty line nothing is erased or echoed.
                if (c == 127 || c == '\b') {
                    if (line.length() > 0) {
                        line.setLength(line.length() - 1);
                        if (echo) writer.print("\b \b");
                    }
                } else if (c == 27) {
                    // cursor keys and other escape sequences are not supported
                    reader.read();
                    // Skips the two characters after ESC, which covers three-character sequences
                    // such as the cursor key ESC [ A.
                    reader.read();
                } else if (c >= ' ') {
                    // Other control characters below space are dropped; printable ones are
                    // appended and, when reading a normal line, echoed.
                    line.append((char) c);
                    if (echo) writer.print((char) c);
                }
                // Flushes after each key so the echo appears at once.
                writer.flush();
            }
        }
    }

    static class JlineConsole extends LineConsole {
        private final ConsoleReader reader;
        private final PrintWriter writer;

        JlineConsole(ConsoleReader reader) {
            this.reader = reader;
            // Turns off jline's event expansion, so a '!' in a line or password stays literal
            // instead of being expanded from history.
            reader.setExpandEvents(false);
            // Prompts and command output share jline's output stream.
            writer = new PrintWriter(reader.getOutput(), true);
        }

        @Override
        public PrintWriter getWriter() {
            return writer;
        }

        @Override
        public String readLine(String prompt) throws IOException {
            // Pending command output is flushed before jline draws the prompt, so the two do not
            // appear out of order.
            writer.flush();
            return reader.readLine(prompt);
        }

        @Override
        public String readPassword(String prompt) throws IOException {
            writer.flush();
            // Each typed character is echoed as '*'.
            return reader.readLine(prompt, '*');
        }

        /**
         * Candidates that several completers offer are offered once, so that a single match is
         * completed.
         */
        @Override
        public void setCompleters(List<Completer> completers) {
            for (Completer completer : completers) {
                reader.addCompleter((buffer, cursor, candidates) -> {
                    int position = completer.complete(buffer, cursor, candidates);
                    // Drops repeats from the candidate list after this completer has run, keeping
                    // first-seen order: [show, show, shutdown] becomes [show, shutdown]. The
                    // completer's position is returned unchanged.
                    List<CharSequence> unique = new ArrayList<>(new LinkedHashSet<>(candidates));
                    candidates.clear();
                    candidates.addAll(unique);
                    return position;
                });
            }
        }
    }

    /**
     * The terminal at the other end of an ssh channel: it sends every key and understands ANSI.
     */
    static class SshTerminal extends TerminalSupport {
        SshTerminal() {
            // true tells TerminalSupport the terminal is supported, so jline uses its line
            // editing.
            super(true);
            // ANSI is enabled so jline may move the cursor with escape sequences when it redraws a
            // line.
            setAnsiSupported(true);
        }
    }

    /**
     * Ends output lines with CR LF, as a terminal without a local tty needs.
     */
    static class CrLfOutputStream extends FilterOutputStream {
        /**
         * The last byte written, kept across calls so a CR LF split over two writes is not
         * doubled; it starts at 0, so a leading LF also gets its CR.
         */
        private int last;

        CrLfOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            // Only the single-byte write is overridden, since FilterOutputStream's array writes
            // call it byte by byte; "a\nb\r\n" becomes "a\r\nb\r\n".
            if (b == '\n' && last != '\r') {
                out.write('\r');
            }
            out.write(b);
            last = b;
        }
    }
}
