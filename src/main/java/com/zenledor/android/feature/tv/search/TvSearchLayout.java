package com.zenledor.android.feature.tv.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.zenledor.android.R;

/**
 * Root layout of the TV search screen that redirects some upward focus moves
 * (see {@link #focusSearch(View, int)} and {@link FocusRules}).
 */
public class TvSearchLayout extends FrameLayout {

    /** Default-focus target. Set by {@link TvSearchFragment#onViewCreated}. */
    private View defaultFocus;

    /**
     * Views inside this boundary never get redirected to the default focus.
     * Set by {@link TvSearchFragment#onViewCreated}.
     */
    private View exitBoundary;

    /**
     * Looks at direct children only, in child order, so a focusable view nested deeper is not
     * found. Returns null when no child qualifies.
     */
    private static View findFirstFocusable(ViewGroup group) {
        // First direct child that is visible, focusable and enabled.
        for (int i = 0; i < group.getChildCount(); i++) {
            final View child = group.getChildAt(i);
            if (child.getVisibility() == VISIBLE
                    && child.isFocusable()
                    && child.isEnabled()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Also true when view is ancestor itself. Returns false once a parent is not a View, as at the
     * view root. view must not be null, which is why callers check focused and next first.
     */
    private static boolean isDescendant(View view, View ancestor) {
        View current = view;
        while (current != ancestor) {
            final ViewParent parent = current.getParent();
            if (!(parent instanceof View)) {
                return false;
            }
            current = (View) parent;
        }
        return true;
    }

    void setFocusTargets(View defaultFocus, View exitBoundary) {
        this.defaultFocus = defaultFocus;
        this.exitBoundary = exitBoundary;
    }

    public TvSearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // next is the normal result and is returned when neither redirect applies. The list
        // redirect is checked first and wins over the default-focus redirect.
        final View next = super.focusSearch(focused, direction);
        final View boundary = findViewById(R.id.search_adaptive_boundary);
        final View list = findViewById(R.id.search_results_fragment);
        if (boundary != null && list instanceof ViewGroup && focused != null) {
            final boolean wasInBoundary = isDescendant(focused, boundary);
            // True when next lies inside the boundary or is the boundary itself.
            final boolean willLeaveBoundary = next != null && isDescendant(next, boundary);
            // Up from inside the boundary, where the normal search finds nothing or a view outside
            // the boundary, while the list is shown.
            if (FocusRules.shouldEnterDataRow(direction, wasInBoundary, willLeaveBoundary, list.isShown())) {
                // Move into the first focusable child of the list instead.
                final View entryRow = findFirstFocusable((ViewGroup) list);
                if (entryRow != null) {
                    return entryRow;
                }
            }
        }
        if (defaultFocus != null && exitBoundary != null && focused != null
                && isDescendant(focused, this)) {
            // True when focused is outside the field row given as exitBoundary.
            final boolean wasBelowFocus = !isDescendant(focused, exitBoundary);
            final boolean willLeaveStack = next != null && isDescendant(next, this);
            // Up from below the field row, where the normal search finds nothing or a view outside
            // this layout, returns the default focus instead.
            if (FocusRules.shouldMoveToDefaultFocus(direction, wasBelowFocus, willLeaveStack)) {
                return defaultFocus;
            }
        }
        return next;
    }
}
