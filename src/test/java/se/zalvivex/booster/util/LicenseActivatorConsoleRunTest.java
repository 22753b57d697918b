/*
 * Runs LicenseActivator.main with System.in replaced by scripted lines and System.out captured,
 * restoring both streams in a finally block even if main throws. The printed text is then checked
 * for the expected prompts and messages, and the licence manager must still report that no licence
 * is stored. The static block runs when the class loads, before the test reaches any licence code.
 */
package se.zalvivex.booster.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.zalvivex.booster.apps.LicenseActivator;

/**
 * The console licence activator as a user without a licence meets it: the first prompt is left
 * empty, a made-up key is refused, and an empty line ends the program.
 */
class LicenseActivatorConsoleRunTest {

    static {
        LicenseTestSandbox.redirectPreferencesAndHome();
    }

    /** Hands out one typed line per read, as a terminal does, then end of input. */
    private static final class TypedLines extends InputStream {
        private final Deque<byte[]> lines = new ArrayDeque<>();

        TypedLines(List<String> typed) {
            for (String line : typed) {
                lines.add((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }

        @Override
        public int read() {
            byte[] b = new byte[1];
            // Single-byte reads go through the line-based read below.
            return read(b, 0, 1) < 0 ? -1 : b[0];
        }

        @Override
        public int read(byte[] b, int off, int len) {
            // Each call hands out at most one line and never joins two, so each read sees one
            // typed line, as from a terminal.
            byte[] line = lines.poll();
            if (line == null) {
                return -1;
            }
            int n = Math.min(len, line.length);
            System.arraycopy(line, 0, b, off, n);
            // When the caller's buffer is shorter than the line, the rest is pushed back to the
            // front: with len 4, "MADEUPKEY\n" returns 4 bytes and leaves 6 for the next read.
            if (n < line.length) {
                byte[] rest = new byte[line.length - n];
                System.arraycopy(line, n, rest, 0, rest.length);
                lines.addFirst(rest);
            }
            return n;
        }
    }

    @Test
    @Timeout(30)
    void noLicenceRefusesMadeUpKeyAndEndsOnEmptyLine() {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // An empty first answer, a made-up key, then an empty line to exit.
            System.setIn(new TypedLines(List.of("", "MADEUPKEY", "")));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            LicenseActivator.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("Please enter license number:"), text);
        assertTrue(text.contains("No active license."), text);
        assertTrue(text.contains("Incorrect license."), text);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of times the prompt was printed, here two: after the empty first answer and after
        // the refused key.
        assertEquals(2, text.split("Please enter new license number or <ENTER> to exit:", -1).length - 1, text);
        assertTrue(LicenseManager.hasNoLicense());
    }
}
