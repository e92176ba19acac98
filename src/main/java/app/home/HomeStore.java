/*
 * Stores the last good home JSON; the saved value may be null.
 */
package app.home;

import androidx.annotation.Nullable;

public interface HomeStore {
    @Nullable
    String getSavedJson();

    void setSavedJson(String json);
}
