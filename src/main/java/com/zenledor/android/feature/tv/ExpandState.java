package com.zenledor.android.feature.tv;

/**
 * Expand/collapse state for {@link TvMenuView}: expanded exactly when its subtree
 * holds focus, and the width tracks that.
 */
final class ExpandState {

    /** Width of the menu, in dp, when expanded vs collapsed. */
    private static final int EXPANDED_WIDTH_DP = 240;
    /**
     * At density 2.0 these widths become 480 px expanded and 144 px collapsed.
     */
    private static final int COLLAPSED_WIDTH_DP = 72;

    private boolean expanded;

    /** Reports the current expanded state. */
    boolean isExpanded() {
        return expanded;
    }

    /**
     * Sets the expansion state.
     *
     * @param expanded The new state.
     * @return {@code true} when the state actually changed; {@code false} for a
     *         same-state no-op.
     */
    boolean setExpanded(boolean expanded) {
        // Returning false lets callers skip the animation and listener calls when nothing changed.
        if (this.expanded == expanded) {
            return false;
        }
        this.expanded = expanded;
        return true;
    }

    /**
     * The menu width, in dp, matching the current expanded state.
     *
     * @return {@link #EXPANDED_WIDTH_DP} when expanded, otherwise
     *         {@link #COLLAPSED_WIDTH_DP}.
     */
    int getWidthDp() {
        return expanded ? EXPANDED_WIDTH_DP : COLLAPSED_WIDTH_DP;
    }
}
