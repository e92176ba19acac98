package heif;

import B0.L_2;
import B0.O_2;
import B0.q_2;
import B0.r_2;
import B0.s_2;
import B0.t_2;

import f0.A_2;

import h0.d_2;
import h0.p_2;
import h0.w_2;
import h0.z_2;

import java.io.EOFException;
import java.util.List;

/**
 * Extractor for HEIF images: sniffs the {@code ftyp} box for the {@code heic} brand and
 * delegates reading to an inner extractor for {@code image/heif}.
 */
public final class HeifExtractor implements r_2 {

    private static final int FTYP_BOX = 0x66747970;
    private static final int HEIC_BRAND = 0x68656963;

    private final A_2 scratch;
    private final O_2 heifReader;

    public HeifExtractor() {
        // Holds exactly one 4-byte word, and checkBrand reuses it for every comparison.
        scratch = new A_2(4);
        heifReader = new O_2(-1, -1, "image/heif");
    }

    @Override
    public void a() {
        // do nothing
    }

    @Override
    public void b(t_2 output) {
        // Output, seeks and reads all go to the inner reader, so it holds all of the parsing
        // state.
        heifReader.b(output);
    }


    @Override
    public void c(long position, long timeUs) {
        heifReader.c(position, timeUs);
    }

    @Override
    public r_2 d() {
        return q_2.b(this);
    }

    @Override
    public int h(s_2 input, L_2 seekPosition)
            throws h0.a_2.a_3, d_2.a_2, p_2.b_2, h0.r_2, w_2.a_2, z_2.a_2,
                EOFException {
        return heifReader.h(input, seekPosition);
    }

    @Override
    public List i() {
        return q_2.a(this);
    }

    @Override
    public boolean j(s_2 input) {
        // Skip the 4-byte box size before the box type.
        input.i(4);
        // The box type is checked before the brand, and && stops at the first mismatch, so a
        // non-ftyp box never has its brand read.
        return checkBrand(input, FTYP_BOX) && checkBrand(input, HEIC_BRAND);
    }

    /**
     * Returns whether the next 4 peeked bytes of the specified input equal a given value.
     *
     * @param input The {@link s_2} to peek from.
     * @param brand The value to check.
     * @return Whether the peeked bytes equal the given value.
     */
    private boolean checkBrand(s_2 input, int brand) {
        scratch.Q(4);
        input.p(scratch.e(), 0, 4);
        return scratch.J() == brand;
    }

}
