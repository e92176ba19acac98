/*
 * Implements r_2 by delegating b, c, h and j to an O_2 built with 0x424D, the value 2 and the MIME
 * type image/bmp. a does nothing, while d and i pass this to static helpers on q_2.
 */
package image;

import B0.L_2;
import B0.O_2;
import B0.q_2;
import B0.r_2;
import B0.s_2;
import B0.t_2;

import java.io.EOFException;
import java.util.List;

public final class BmpExtractor implements r_2 {

    private final O_2 delegate = new O_2(0x424D, 2, "image/bmp");
    // signature = 0x424D ("BM")

    @Override
    public void a() {
    }

    @Override
    public void b(t_2 output) {
        delegate.b(output);
    }

    @Override
    public void c(long position, long timeUs) {
        delegate.c(position, timeUs);
    }

    @Override
    public r_2 d() {
        return q_2.b(this);
    }

    @Override
    public int h(s_2 input, L_2 seekPosition) throws h0.a_2.a_3, h0.d_2.a_2, h0.p_2.b_2, h0.r_2, h0.w_2.a_2, h0.z_2.a_2, EOFException {
        return delegate.h(input, seekPosition);
    }

    @Override
    public List i() {
        return q_2.a(this);
    }

    @Override
    public boolean j(s_2 extractorInput) {
        return delegate.j(extractorInput);
    }

}
