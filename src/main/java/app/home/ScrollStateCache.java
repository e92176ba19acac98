package app.home;

import android.os.Parcelable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/** Saved layout-manager states of section rows, keyed by section id. */
final class ScrollStateCache {

    /**
     * One entry per section id. A later save replaces the earlier state, and entries are never
     * removed here.
     */
    private final Map<String, Parcelable> states = new HashMap<>();

    /** Restore the state saved for {@code key}, or reset the row when there is none. */
    void restore(String key, RecyclerView rv) {
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        // A row without a layout manager is left as it is.
        if (lm == null) return;
        Parcelable state = states.get(key);
        if (state != null) lm.onRestoreInstanceState(state);
        else lm.scrollToPosition(0);
    }

    /** Save the current state so the next bind can restore. */
    void save(String key, RecyclerView rv) {
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        Parcelable state = lm != null ? lm.onSaveInstanceState() : null;
        // A null state keeps whatever was saved earlier for the key.
        if (state != null) states.put(key, state);
    }
}
