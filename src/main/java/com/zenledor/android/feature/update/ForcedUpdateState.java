package com.zenledor.android.feature.update;

import app.settings2.PreferenceStore;

/**
 * Forced-update mode: stores the minimum version code. While {@code versionSource.code() <}
 * that minimum the mode is on; it is persisted in the preferences.
 */
public final class ForcedUpdateState {
    public interface VersionCodeProvider { int code(); }
    private final PreferenceStore preferences;
    private final VersionCodeProvider versionSource;

    public ForcedUpdateState(PreferenceStore preferences, VersionCodeProvider versionSource) {
        this.preferences = preferences;
        this.versionSource = versionSource;
    }

    /**
     * Only raises the threshold; an equal or lower minCode is ignored, so clearForcedMin is the
     * only way down. Synchronized so the compare and the write happen as one step.
     */
    public synchronized void setForcedMin(int minCode) {
        if (minCode > getForcedMin()) {
            preferences.putInt("update_forced_min", minCode);
        }
    }

    /** @return The stored threshold, 0 when forced update mode is inactive */
    public int getForcedMin() {
        return preferences.getInt("update_forced_min");
    }

    /** @return {@code true} while the installed version is below the threshold */
    public boolean isForcedUpdate() {
        // Uses the live installed code, so installing a build at or above the threshold ends
        // forced mode without clearing the stored value.
        return getForcedMin() > versionSource.code();
    }

    public synchronized void clearForcedMin() {
        if (preferences.contains("update_forced_min")) {
            preferences.remove("update_forced_min");
        }
    }

    /** Drops the forced mode only when the installed version code satisfies it. */
    public synchronized void clearIfSatisfied() {
        int min = getForcedMin();
        // A min of 0 means no threshold is stored, so nothing is removed.
        if (min > 0 && versionSource.code() >= min) {
            clearForcedMin();
        }
    }
}
