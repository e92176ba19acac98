/*
 * Implements PreferenceStore on the Hawk key-value library, storing each value under its key.
 * Booleans are written as the strings "true" or "false", and getBoolean accepts either a stored
 * Boolean or that string form.
 */
package app.settings2;

import com.orhanobut.hawk.Hawk;

public class HawkPreferenceStore implements PreferenceStore {

    public void putString(String key, String value) {
        Hawk.put(key, value);
    }

    public boolean contains(String key) {
        return Hawk.contains(key);
    }

    public void remove(String key) {
        Hawk.delete(key);
    }

    public void putLong(String key, long value) {
        Hawk.put(key, value);
    }

    public boolean getBoolean(String key) {
        Object value = Hawk.get(key);
        // A stored Boolean is used as it is. Anything else, including the string written by
        // putBoolean, is true only if it reads exactly "true", and a missing key (null) reads
        // false.
        return value instanceof Boolean ? (Boolean) value : "true".equals(String.valueOf(value));
    }

    public long getLong(String key) {
        Object value = Hawk.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public int getInt(String key) {
        Object value = Hawk.get(key);
        // Non-numeric or missing values read as 0; a stored long is narrowed by intValue.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public String getString(String key) {
        Object value = Hawk.get(key);
        // Missing values read as an empty string; other objects are converted with String.valueOf.
        return value == null ? "" : String.valueOf(value);
    }

    public void putBoolean(String key, boolean value) {
        Hawk.put(key, String.valueOf(value));
    }

    public void putInt(String key, int value) {
        Hawk.put(key, value);
    }
}
