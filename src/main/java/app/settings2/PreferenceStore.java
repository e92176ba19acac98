package app.settings2;

/**
 * Key-value storage behind the settings. Getters return a default for missing keys, so use
 * contains to tell unset apart from a stored zero or false.
 */
public interface PreferenceStore {

    boolean contains(String key);

    boolean getBoolean(String key);

    int getInt(String key);

    long getLong(String key);

    String getString(String key);

    void putBoolean2(String key, boolean value);

    void putInt2(String key, int value);

    void putLong2(String key, long value);

    void putString2(String key, String value);

    void remove2(String key);

    default void putBoolean(String key, boolean value) { putBoolean2(key, value); }

    default void putInt(String key, int value) { putInt2(key, value); }

    default void putLong(String key, long value) { putLong2(key, value); }

    default void putString(String key, String value) { putString2(key, value); }

    default void remove(String key) { remove2(key); }
}
