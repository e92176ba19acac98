/*
 * Persists session state in a preference store: whether a session is open, its number, and the
 * elapsed-time and boot-id marks of the last background and the last heartbeat. startSession
 * decides on each foreground whether to continue, resume or replace a session. endExpiredSession
 * closes an open session once its background mark is over 30 minutes old or carries another boot
 * id. Every method that writes the store is synchronized on the instance.
 */
package com.zenledor.android.core.analytics;

import app.settings2.PreferenceStore;

/** Stores session timing decisions and counters across process restarts. */
final class SessionStore {
    private static final long IDLE_EXPIRY_MS = 30 * 60_000L;
    private static final String KEY_OPEN = "analytics_session_open";
    private static final String KEY_NO = "analytics_session_no";
    private static final String KEY_BG_EL = "analytics_session_bg_at";
    private static final String KEY_HB_EL = "analytics_session_hb_at";
    private static final String KEY_BG_BOOT = "analytics_session_bg_boot";
    private static final String KEY_HB_BOOT = "analytics_session_hb_boot";

    /** Persistent key-value store holding the session state. */
    private final PreferenceStore store;

    static final class SessionStartResult {
        final boolean started;
        final int sessionNumber;
        final int previousNumber;

        SessionStartResult(boolean started, int sessionNumber, int previousNumber) {
            this.started = started;
            this.sessionNumber = sessionNumber;
            this.previousNumber = previousNumber;
        }
    }

    SessionStore(PreferenceStore store) {
        this.store = store;
    }

    private void clearBackgroundMarks() {
        store.remove(KEY_BG_EL);
        store.remove(KEY_BG_BOOT);
    }

    /**
     * Marks from another boot id count as expired whatever the gap. With a background at 1,000,000
     * ms and now at 2,900,000 ms, the 1,900,000 ms gap exceeds the limit; a gap of exactly
     * 1,800,000 does not.
     */
    private boolean isBackgroundExpired(long nowElapsedMs, String bootId) {
        boolean sameBoot = bootId.equals(store.getString(KEY_BG_BOOT));
        return !sameBoot || nowElapsedMs - store.getLong(KEY_BG_EL) > IDLE_EXPIRY_MS;
    }

    synchronized int endExpiredSession(long nowElapsedMs, String bootId) {
        if (!store.getBoolean(KEY_OPEN)
                || !store.contains(KEY_BG_EL) || !isBackgroundExpired(nowElapsedMs, bootId)) {
            return -1;
        }

        // Only the open flag is cleared, and the current number is returned for session_end. The
        // background marks stay, so the next startSession sees a closed session and starts the
        // number plus one.
        store.putBoolean(KEY_OPEN, false);
        return getSessionNumber();
    }

    synchronized void recordHeartbeat(long nowElapsedMs, String bootId) {
        store.putLong(KEY_HB_EL, nowElapsedMs);
        store.putString(KEY_HB_BOOT, bootId);
    }

    synchronized void recordBackground(long nowElapsedMs, String bootId) {
        store.putLong(KEY_BG_EL, nowElapsedMs);
        store.putString(KEY_BG_BOOT, bootId);
    }

    synchronized SessionStartResult startSession(long nowElapsedMs, String bootId, boolean processFirstStart) {
        boolean wasOpen = store.getBoolean(KEY_OPEN);
        boolean hasBackground = store.contains(KEY_BG_EL);
        // On a process's first foreground, an open session with no background mark but a stored
        // heartbeat is treated as backgrounded at that heartbeat. A session whose process never
        // reached a background mark can therefore still expire.
        if (wasOpen && !hasBackground && processFirstStart && store.contains(KEY_HB_EL)) {
            store.putLong(KEY_BG_EL, store.getLong(KEY_HB_EL));
            store.putString(KEY_BG_BOOT, store.getString(KEY_HB_BOOT));
            hasBackground = true;
        }

        recordHeartbeat(nowElapsedMs, bootId);
        int previousNumber = -1;
        if (wasOpen && !hasBackground) {
            return new SessionStartResult(false, getSessionNumber(), previousNumber);
        }

        if (wasOpen && !isBackgroundExpired(nowElapsedMs, bootId)) {
            clearBackgroundMarks();
            return new SessionStartResult(false, getSessionNumber(), previousNumber);
        }

        if (wasOpen) {
            previousNumber = getSessionNumber();
        }

        int sessionNumber = getSessionNumber() + 1;
        store.putInt(KEY_NO, sessionNumber);
        store.putBoolean(KEY_OPEN, true);
        clearBackgroundMarks();
        return new SessionStartResult(true, sessionNumber, previousNumber);
    }

    int getSessionNumber() {
        return store.getInt(KEY_NO);
    }
}
