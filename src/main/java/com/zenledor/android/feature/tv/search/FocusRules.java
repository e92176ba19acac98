package com.zenledor.android.feature.tv.search;

import android.view.View;

/**
 * Predicates for the search screen's D-pad focus routing, used by
 * {@link TvSearchLayout#focusSearch(android.view.View, int)}.
 */
abstract class FocusRules {

    /**
     * Decide whether {@code focusSearch} should redirect focus to the
     * screen's default-focus view.
     *
     * <p>True only when all of these hold:
     *
     * <ul>
     *   <li>The direction is {@link View#FOCUS_UP}.</li>
     *   <li>The previously focused view was outside the exit boundary.</li>
     *   <li>The resolved next view is not inside the layout.</li>
     * </ul>
     *
     * @param direction        the focus search direction
     * @param wasAboveBoundary {@code true} if the previously focused view was
     *                         outside the exit boundary
     * @param isInsideStack    {@code true} if the resolved next view is a
     *                         descendant of the layout
     * @return {@code true} if the caller should return the default-focus view
     */
    static boolean shouldMoveToDefaultFocus(
            int direction,
            boolean wasAboveBoundary,
            boolean isInsideStack) {
        // Only FOCUS_UP matches. A null next view reaches here as isInsideStack false, so it
        // counts as leaving the layout.
        return direction == View.FOCUS_UP
                && wasAboveBoundary
                && !isInsideStack;
    }

    /**
     * Decide whether an upward move should go to the first focusable row of
     * the list: the move starts inside the boundary, the resolved next view is
     * not inside it, and the list is shown.
     */
    static boolean shouldEnterDataRow(
            int direction,
            boolean wasAboveBoundary,
            boolean wouldLeaveStack,
            boolean dataStackShown) {
        // The caller passes "focused is inside the boundary" as wasAboveBoundary and "next is
        // inside the boundary" as wouldLeaveStack. So the rule holds only for an upward search out
        // of the boundary that finds nothing or a view outside it.
        return direction == View.FOCUS_UP
                && wasAboveBoundary
                && !wouldLeaveStack
                && dataStackShown;
    }

}
