/*
 * Wraps another stream and, after each write passes through, adds the bytes written to a running
 * total and hands that total to the listener. Flush and close go straight to the wrapped stream.
 */
package com.torbeto.mobile.ezuc.connection.file;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream for implements upload progress.
 */
public class ProgressOutputStream extends OutputStream {
    private final OutputStream original;
    private final ProgressListener listener;
    // bytes written so far
    private long transferredBytes;

    public ProgressOutputStream(final OutputStream original, final ProgressListener listener) {
        this.original = original;
        this.listener = listener;
    }

    /**
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public void write(final int b) throws IOException {
        this.original.write(b);
        this.transferredBytes += 1;
        // The listener gets the cumulative count, not this write's size, so it can compare
        // directly with a known total.
        this.listener.transferred(this.transferredBytes);
    }

    /**
     * @see java.io.OutputStream#write(byte[])
     */
    @Override
    public void write(final byte[] b) throws IOException {
        // Overridden so the whole array goes to the wrapped stream in one call and is counted once
        // here.
        this.original.write(b);
        this.transferredBytes += b.length;
        this.listener.transferred(this.transferredBytes);
    }

    /**
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(final byte[] b, final int off, final int len)
            throws IOException {
        this.original.write(b, off, len);
        // Only len is added; off picks where in b the bytes start and does not affect the count.
        this.transferredBytes += len;
        this.listener.transferred(this.transferredBytes);
    }

    /**
     * @see java.io.OutputStream#flush()
     */
    @Override
    public void flush() throws IOException {
        this.original.flush();
    }

    /**
     * @see java.io.OutputStream#close()
     */
    @Override
    public void close() throws IOException {
        this.original.close();
    }
}
