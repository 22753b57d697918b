package se.zalvivex.booster.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>The class {@code LimitedInputStream} wraps an InputStream and
 * only allows a limited number of bytes to be read.</p>
 * <p>
 * <p>Once the limit has been reached the read methods report end of stream.</p>
 */
public final class LimitedInputStream extends FilterInputStream {

    /**
     * Bytes still allowed; every read and skip subtracts what it actually consumed.
     */
    private long remaining;
    /**
     * -1 means no mark has been set, and reset refuses in that case.
     */
    private long markedRemaining ;

    /**
     * Creates a <code>LimitedInputStream</code> wrapping an
     * InputStream.
     *
     * @param in       the InputStream to wrap.
     * @param maxSize the maximum number of bytes to be read.
     */
    public LimitedInputStream(InputStream in, long maxSize) {
        super(in);
        markedRemaining = -1;
        this.remaining = maxSize;
    }

    /**
     * Returns unread bytes that is available to read from the underlying
     * stream without blocking.
     *
     * @return the number of available bytes, at most the remaining limit.
     */
    @Override
    public int available() throws IOException {
        // The cast cannot overflow while remaining is not negative, because the minimum is at most
        // in.available(), which is an int.
        return (int) Math.min(in.available(), remaining);
    }

    /**
     * Mark the current position in the stream.
     * <p>
     * See also {link #reset}.
     */
    @Override
    public void mark(int readlimit) {
            in.mark(readlimit);
            // The budget is saved together with the position so that reset also restores it;
            // otherwise bytes read again after reset would be counted twice.
            markedRemaining = remaining;
    }

    /**
     * Read the next byte from underlying stream.
     *
     * @return -1 if out of data, or a positive integer - the value read.
     */
    @Override
    public int read() throws IOException {
        // At the limit, end of stream is reported without touching the wrapped stream, so later
        // bytes stay unread there.
        if (remaining == 0) {
            return -1;
        }
        int read = in.read();
        if (read != -1){
            remaining--;
        }
        return read;
    }

    /**
     * Read available data into array owned by caller.
     *
     * @param b allocated byte array for the read.
     * @return -1 if out of data, or a positive integer - the number of read bytes.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining == 0) {
            return -1;
        }
        // The result fits in an int because len is one. Example: with 10 remaining and len 4096,
        // at most 10 bytes are requested.
        len = (int) Math.min(len, remaining);
        int read = in.read(b, off, len);
        if (read != -1){
            remaining -= read;
        }
        return read;
    }

    /**
     * Reset the stream to the mark position.
     */
    @Override
    public void reset() throws IOException {
        if( !in.markSupported() ) {
            throw new IOException("Mark not supported");
        }
        if( markedRemaining==-1 ) {
            throw new IOException("Mark not set");
        }

        // The wrapped stream is reset first, so if it throws, the budget is left unchanged.
        in.reset();
        remaining = markedRemaining;
    }

    /**
     * Skip bytes without reading the skipped bytes into the
     * caller.
     *
     * @param num the number of bytes to skip.
     * @return 0, or a positive integer - the number of skipped bytes.
     */
    @Override
    public long skip(long num) throws IOException {
            // Clamped so that skipping never moves past the limit; with nothing remaining,
            // in.skip(0) is called and 0 is returned.
            num = Math.min(num, remaining);
            long skipped = in.skip(num);
            remaining -= skipped;
            return skipped;
    }

}
