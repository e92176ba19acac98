/*
 * Keeps the theme choice as its key under "theme_mode" in a PreferenceStore; on reading, a value
 * that matches no key becomes DARK through ThemeMode.fromKey.
 */
package app.theme;

import app.settings2.PreferenceStore;

/**
 * 主题偏好设置（基于 PreferenceStore）
 */
public class ThemePreferences {
    private final PreferenceStore store;

    public ThemePreferences(PreferenceStore store) { this.store = store; }

    public ThemeMode getThemeMode() {
        String key = store.getString("theme_mode");
        return ThemeMode.fromKey(key);
    }

    public void setThemeMode(ThemeMode themeMode) {
        store.putString("theme_mode", themeMode.getKey());
    }
}
