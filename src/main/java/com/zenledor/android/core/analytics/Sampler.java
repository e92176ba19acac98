package com.zenledor.android.core.analytics;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Deterministic, stateless sampling: an id is kept when the CRC32 of its
 * UTF-8 bytes modulo 100 is below the rate in percent, so the same id always
 * gets the same decision.
 */
abstract class Sampler {

    /** Whether {@code id} falls inside a {@code rateInt} percent sample; 100 and above keep
     *  everything, a null or empty id is otherwise never kept. */
    static boolean isSampled(String id, int rateInt) {
        if (rateInt >= 100) return true;
        if (rateInt <= 0 || id == null || id.isEmpty()) return false;
        CRC32 crc = new CRC32();
        crc.update(id.getBytes(StandardCharsets.UTF_8));
        // CRC32 values are non-negative, so the remainder is 0 to 99. A rate of 25 keeps ids whose
        // remainder is 0 to 24.
        return crc.getValue() % 100 < rateInt;
    }
}
