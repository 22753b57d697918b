/*
 * Turns bytes written to it into log records. Bytes collect in the inherited buffer until a
 * newline arrives; then flush logs the buffered text at the level given to the constructor and
 * empties the buffer. Both write and flush lock the stream, so the bytes of one write call are not
 * interleaved with another's.
 */
package se.zalvivex.booster.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LoggingOutputStream extends ByteArrayOutputStream {
    private String lineSeparator;
    private Logger logger;
    private Level level;

    public LoggingOutputStream(Logger logger, Level level) {
        super();
        this.logger = logger;
        this.level = level;
        lineSeparator = System.getProperty("line.separator");
    }

    @Override
    public final synchronized void write(byte[] buffer, int offset, int length) {
        try {
            for (int i = 0; i < length; i++) {
                byte b;
                b = buffer[offset + i];

                // Newline bytes are never buffered; each one ends the current record.
                if (b == '\n') {
                    this.flush();
                } else {
                    super.write(b);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void flush() throws IOException {
        synchronized (this) {
            super.flush();
            // Decodes the buffer with the platform default charset.
            String record = this.toString();
            super.reset();

            // An empty buffer, for example after two consecutive newlines, logs nothing.
            if (record.length() == 0 || record.equals(lineSeparator))
            // avoid empty records
            {
                return;
            }
            logger.logp(level, "", "", record);
        }
    }
}
