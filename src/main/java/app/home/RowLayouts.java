/*
 * Configures a nested horizontal RecyclerView with a shared view pool and a spacing decoration.
 * The decoration puts a gap before each item except the first, on the side that follows the layout
 * direction.
 */
package app.home;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RowLayouts {
    public static void setupRow(RecyclerView recycler, RecyclerView.RecycledViewPool pool, int spacingPx) {
        LinearLayoutManager layout = new LinearLayoutManager(
                recycler.getContext(), LinearLayoutManager.HORIZONTAL, false);
        // Four items are prefetched when the nested row is about to scroll into view.
        layout.setInitialPrefetchItemCount(4);
        recycler.setLayoutManager(layout);
        recycler.setRecycledViewPool(pool);
        recycler.setHasFixedSize(true);
        // With no item animator, list updates apply without change animations.
        recycler.setItemAnimator(null);
        // Each call adds another decoration, so calling this twice on one RecyclerView doubles the
        // gaps.
        recycler.addItemDecoration(new SpacingDecoration(spacingPx));
    }

    private static final class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Position 0 gets no gap, and neither does NO_POSITION (-1), returned for views
            // already detached from the adapter.
            if (parent.getChildAdapterPosition(view) <= 0) {
                return;
            }
            boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // In RTL the gap sits on the right, between an item and the one before it.
            if (rtl) {
                outRect.right = spacing;
            } else {
                outRect.left = spacing;
            }
        }
    }
}
