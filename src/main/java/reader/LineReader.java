package reader;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Reads lines terminated by LF or CRLF from a stream through a fixed-size buffer.
 */
class LineReader implements Closeable {
    private final InputStream stream;
    private final Charset charset;

    private byte[] buffer;
    private int pos;
    private int end;

    public LineReader(InputStream stream, Charset charset) {
        // Default buffer of 0x2000 = 8192 bytes. A line longer than the buffer is still read,
        // through the spill-over loop in readLine.
        this(stream, 0x2000, charset);
    }

    public LineReader(InputStream stream, int capacity, Charset charset) {
        if (stream == null || charset == null) {
            // throw null raises a NullPointerException, so a missing stream or charset fails at
            // construction.
            throw null;
        }
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity <= 0");
        }
        // Only the one supported charset is accepted.
        if (!charset.equals(Encodings.LINE_CHARSET)) {
            throw new IllegalArgumentException("Unsupported encoding");
        }

        this.stream = stream;
        this.charset = charset;
        this.buffer = new byte[capacity];
    }

    /**
     * Resets pos and end to the fresh chunk. At end of stream it throws EOFException and leaves
     * both as they were.
     */
    private void fillBuffer() throws IOException {
        int read = stream.read(buffer, 0, buffer.length);
        if (read == -1) {
            throw new EOFException();
        }
        pos = 0;
        end = read;
    }

    /**
     * Returns true after readLine() ran into the end of the stream while collecting a line.
     */
    public boolean isEndOfStream() {
        // end is -1 only between marking a spilled buffer as consumed and a successful refill.
        // This is true when EOF arrives mid-line, and false when EOF arrives at the start of a
        // line.
        return end == -1;
    }

    @Override
    public void close() throws IOException {
        // close and readLine lock the stream, so a close cannot run in the middle of a read. The
        // null buffer marks the reader closed and makes a second close a no-op.
        synchronized (stream) {
            if (buffer != null) {
                buffer = null;
                stream.close();
            }
        }
    }

    public String readLine() throws IOException {
        synchronized (stream) {
            if (buffer == null) {
                throw new IOException("LineReader is closed");
            }

            int i = pos;
            if (i >= end) {
                // Ensure content in buffer
                fillBuffer();
                i = pos;
            }

            // Try to find LF in buffered data and return the line if successful
            for (int j = i; j != end; ++j) {
                if (buffer[j] == '\n') {
                    // A CR just before the LF is dropped. The j != i check stops an empty line
                    // from looking one byte before the line start.
                    int length = (j != i && buffer[j - 1] == '\r') ? j - i - 1 : j - i;
                    String res = new String(buffer, i, length, charset.name());
                    // Skip past the LF so the next call starts at the following line.
                    pos = j + 1;
                    return res;
                }
            }

            // No LF in this buffer, so the line continues and its bytes are collected here.
            // toString strips a trailing CR, which may have come in an earlier chunk than the LF.
            ByteArrayOutputStream out = new ByteArrayOutputStream(80 /* expected line length */
                    + end - pos) {
                @Override
                public String toString() {
                    int length = (count > 0 && buf[count - 1] == '\r') ? count - 1 : count;
                    try {
                        return new String(buf, 0, length, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        // toString cannot declare the checked exception, so it is rethrown
                        // unchecked.
                        throw new AssertionError(e);
                    }
                }
            };

            // Read until the buffer contains LF
            while (true) {
                out.write(buffer, pos, end - pos);
                // Mark the buffer as done and fill it
                end = -1;
                fillBuffer();
                // Try to find LF in buffered data and return the line if successful
                for (int j = pos; j != end; ++j) {
                    if (buffer[j] == '\n') {
                        if (j != pos) {
                            // An LF at the very start of the new chunk adds nothing here, and any
                            // CR before it is already in out.
                            out.write(buffer, pos, j - pos);
                        }
                        pos = j + 1;
                        return out.toString();
                    }
                }
            }
        }
    }
}
