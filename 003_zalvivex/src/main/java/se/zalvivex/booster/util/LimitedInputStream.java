/*
 * Caps how many bytes can be read from a wrapped stream. remaining counts down with every read or
 * skip, and reads return -1 once it hits zero even if the underlying stream has more. mark saves
 * remaining and reset restores it, so with a limit of 10, reading 4, marking, reading 3 and
 * resetting leaves 6 bytes readable again.
 */
package se.zalvivex.booster.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends FilterInputStream {

  private long remaining;
  private long markPosition = -1;

  public LimitedInputStream(InputStream in, long remaining) {
    super(in);
    this.remaining = remaining;
  }

  public final int available() throws IOException {
    return (int) Math.min(in.available(), remaining);
  }

  public final void mark(int readlimit) {
    in.mark(readlimit);
    markPosition = remaining;
  }

  public final int read() throws IOException {
    if (remaining == 0) return -1;
    final int result;
    if ((result = in.read()) != -1) {
      --remaining;
    }
    return result;
  }

  public final int read(byte[] b, int off, int len) throws IOException {
    if (remaining == 0) return -1;
    // Shrinking the request keeps a bulk read from running past the limit; the cast cannot lose
    // bits because the minimum is at most len.
    int sz = (int) Math.min(len, remaining);
    int result;
    if ((result = in.read(b, off, sz)) != -1) {
      remaining -= result;
    }
    return result;
  }

  public final void reset() throws IOException {
    if (!in.markSupported()) throw new IOException("Mark not supported");
    if (markPosition == -1) throw new IOException("Mark not set");
    in.reset();
    remaining = markPosition;
  }

  public final long skip(long n) throws IOException {
    n = Math.min(n, remaining);
    final long result;
    remaining -= result = in.skip(n);
    return result;
  }
}
