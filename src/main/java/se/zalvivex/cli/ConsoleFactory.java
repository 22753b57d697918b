package se.zalvivex.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Creates the console of one shell session over its input and output streams.
 */
public interface ConsoleFactory {
    ConsoleHelper create(InputStream in, OutputStream out) throws IOException;
}
