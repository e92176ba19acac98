/*
 * Pads and paints the items whose view type is in a given set. Each such item gets equal top and
 * bottom offsets, and the divider drawable is painted over that item's own bounds during onDraw.
 * The constructor prepares the type set once, so each layout and draw pass only does a lookup.
 */
package grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;

import java.util.Arrays;

/**
 * Draws a drawable at the bounds of items with the given view types and pads those items
 * vertically.
 */
public final class DividerDecoration extends RecyclerView.ItemDecoration {

    private final int[] skipViewTypes;

    private final Drawable divider;
    private final int halfSize;

    public DividerDecoration(Context context, int... skipViewTypes) {
        // The varargs array is cloned before sorting, so the caller's array keeps its order.
        // Sorting is needed because isSkipped looks types up with Arrays.binarySearch.
        this.skipViewTypes = skipViewTypes.clone();
        Arrays.sort(this.skipViewTypes);
        divider = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.item_divider);
        // Integer division halves the spacing: a 9 px dimension gives 4 px above and 4 px below
        // each matched item.
        halfSize = context.getResources().getDimensionPixelSize(R.dimen.category_divider_extra_spacing) / 2;
    }

    private boolean isSkipped(RecyclerView parent, View view) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        // Matches only when the child has a view holder whose type is in the array; with no types
        // passed, no item matches.
        return holder != null && Arrays.binarySearch(skipViewTypes, holder.getItemViewType()) >= 0;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isSkipped(parent, view)) {
            outRect.top = halfSize;
            outRect.bottom = halfSize;
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // onDraw runs before the children are drawn, so the drawable sits behind each matched
        // item.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            if (!isSkipped(parent, view)) {
                continue;
            }

            // Include the child's translation so the drawable follows animated items.
            int left = view.getLeft() + Math.round(view.getTranslationX());
            int top = view.getTop() + Math.round(view.getTranslationY());
            divider.setBounds(left, top, left + view.getWidth(), top + view.getHeight());
            divider.draw(canvas);
        }
    }
}
