/*
 * Duplicates every write, flush and close to two streams, always handling the primary before the
 * secondary; if the primary throws, the secondary misses that call.
 */
package se.zalvivex.booster.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class TeeOutputStream extends FilterOutputStream {
  private final OutputStream secondary;

  public TeeOutputStream(OutputStream primary, OutputStream secondary) {
    super(primary);
    this.secondary = secondary;
  }

  @Override
  public final void write(int b) throws IOException {
    out.write(b);
    secondary.write(b);
  }

  @Override
  public final void write(byte[] buffer) throws IOException {
    // Bulk writes are forwarded as a whole rather than falling back to FilterOutputStream's
    // byte-by-byte default.
    out.write(buffer);
    secondary.write(buffer);
  }

  @Override
  public final void write(byte[] buffer, int start, int length) throws IOException {
    out.write(buffer, start, length);
    secondary.write(buffer, start, length);
  }

  @Override
  public final void flush() throws IOException {
    out.flush();
    secondary.flush();
  }

  @Override
  public final void close() throws IOException {
    // Flush failures are swallowed so that both closes still run, and the finally closes the
    // secondary even when the primary's close throws.
    try {
      flush();
    } catch (IOException ignored) {
    }
    try {
      out.close();
    } finally {
      secondary.close();
    }
  }
}
