package grid;

import android.content.res.Resources;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.zenledor.android.core.ui.columns.ColumnCounter;

/** Single home for the RecyclerView grid setup and its width-driven column count. */
public abstract class ColumnLayouts {

    /** Cards that span the row width instead of a single column. */
    public interface FullSpanPredicate {
        boolean isFullSpan(int position);
    }

    /**
     * Configures the grid and returns the column count it chose. A full-span card occupies every
     * column, so the column count is the span size of such a card.
     */
    public static int setupGrid(RecyclerView recyclerView, int maxColumns,
                                FullSpanPredicate fullSpan) {
        Resources res = recyclerView.getResources();
        int columns = columnCount(res, maxColumns);
        // Below two columns a plain vertical list is used and no spacing decoration is added.
        if (columns < 2) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
            return columns;
        }
        GridLayoutManager manager = new GridLayoutManager(recyclerView.getContext(), columns);
        // Without a predicate every item takes one column.
        if (fullSpan != null) {
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // A full-span card takes all columns, so it sits alone on its row.
                    return fullSpan.isFullSpan(position) ? columns : 1;
                }
            });
        }
        recyclerView.setLayoutManager(manager);

        // This decoration spaces the columns.
        int spanSpacing = res.getDimensionPixelSize(R.dimen.grid_item_margin);
        // This becomes the decoration's total span, with grid_item_margin as its outer spacing.
        int deviceWidth = res.getDimensionPixelSize(R.dimen.category_divider_extra_spacing);
        recyclerView.addItemDecoration(new GridSpacingDecoration(spanSpacing, deviceWidth));
        return columns;
    }

    public static int columnCount(Resources res, int maxColumns) {
        int screenWidthDp = res.getConfiguration()
                .screenWidthDp;
        int horizontalPadding = res.getInteger(R.integer.catalog_horizontal_margin);
        return computeColumns(screenWidthDp, horizontalPadding, 320, maxColumns);
    }

    public static int computeColumns(int screenWidthDp, int horizontalPaddingDp,
                                     int minColumnWidthDp, int maxColumns) {
        // The padding is taken off first. A 960 dp screen with 64 dp padding leaves 896 dp for the
        // columns.
        return ColumnCounter.countColumns(
                screenWidthDp - horizontalPaddingDp,
                0,
                minColumnWidthDp,
                16,
                maxColumns);
    }
}
