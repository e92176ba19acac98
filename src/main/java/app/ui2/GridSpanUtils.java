/*
 * Picks a grid column count by taking the larger of a configured resource count and the number of
 * episode-icon cells that fit across the screen width left after the rail padding.
 */
package app.ui2;

import android.content.res.Resources;

import com.zenledor.android.R;

public abstract class GridSpanUtils {

    public static int computeColumnCount(
            Resources resources,
            int resId) {
        int screenWidthDp = resources.getConfiguration().screenWidthDp;
        int railPaddingDp = resources.getInteger(R.integer.galley_items_row_rail_alignment_dp);
        int contentWidthDp = screenWidthDp - railPaddingDp;

        int detailIconSizeDp = resources.getInteger(R.integer.detail_episode_icon_size_dp);
        return clampSpan(resources.getInteger(resId), contentWidthDp, detailIconSizeDp);
    }

    public static int clampSpan(int availableSpan, int contentWidthDp, int cellSizeDp) {
        // For example, 960dp of content with 120dp cells fits 8 columns. A zero or negative cell
        // size gives 0, which leaves availableSpan as the result.
        int fittingSpan = cellSizeDp > 0 ? Math.max(0, contentWidthDp) / cellSizeDp : 0;
        return Math.max(availableSpan, fittingSpan);
    }
}
