/*
 * Holds one boolean and two ints alongside the bit matrix and corner points passed to
 * DetectorResult. The accessors are crossed: c() returns field d, d() returns field e, and e()
 * returns field c.
 */
package aztec;

import common.BitMatrix;
import common.DetectorResult;

import zxing.ResultPoint;

public final class AztecDetectorResult extends DetectorResult {

    private final boolean c;
    private final int d;
    private final int e;

    public AztecDetectorResult(BitMatrix bits,
                               ResultPoint[] points,
                               boolean c,
                               int d,
                               int e) {
        super(bits, points);
        this.c = c;
        this.d = d;
        this.e = e;
    }

    public int c() {
        return d;
    }

    public int d() {
        return e;
    }

    public boolean e() {
        return c;
    }
}
