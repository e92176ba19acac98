/*
 * Gives grid cells horizontal offsets so that inner column edges get a gap and outer edges get
 * none. getItemOffsets reads the span count and each view's span position, derives one pad per
 * side through spacingFor, and sets only the left and right of the rect. In right-to-left layouts
 * it swaps which side counts as start.
 */
package com.zenledor.android.feature.links;

import android.graphics.Rect;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds horizontal gaps between grid columns: each cell gets {@link #spacingFor} on every side
 * that faces a neighbouring column, mirrored in RTL. Cells spanning the whole row get none.
 */
final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int edgeSpacing;

    GridSpacingDecoration(int spacing, int edgeSpacing) {
        this.spacing = spacing;
        this.edgeSpacing = edgeSpacing;
    }

    static int spacingFor(int spacing, int edgeSpacing,int spanCount) {
        // Integer half of spacing less twice edgeSpacing: spacing 24 and edgeSpacing 4 give (24 -
        // 8) / 2 = 8. A single column gives 0.
        return spanCount > 1 ? (spacing - edgeSpacing * 2) / 2 : 0;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        if (!(parent.getLayoutManager() instanceof GridLayoutManager)) return;
        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        int pad = spacingFor(this.spacing, this.edgeSpacing,spanCount);
        if(pad==0)
            return;
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        if (lp.getSpanSize() >= spanCount) return;
        boolean afterFirst = lp.getSpanIndex() > 0;
        // With 3 spans, a cell at index 1 of size 1 has a neighbour on both sides and gets the pad
        // twice, while one at index 0 gets it only at its end. In RTL, index 0 sits at the right,
        // so its left side faces the later columns.
        boolean beforeLast = lp.getSpanIndex() + lp.getSpanSize() < spanCount;
        boolean isRtl = ViewCompat.getLayoutDirection(parent) == View.LAYOUT_DIRECTION_RTL;
        boolean start = isRtl ? beforeLast : afterFirst;
        boolean end = isRtl ? afterFirst : beforeLast;
        outRect.left  = start ? pad : 0;
        outRect.right = end ? pad : 0;
    }
}
