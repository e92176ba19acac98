package home;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical list that scrolls a child being brought on screen so that its top lines up with the
 * list's top padding.
 */
final class CenteringLayoutManager extends LinearLayoutManager {

    CenteringLayoutManager(Context context) {
        super(context, RecyclerView.VERTICAL, false);
    }

    /**
     * rect and focusedChildVisible are ignored and only the child's top decides. A top of 340 with
     * padding 40 scrolls by 300, and a negative delta scrolls up.
     */
    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child,
                                                 Rect rect, boolean immediate,
                                                 boolean focusedChildVisible) {
        // Distance between the child's top and the list's top padding.
        int delta = child.getTop() - parent.getPaddingTop();
        // Already aligned, so false reports that no scroll was done.
        if (delta == 0) {
            return false;
        }
        if (immediate) {
            parent.scrollBy(0, delta);
        } else {
            parent.smoothScrollBy(0, delta);
        }
        return true;
    }
}
