/*
 * Key-value settings storage with typed getters and setters. contains separates a missing key from
 * a stored value, which the getters alone cannot do because they return defaults.
 */
package app.settings2;

public interface PreferenceStore {

    boolean contains(String key);

    boolean getBoolean(String key);

    int getInt(String key);

    long getLong(String key);

    String getString(String key);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putString(String key, String value);

    void remove(String key);
}
