/*
 * Implements PreferenceStore on an Android SharedPreferences file named status_app, unless another
 * name is given. Each write opens its own editor and ends with apply, which updates memory at once
 * and writes to disk in the background. Missing keys read as false, 0 or an empty string.
 */
package app.settings2;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceStore implements PreferenceStore {

    private static final String PREFS_NAME = "status_app";

    private final SharedPreferences prefs;

    public SharedPreferenceStore(Context context) {
        this(context, PREFS_NAME);
    }

    public SharedPreferenceStore(Context context, String name) {
        // Using the application context means the store does not keep a reference to the calling
        // activity.
        prefs = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public String getString(String key) {
        // The null default lets a missing key be mapped to an empty string.
        String value = prefs.getString(key, null);
        return value == null ? "" : value;
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
