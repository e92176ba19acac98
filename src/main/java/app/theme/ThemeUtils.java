/*
 * Applies a ThemeMode through AppCompatDelegate, and can store it first.
 */
package app.theme;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * 主题工具类
 */
public abstract class ThemeUtils {
    
    /**
     * 应用主题模式
     * @param themeMode 主题模式
     */
    public static void applyThemeMode(ThemeMode themeMode) {
        int nightMode = themeMode.getNightMode();
        // Sets the mode only when it differs, since a change is applied to activities already
        // started and can recreate them.
        if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
            AppCompatDelegate.setDefaultNightMode(nightMode);
        }
    }
    
    /**
     * 保存并应用主题模式
     * @param preferences 主题偏好设置
     * @param themeMode 主题模式
     */
    public static void saveThemeMode(ThemePreferences preferences, ThemeMode themeMode) {
        preferences.setThemeMode(themeMode);
        applyThemeMode(themeMode);
    }
}
