/*
 * Stores one JSON string under a fixed key in a private preferences file.
 */
package app.home;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last home response (raw JSON) in the app's preferences, so the home feed shows at
 * once on the next start.
 */
public final class TextStyle implements HomeStore {

    private static final String KEY = "home_json";

    private final SharedPreferences prefs;

    public TextStyle(Context context) {
        // Using the application context keeps the preferences from holding on to an activity.
        prefs = context.getApplicationContext().getSharedPreferences("home_cache", Context.MODE_PRIVATE);
    }

    @Override
    public String getSavedJson() {
        return prefs.getString(KEY, null);
    }

    @Override
    public void setSavedJson(String json) {
        // apply writes to disk in the background, so the new value is readable at once but may not
        // be saved yet.
        prefs.edit().putString(KEY, json).apply();
    }
}
