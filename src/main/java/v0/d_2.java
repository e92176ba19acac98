/*
 * Abstract chunk of type 1 that carries an index j; g gives the following index.
 */
package v0;

import c0.s_2;

import h0.g_2;
import h0.k_2;

public abstract class d_2 extends b_2 {
    public final long j;

    public d_2(g_2 source, k_2 spec, s_2 format, int reason, Object tag, long start, long end, long index) {
        super(source, spec, 1, format, reason, tag, start, end);
        f0.a_2.e(format);
        this.j = index;
    }

    /**
     * An index of 4 gives 5, and -1 (unset) stays -1.
     */
    public long g() {
        long index = this.j;
        if (index != -1) {
            return 1 + index;
        }
        return -1L;
    }
}
