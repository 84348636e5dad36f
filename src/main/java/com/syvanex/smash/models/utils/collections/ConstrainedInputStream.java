package com.syvanex.smash.models.utils.collections;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Exposes only the next length bytes of the wrapped stream, e.g. one part of a file.
 */
public class ConstrainedInputStream {
    private final InputStream inputStream;
    private final int length;
    private int remaining;

    public ConstrainedInputStream(InputStream inputStream, int length) {
        this.inputStream = inputStream;
        this.length = length;
        this.remaining = length;
    }

    public int getLength() {
        return length;
    }

    /**
     * Bytes of the range not read yet.
     */
    public int available() {
        return remaining;
    }

    /**
     * Fills b with exactly len bytes, reading as often as the stream needs; a stream that ends
     * first throws an EOFException.
     */
    public int read(byte[] b, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int read = inputStream.read(b, total, len - total);
            if (read < 0) {
                throw new EOFException("stream ended " + (len - total) + " bytes early");
            }
            total += read;
        }
        remaining -= total;
        return total;
    }
}
