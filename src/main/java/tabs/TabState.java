/*
 * Tracks which tab a shell screen shows, plus a back stack of earlier tabs. select pushes the
 * previous tab, popBack pops it, and restore and reset rebuild the stack from the start tab. The
 * deque is used as a stack that holds each key at most once.
 */
package tabs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The selected tab of a shell screen and the tabs visited before it, for back navigation. Only
 * the keys given at construction are accepted; the start tab is where reset and restore begin.
 */
public final class TabState {

    private final List<String> keys;
    private final String startTab;
    private final Deque<String> history = new ArrayDeque<>();
    private String current;

    public TabState(List<String> keys, String startTab) {
        // The keys are copied, so later changes to the caller's list do not change what select and
        // restore accept.
        this.keys = new ArrayList<>(keys);
        this.startTab = startTab;
        this.current = startTab;
    }

    public String current() {
        return current;
    }

    public String getCurrent() {
        return current;
    }

    /** Makes tab current and remembers the previous one; unknown or unchanged tabs are ignored. */
    public void select(String tab) {
        if (tab == null || !keys.contains(tab) || tab.equals(current)) {
            return;
        }
        // A tab is kept once in the history, so back never cycles between two tabs.
        history.remove(current);
        history.remove(tab);
        // Example: from home, selecting genres, then profile, then genres leaves history [profile,
        // home], so back goes to profile and then to home.
        history.push(current);
        current = tab;
    }

    /** Returns to the previously selected tab and returns it, or null when none is left. */
    public String popBack() {
        String previous = history.poll();
        if (previous != null) {
            current = previous;
        }
        return previous;
    }

    /** Restores a saved tab; back from it leads to the start tab. Unknown values are ignored. */
    public void restore(String tab) {
        if (tab == null || !keys.contains(tab)) {
            return;
        }
        history.clear();
        current = tab;
        if (!tab.equals(startTab)) {
            // Restoring the start tab itself leaves the history empty, so popBack returns null at
            // once.
            history.push(startTab);
        }
    }

    /** Back to the start tab with no history. */
    public void reset() {
        history.clear();
        current = startTab;
    }
}
