/*
 * Builds CommandContext objects for a command interface: a console context that reads lines from
 * standard input, and a single-line context that returns one preset command. Both write to
 * standard output through a PrintWriter that is flushed after every print call, so output shows up
 * at once.
 */
package se.zalvivex.booster.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicReference;

public class CommandContextFactory {

    /**
     * The reader and writer wrap System.in and System.out directly; the context keeps them for its
     * whole life.
     */
    public static CommandContext createConsoleContext() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(System.out);
        PrintWriter writer = new PrintWriter(outputStreamWriter);
        return new ConsoleCommandContext(writer, reader);
    }

    /**
     * Serves a command given up front: readLine returns it once and then null, so a loop that
     * reads until null runs it exactly once, and confirm always answers false.
     */
    public static CommandContext createSingleLineContext(String command) {
        OutputStreamWriter streamWriter = new OutputStreamWriter(System.out);
        final PrintWriter writer = new PrintWriter(streamWriter);

        return new CommandContext() {
            // getAndSet makes the one-time hand-off hold even if readLine is called from several
            // threads.
            final AtomicReference<String> pending = new AtomicReference<>(command);

            @Override public boolean confirm(String message) {
                println("Interactive confirm not supported on immediate command. Rerun command with '-y' switch.");
                return false;
            }

            @Override public void prompt(String message) { }

            @Override public PrintWriter getOutputStream() {
                return writer;
            }

            @Override public void println() {
                writer.println();
                writer.flush();
            }

            @Override public void println(String message) {
                writer.println(message);
                writer.flush();
            }

            @Override public void print(String message) {
                writer.print(message);
                writer.flush();
            }

            @Override public void printf(String format, Object... parameters) {
                writer.printf(format, parameters);
                writer.flush();
            }

            @Override public String readLine() {
                // The first call returns the command; every later call returns null.
                return pending.getAndSet(null);
            }

            @Override public String toString() {
                return "Context<SingleLine>";
            }
        };
    }

    private static class ConsoleCommandContext implements CommandContext {
        private final PrintWriter writer;
        private final BufferedReader reader;

        public ConsoleCommandContext(PrintWriter writer, BufferedReader reader) {
            this.writer = writer;
            this.reader = reader;
        }

        @Override public boolean confirm(String message) {
            // Flushes the writer first because the message goes straight to System.out, so earlier
            // buffered output appears before it.
            writer.flush();
            System.out.print(message);
            String result = null;
            result = readLine();
            if (result != null)
                return result.equalsIgnoreCase("yes") || result.equalsIgnoreCase("y");
            return false;
        }

        @Override public void prompt(String message) {
            print(message);
        }

        @Override public String readLine() {
            try {
                return reader.readLine();
            } catch (IOException e) {
                return null;
            }
        }

        @Override public PrintWriter getOutputStream() {
            return writer;
        }

        @Override public void println() {
            writer.println();
            writer.flush();
        }

        @Override public void println(String message) {
            writer.println(message);
            writer.flush();
        }

        @Override public void print(String message) {
            writer.print(message);
            writer.flush();
        }

        @Override public void printf(String format, Object... parameters) {
            writer.printf(format, parameters);
            writer.flush();
        }

        @Override public String toString() {
            return "Context<Console>";
        }
    }
}
