package com.zenledor.android.core.config;

import app.settings2.PreferenceStore;

/**
 * The user's subtitle-language preference, on the {@link PreferenceStore}.
 *
 * <p>The key holds the id of a language; an unset key means language id 3.
 */
public final class SubtitlePrefs {

    private static final String KEY = "subtitle_language_id";
    static final long DEFAULT_LANGUAGE_ID = 3;
    private static final String KEY_OFF = "subtitles_off";

    private final PreferenceStore store;

    public SubtitlePrefs(PreferenceStore store) { this.store = store; }

    /** Whether subtitles are turned off; unset → on. */
    public boolean isSubtitlesOff() { return store.contains(KEY_OFF) && store.getBoolean(KEY_OFF); }
    public void setSubtitlesOff(boolean off) { store.putBoolean(KEY_OFF, off); }

    public long getSubtitleLanguageId() {
        // Checked first so an unset key yields DEFAULT_LANGUAGE_ID instead of whatever getLong
        // returns for a missing key.
        if (!store.contains(KEY)) return DEFAULT_LANGUAGE_ID;
        return store.getLong(KEY);
    }

    public void setSubtitleLanguageId(long id) { store.putLong(KEY, id); }
}
