/*
 * Reads and writes the analytics switches in the preference store. When a key is absent, light
 * events are allowed and the sample rate is 100.
 */
package com.zenledor.android.core.analytics;

import app.settings2.PreferenceStore;

import com.zenledor.android.network.model.config.AnalyticsConfigDto;

public abstract class AnalyticsSettings {

    static boolean isEnabledValue(PreferenceStore prefs) {
        return prefs.getBoolean("analytics_enabled");
    }

    static boolean hasEnabledFlag(PreferenceStore prefs) {
        return prefs.contains("analytics_enabled");
    }

    static boolean isFullModeEnabled(PreferenceStore prefs) {
        // True only when the enabled flag has been stored and is false, that is, when analytics
        // was explicitly turned off. An absent flag gives false.
        return hasEnabledFlag(prefs) && !isEnabledValue(prefs);
    }

    static boolean allowsLightEvents(PreferenceStore prefs) {
        return !prefs.contains("analytics_light") || prefs.getBoolean("analytics_light");
    }

    static int getSampleRate(PreferenceStore prefs) {
        return prefs.contains("analytics_sample_rate") ? prefs.getInt("analytics_sample_rate") : 100;
    }

    static void saveSettings(PreferenceStore prefs, boolean enabled, boolean light, int sampleRate) {
        prefs.putBoolean("analytics_enabled", enabled);
        prefs.putBoolean("analytics_light", light);
        // The rate is clamped to 0..100, so 150 is stored as 100 and -5 as 0.
        prefs.putInt("analytics_sample_rate", Math.max(0, Math.min(100, sampleRate)));
    }

    public static void applySettings(PreferenceStore prefs, AnalyticsConfigDto config) {
        // A missing config disables analytics. Otherwise, enabled needs an explicit true, light
        // stays on unless it is explicitly false, and a null rate means 100.
        if (config == null) {
            saveSettings(prefs, false, true, 100);
            return;
        }
        boolean enabled = Boolean.TRUE.equals(config.enabled);
        boolean light = !Boolean.FALSE.equals(config.light);
        int rate = config.sampleRate != null ? config.sampleRate : 100;
        saveSettings(prefs, enabled, light, rate);
    }
}
