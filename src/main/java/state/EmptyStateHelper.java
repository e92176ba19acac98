/*
 * Fills an empty-state view according to its shape. A lone TextView gets both strings joined by a
 * newline, with the icon as its top compound drawable. A view tree is searched depth-first for its
 * first ImageView and its first and second TextViews. Missing views are skipped, so a layout
 * without an icon still gets its texts.
 */
package state;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Fills an empty-state view with its icon, title and message. A single TextView shows the icon
 * above both texts; a layout gets them in its first ImageView and first two TextViews.
 */
public final class EmptyStateHelper {

    private EmptyStateHelper() {
    }

    public static void bind(View view, int iconRes, int titleRes, int messageRes) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setText(view.getContext().getString(titleRes) + "\n" + view.getContext().getString(messageRes));
            text.setCompoundDrawablesRelativeWithIntrinsicBounds(0, iconRes, 0, 0);
            return;
        }
        ImageView icon = find(view, ImageView.class, 0);
        if (icon != null) icon.setImageResource(iconRes);
        TextView title = find(view, TextView.class, 0);
        if (title != null) title.setText(titleRes);
        TextView message = find(view, TextView.class, 1);
        if (message != null) message.setText(messageRes);
    }

    /** The index-th view of type in depth-first order, or null. */
    private static <T extends View> T find(View root, Class<T> type, int index) {
        // A one-element array serves as a counter shared across the recursion. Each match before
        // the wanted one decrements it, so index 1 skips exactly one match.
        int[] left = {index};
        return findIn(root, type, left);
    }

    private static <T extends View> T findIn(View view, Class<T> type, int[] left) {
        if (type.isInstance(view)) {
            // Each view is tested before its children (pre-order), so with a title TextView
            // followed by a message TextView, index 0 is the title. A TextView subclass such as a
            // Button also counts.
            if (left[0] == 0) return type.cast(view);
            left[0]--;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findIn(group.getChildAt(i), type, left);
                if (found != null) return found;
            }
        }
        return null;
    }
}
