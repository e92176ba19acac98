package com.zenledor.android.core.analytics;

import app.settings2.PreferenceStore;

import java.util.UUID;

/**
 * Id of the current device boot. The boot epoch is wall time minus elapsed
 * realtime; the stored id is reused while that epoch stays within two minutes.
 */
abstract class BootIdProvider {

    static String getBootId(long occurredMs, long elapsed, PreferenceStore prefs) {
        long bootEpoch = occurredMs - elapsed;
        String savedBootId = prefs.getString("analytics_boot_id");
        long savedEpoch = prefs.getLong("analytics_boot_epoch");
        // The tolerance absorbs wall-clock adjustments, e.g. a 90 s epoch shift keeps the id.
        // After a reboot elapsed time restarts, the epoch jumps and a new id is made.
        if (!savedBootId.isEmpty() && Math.abs(bootEpoch - savedEpoch) <= 120000L) {
            return savedBootId;
        }
        // Random session identifier (truncated short UUID)
        String bootId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        prefs.putString("analytics_boot_id", bootId);
        prefs.putLong("analytics_boot_epoch", bootEpoch);
        return bootId;
    }
}
