/*
 * Finds and moves D-pad focus within a view container, using a depth-first search over its visible
 * children.
 */
package app.focus;

import android.view.View;
import android.view.ViewGroup;

/** Moves and tests D-pad focus inside a container. */
public final class FocusHelper {

    private FocusHelper() {
    }

    /** Focuses the first visible focusable view inside the container; true when one took focus. */
    public static boolean focusFirstChild(ViewGroup container) {
        View first = findFirstFocusable(container);
        // Returns false when no candidate exists or when requestFocus refuses, for example for a
        // focusable but disabled view. The search stops at that view, so no later child is tried.
        return first != null && first.requestFocus();
    }

    /**
     * Hands focus to the first focusable child of the container. Returns false when no child could
     * take it, so the caller can focus the container itself.
     */
    public static boolean handleFocus(ViewGroup container) {
        return focusFirstChild(container);
    }

    /** Drops the focus held inside the container and gives it to its first focusable child. */
    public static void resetFocusWithin(ViewGroup container) {
        View focused = container.findFocus();
        // Focus held by the container itself is left alone. Only a descendant's focus is cleared
        // before the first child is asked to take it.
        if (focused != null && focused != container) {
            focused.clearFocus();
        }
        focusFirstChild(container);
    }

    /** True when the container or one of its descendants holds focus. */
    public static boolean hasFocusWithin(ViewGroup container) {
        return container != null && container.hasFocus();
    }

    private static View findFirstFocusable(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A hidden or gone child is skipped together with all its descendants.
            if (child.getVisibility() != View.VISIBLE) continue;
            // Children are tried in index order, and a focusable group is returned itself rather
            // than searched.
            if (child.isFocusable()) return child;
            if (child instanceof ViewGroup) {
                View inner = findFirstFocusable((ViewGroup) child);
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
