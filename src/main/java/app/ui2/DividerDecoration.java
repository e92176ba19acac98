/*
 * Item decoration that paints a background behind each run of adjacent RecyclerView children whose
 * view type is in a chosen set, plus a thin line between neighbouring matches. The view types are
 * kept sorted so each child's type can be checked by binary search.
 */
package app.ui2;

import com.zenledor.android.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

public final class DividerDecoration extends RecyclerView.ItemDecoration {
    private final int inset;
    private final Drawable itemDivider;
    private final Drawable headerDivider;
    /**
     * Sorted copy of the caller's types; Arrays.binarySearch is only correct on a sorted array.
     */
    private final int[] dividerTypes;

    public DividerDecoration(Context context, int... dividerTypes) {
        // Cloned so that sorting does not reorder the caller's varargs array.
        this.dividerTypes = dividerTypes.clone();
        Arrays.sort(this.dividerTypes);

        headerDivider = ContextCompat.getDrawable(context, R.drawable.divider_header);
        itemDivider = ContextCompat.getDrawable(context, R.drawable.divider_item);
        inset = context.getResources().getDimensionPixelSize(R.dimen.divider_inset);
    }

    private boolean isDividedItem(RecyclerView parent, View view) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        return vh != null && Arrays.binarySearch(dividerTypes, vh.getItemViewType()) >= 0;
    }

    /**
     * Includes translationY so the backgrounds follow children while they animate.
     */
    private static int getVisualTop(View view) {
        return view.getTop() + Math.round(view.getTranslationY());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        // Both drawables are inset by the same amount on the left and right edges.
        int right = parent.getWidth() - inset;
        // A headerTop of -1 means no run is open.
        int headerTop = -1, headerBottom = -1;

        // one background per run of consecutive matching children; the extra pass closes the last run
        for (int i = 0; i <= childCount; i++) {
            // Example: types [A, A, B, A] with only A listed; the run of children 0 to 1 is drawn
            // when i reaches 2, and the run at child 3 is drawn on the extra pass at i equal to 4.
            View child = i < childCount ? parent.getChildAt(i) : null;
            if (child != null && isDividedItem(parent, child)) {
                if (headerTop < 0) headerTop = getVisualTop(child);
                headerBottom = getVisualTop(child) + child.getHeight();
            } else if (headerTop >= 0) {
                headerDivider.setBounds(inset, headerTop, right, headerBottom);
                headerDivider.draw(c);
                headerTop = -1;
            }
        }

        // a divider line between two neighbouring matching children
        for (int i = 1; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (isDividedItem(parent, child) && isDividedItem(parent, parent.getChildAt(i - 1))) {
                int top = getVisualTop(child);
                // The line sits on the top edge of the lower child and is as tall as the
                // drawable's intrinsic height.
                itemDivider.setBounds(inset, top, right, top + itemDivider.getIntrinsicHeight());
                itemDivider.draw(c);
            }
        }
    }
}
