/*
 * Theme choices, each with a stored key and an AppCompatDelegate night mode: 2 is night, 1 is day
 * and -1 follows the system.
 */
package app.theme;

/**
 * 主题模式枚举
 */
public enum ThemeMode {
    DARK("dark", 2),
    LIGHT("light", 1),
    SYSTEM("system", -1);
    
    private final String key;
    private final int nightMode;
    
    ThemeMode(String key, int nightMode) {
        this.key = key;
        this.nightMode = nightMode;
    }
    
    public String getKey() {
        return key;
    }
    
    public int getNightMode() {
        return nightMode;
    }
    
    public static ThemeMode fromKey(String key) {
        for (ThemeMode mode : values()) {
            if (mode.getKey().equals(key)) {
                return mode;
            }
        }
        // Any key that matches no mode, null included, gives DARK.
        return DARK; // 默认深色模式
    }
}
