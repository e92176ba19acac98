/*
 * Gives single-column cards in a grid of two or more columns left and right insets computed by
 * GridMath. start is used as the outer spacing and end as the total span.
 */
package grid;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int start;
    private final int end;

    GridSpacingDecoration(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        if (!(parent.getLayoutManager() instanceof GridLayoutManager)) {
            return;
        }
        if (!(view.getLayoutParams() instanceof GridLayoutManager.LayoutParams)) {
            return;
        }

        int span = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();

        // Cards spanning more than one column, and grids with fewer than two columns, keep zero
        // horizontal insets.
        if (span < 2 || params.getSpanSize() != 1) {
            return;
        }

        int column = params.getSpanIndex();
        if (column < 0) {
            return;
        }

        // Example with span 3, start 8, end 48: column 0 gets 8 on its start side and
        // reversedOffset 8 + 2*32/3 = 29 on its end side, each minus the card's existing margin on
        // that side.
        int spacingLeft = GridMath.offset(column, span, start, end) - params.getMarginStart();
        int spacingRight = GridMath.reversedOffset(column, span, start, end)
                - params.getMarginEnd();
        // Logical start maps to the right edge in a mirrored layout, so the two values swap.
        boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        outRect.left = rtl ? spacingRight : spacingLeft;
        outRect.right = rtl ? spacingLeft : spacingRight;
    }
}
