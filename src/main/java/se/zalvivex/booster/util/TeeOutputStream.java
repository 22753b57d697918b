/*
 * An output stream that writes everything to the wrapped stream and, while the mirroring flag is
 * set, copies the same calls to a second stream; setMirroring can switch the flag at any time.
 */
package se.zalvivex.booster.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TeeOutputStream extends FilterOutputStream {
    private final OutputStream tee;
    private boolean mirroring;

    public TeeOutputStream(OutputStream std, OutputStream tee) {
        this(std, tee, true);
    }

    public TeeOutputStream(OutputStream std, OutputStream tee, boolean mirroring) {
        super(std);
        this.tee = tee;
        this.mirroring = mirroring;
    }

    public void setMirroring(boolean mirroring) {
        this.mirroring = mirroring;
    }

    @Override
    public void write(int i) throws IOException {
        super.out.write(i);
        if(mirroring) {
            tee.write(i);
        }
    }

    public void write(byte[] bytes) throws IOException {
        super.out.write(bytes);
        if(mirroring) {
            tee.write(bytes);
        }
    }

    @Override
    public void write(byte[] bytes, int off, int len) throws IOException {
        // Forwards the whole range in one call rather than using FilterOutputStream's default
        // loop, which writes one byte at a time.
        super.out.write(bytes, off, len);
        if(mirroring) {
            tee.write(bytes, off, len);
        }
    }

    public void flush() throws IOException {
        super.out.flush();
        if(mirroring) {
            tee.flush();
        }
    }

    /**
     * A flush failure is ignored so that the wrapped stream still closes; the second stream is
     * closed only if mirroring is on at that moment, and otherwise it stays open.
     */
    public void close() throws IOException {
        try {
            flush();
        } catch (IOException ignored) {
        }
        try {
            super.out.close();
        } finally {
            if(mirroring) {
                tee.close();
            }
        }
    }
}
