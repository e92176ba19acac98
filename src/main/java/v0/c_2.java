/*
 * Abstract loader that reads a whole source into a growing byte array and then passes the bytes to
 * the subclass's g. b reads in 16384-byte chunks until a read returns -1 or c sets the cancel
 * flag. The finally block always hands the source to j_2.a, even when a read throws.
 */
package v0;

import c0.C_2;
import c0.s_2;

import f0.S_2;

import h0.g_2;
import h0.h_2;
import h0.j_2;
import h0.k_2;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public abstract class c_2 extends b_2 {
    private byte[] j;
    private volatile boolean k;

    protected abstract void g(byte[] data, int length);

    public c_2(g_2 source, k_2 spec, int type, s_2 format, int reason, Object tag, byte[] data) {
        super(source, spec, type, format, reason, tag, -9223372036854775807L, -9223372036854775807L);
        // A null buffer falls back to S_2.f.
        this.j = data == null ? S_2.f : data;
    }

    // Grows the buffer so that another 16384-byte read fits after the given offset.
    private void i(int offset) {
        byte[] buffer = this.j;
        // Grows by one chunk at a time. An empty buffer at offset 0 becomes 16384 bytes, and after
        // a full read at offset 16384 it becomes 32768.
        if (buffer.length < offset + 16384) {
            this.j = Arrays.copyOf(buffer, buffer.length + 16384);
        }
    }

    @Override
    public final void b() throws C_2, h_2, UnsupportedEncodingException {
        try {
            this.i.f(this.b);
            int read = 0;
            int length = 0;
            // The flag is volatile, so a c call from another thread stops the loop after the
            // current read.
            while (read != -1 && !this.k) {
                i(length);
                read = this.i.c(this.j, length, 16384);
                if (read != -1) {
                    length += read;
                }
            }
            // A cancelled load never reaches g.
            if (!this.k) {
                g(this.j, length);
            }
        } finally {
            j_2.a(this.i);
        }
    }

    @Override
    public final void c() {
        this.k = true;
    }

    /**
     * The array can be longer than the bytes read; only g receives the actual length.
     */
    public byte[] h() {
        return this.j;
    }
}
