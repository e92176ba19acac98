/*
 * Centers content on wide screens by adding equal start and end margins so that its width stays
 * within browse_max_content_width, then moves the container's background to its parent so the
 * background still spans the screen. computeSideMargin does the arithmetic, and
 * applyDefaultMargins applies no extra offset.
 */
package app.ui2;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.zenledor.android.R;

public abstract class ViewMargins {

    public static void applyDefaultMargins(View container) {
        applyScreenMargins(container, 0);
    }

    public static void applyScreenMargins(View container, int extraOffsetPx) {
        Resources resources = container.getResources();
        // extraOffsetPx is subtracted from the display width before the comparison, which shrinks
        // the width being centered.
        int screenWidthPx = resources.getDisplayMetrics().widthPixels - extraOffsetPx;
        int maxContentWidthPx = resources.getDimensionPixelSize(R.dimen.browse_max_content_width);
        int margin = computeSideMargin(screenWidthPx, maxContentWidthPx);

        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();

        // Nothing changes when there is no margin to add or when the layout params cannot carry
        // margins; otherwise the margin is added to the existing margins rather than replacing
        // them.
        if (margin <= 0 || !(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
        marginParams.setMarginStart(marginParams.getMarginStart() + margin);
        marginParams.setMarginEnd(marginParams.getMarginEnd() + margin);
        container.setLayoutParams(marginParams);

        // Move the container's background to its parent so it still spans the full width.
        Drawable containerBackground = container.getBackground();
        ViewParent root = container.getParent();
        if (containerBackground != null && root instanceof View) {
            View rootView = (View) root;
            // The background moves only when the parent has none, so an existing parent background
            // is never replaced.
            if (rootView.getBackground() == null) {
                rootView.setBackground(containerBackground);
                container.setBackground(null);
            }
        }
    }

    public static int computeSideMargin(int screenWidthPx, int maxContentWidthPx) {
        if (maxContentWidthPx <= 0 || screenWidthPx <= maxContentWidthPx) {
            return 0;
        }
        // For example, a 1920px screen with a 1280px maximum gives 320px per side, and integer
        // division drops any odd pixel.
        return (screenWidthPx - maxContentWidthPx) / 2;
    }
}
