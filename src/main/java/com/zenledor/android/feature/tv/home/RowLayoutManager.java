package com.zenledor.android.feature.tv.home;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Horizontal row used in directional TV browsing. Focus stays on the last item instead of leaving
 * the row at its far edge; everything else is standard LinearLayoutManager behaviour.
 */
public final class RowLayoutManager extends LinearLayoutManager {

    /**
     * The far edge is the right side in LTR and the left side in RTL. The itemCount check matters:
     * in an empty row, a position of -1 would otherwise equal itemCount - 1 and count as an edge.
     */
    public static boolean isEdgeFocusExit(int direction, int adapterPosition, int itemCount, boolean rtl) {
        int farEdgeDirection = rtl ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
        return direction == farEdgeDirection
            && itemCount > 0
            && adapterPosition == itemCount - 1;
    }

    public RowLayoutManager(Context context) {
        super(context, HORIZONTAL, false);
    }

    private boolean isRtl() {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        View focusedItem = findContainingItemView(focused);
        // If the focused view isn't inside an item of this row, the default behaviour applies.
        if (focusedItem != null
            && isEdgeFocusExit(direction, getPosition(focusedItem), getItemCount(), isRtl())) {
            // Handing back the current view keeps focus on the last item rather than letting it
            // leave the row.
            return focused;
        }

        return super.onInterceptFocusSearch(focused, direction);
    }
}
