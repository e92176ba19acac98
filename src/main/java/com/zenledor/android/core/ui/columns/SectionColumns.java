package com.zenledor.android.core.ui.columns;

import com.zenledor.android.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.inbox.StyleableIds;

/**
 * Lays its children out in flowing columns, like a newspaper's section
 * columns.
 *
 * <p>When only one column fits, or the width is unspecified, the layout stays a
 * single column and renders exactly as a plain vertical {@link LinearLayout}.
 *
 * <p>Children can override their target column with
 * {@link SectionLayoutParams#preferredColumn}; otherwise each child is placed in
 * the shortest column so far, or in the previously used column when
 * {@code preferLastColumn} is set.
 */
public class SectionColumns extends LinearLayout {
    // --- Current measured layout ---

    // Effective number of columns for this measurement pass.
    private int columnCount = 1;
    // Width in pixels of each column; sums with spacing to fill the layout.
    private int[] columnWidths = new int[0];
    // Horizontal offset in pixels of each column from the layout's left edge.
    private int[] columnOffsets = new int[0];

    // --- Attributes ---

    private final int maxColumns; // upper bound on the number of columns
    private final int fixedColumnWidth; // width in pixels of the fixed column; 0 if none
    private final boolean fixedColumnAtEnd; // true to place the fixed column last, else first
    private final int minColumnWidth; // narrowest a flexible column is allowed to get, in pixels
    private final int columnSpacing; // gap in pixels between adjacent columns
    private final boolean preferLastColumn; // keep placing children in the previously chosen column

    /**
     * Carries the child's preferred column in, and the placement that onMeasure computes (column,
     * rowTop, offsetY) out to onLayout.
     */
    public static class SectionLayoutParams extends LinearLayout.LayoutParams {
        // Preferred column for this child, -1 to pick the shortest column.
        public int preferredColumn = -1;

        // The column this child was placed in to render layout
        int column;
        // Top spacing applied above this child within its column.
        int rowTop;
        // Height of this child's column so far when it was placed.
        int offsetY;

        public SectionLayoutParams(final LayoutParams source) {
            super(source);
            // preferredColumn is copied only from another SectionLayoutParams; any other source
            // keeps -1, which means the shortest column.
            if (source instanceof SectionLayoutParams) {
                preferredColumn = ((SectionLayoutParams) source).preferredColumn;
            }
        }

        public SectionLayoutParams(final MarginLayoutParams source) {
            super(source);
        }

        public SectionLayoutParams(final ViewGroup.LayoutParams source) {
            super(source);
        }

        public SectionLayoutParams(final int width, final int height) {
            super(width, height);
        }

        public SectionLayoutParams(final Context context, final AttributeSet attrs) {
            super(context, attrs);
            // Index 0 of this styleable array is the preferred column; a missing attribute gives
            // -1.
            final var sectionAttrs = context.obtainStyledAttributes(attrs, StyleableIds.SectionColumns_Layout);
            preferredColumn = sectionAttrs.getInt(0, -1);
            sectionAttrs.recycle();
        }
    }

    public SectionColumns(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // VERTICAL is required because the single-column path hands measuring and layout to
        // LinearLayout.
        setOrientation(VERTICAL);

        final var a = context.obtainStyledAttributes(attrs, StyleableIds.SectionColumns);
        // Defaults: at most 2 columns, no fixed column (0), and the fixed column first unless the
        // attribute value is 1.
        maxColumns = a.getInt(4, 2);
        fixedColumnWidth = a.getDimensionPixelSize(3, 0);
        fixedColumnAtEnd = a.getInt(2, 0) == 1;
        // Minimum width and spacing fall back to dimension resources when the attributes are
        // absent.
        minColumnWidth = a.getDimensionPixelSize(5, getResources().getDimensionPixelSize(R.dimen.section_min_column_width));
        columnSpacing = a.getDimensionPixelSize(1, getResources().getDimensionPixelSize(R.dimen.section_column_spacing));
        // preferLastColumn is on only for value 1; any other value leaves it off.
        preferLastColumn = a.getInt(0, 0) == 1;
        a.recycle();
    }

    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
        // Only SectionLayoutParams pass this check, so other params go through
        // generateLayoutParams. The casts in onMeasure and onLayout rely on this.
        return p instanceof SectionLayoutParams;
    }

    /**
     * Computes the width and horizontal offset of every column for an available
     * width of {@code availableWidth} pixels. When a fixed column is in effect it
     * receives {@code fixedColumnWidth}, and the remaining width is shared by the
     * flexible columns.
     */
    private void layoutColumns(final int availableWidth) {
        // The arrays are reallocated on every pass and indexed by lp.column in onLayout, so their
        // length always equals columnCount.
        columnWidths = new int[columnCount];
        columnOffsets = new int[columnCount];

        // Total width left for columns once the column gaps are accounted for.
        final int usable = availableWidth - (columnCount - 1) * columnSpacing;
        // Which column index, if any, is reserved for the fixed column.
        final int fixedIndex = fixedColumnAtEnd ? columnCount - 1 : 0;
        // Subtract the fixed column and count the remaining flexible columns.
        final int remaining = fixedColumnWidth > 0 ? usable - fixedColumnWidth : usable;
        // This method is called only with columnCount >= 2, so remainingCount is at least 1 and
        // the division below is defined.
        final int remainingCount = fixedColumnWidth > 0 ? columnCount - 1 : columnCount;
        // The even width every remaining flexible column is given.
        final int flexibleWidth = remaining / remainingCount;

        // Example: 3 columns, width 1000, spacing 20, fixed 200 first. Usable is 960, the flexible
        // columns are (960 - 200) / 2 = 380 each, and the offsets are 0, 220 and 620. Any
        // remainder from the integer division stays unused at the far edge.
        int x = 0;
        for (var i = 0; i < columnCount; i++) {
            columnWidths[i] = (fixedColumnWidth > 0 && i == fixedIndex) ? fixedColumnWidth : flexibleWidth;
            columnOffsets[i] = x;
            x += columnWidths[i] + columnSpacing;
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new SectionLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(final AttributeSet attrs) {
        return new SectionLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(final ViewGroup.LayoutParams p) {
        // LinearLayout.LayoutParams is tested before MarginLayoutParams because it is a subclass.
        // Testing the other way round would drop gravity, weight and preferredColumn.
        return p instanceof LayoutParams ? new SectionLayoutParams((LayoutParams) p)
                : p instanceof MarginLayoutParams ? new SectionLayoutParams((MarginLayoutParams) p)
                : new SectionLayoutParams(p);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // With one column, onMeasure took the LinearLayout path and never set lp.column or
        // offsetY, so layout must also stay with LinearLayout.
        if (columnCount == 1) {
            super.onLayout(changed, l, t, r, b);
            return;
        }
        // For right-to-left locales the columns read from the right edge leftward.
        final boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        final int width = r - l;
        for (var i = 0; i < getChildCount(); i++) {
            final var child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            final var lp = (SectionLayoutParams) child.getLayoutParams();
            // lp.column comes from the last onMeasure, so it is always below columnWidths.length
            // for the same pass.
            final var paintedColumn = lp.column;
            final var cw = columnWidths[paintedColumn];
            // Left edge of the child's column.
            final int startEdge;
            if (rtl) {
                // In RTL, column 0 hugs the right padding. Example: width 1000, offset 0, cw 380
                // gives a start edge of 620.
                final int trailing = width - getPaddingRight();
                startEdge = trailing - columnOffsets[paintedColumn] - cw;
            } else {
                final int leading = getPaddingLeft();
                startEdge = leading + columnOffsets[paintedColumn];
            }
            final int measuredWidth = child.getMeasuredWidth();
            // Slack left inside the column once the child and its margins are placed.
            final int slack = cw - lp.leftMargin - lp.rightMargin - measuredWidth;
            // Resolve the child's gravity, replacing UNDEFINED (-1) with START.
            int resolvedGravity = lp.gravity;
            if (resolvedGravity < 0) {
                resolvedGravity = Gravity.START;
            }
            // Fold START/END into LEFT/RIGHT using the layout direction.
            final int horizontal = Gravity.getAbsoluteGravity(resolvedGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
            int extra = 0;
            // Example: slack 100 centres the child 50 px in. Any other horizontal gravity stays at
            // the left edge.
            if (horizontal == Gravity.CENTER_HORIZONTAL) {
                extra = slack / 2;
            } else if (horizontal == Gravity.RIGHT) {
                extra = slack;
            }
            // Negative slack is clamped so an oversized child still starts at its column edge; the
            // overflow runs past the column's far side.
            final int leftAlreadyEmpty = Math.max(0, extra);
            final int left = startEdge + lp.leftMargin + leftAlreadyEmpty;
            // offsetY is the column height before this child and rowTop its top spacing, so
            // children stack with no overlap.
            final int top = getPaddingTop() + lp.offsetY + lp.rowTop;
            child.layout(left, top, left + measuredWidth, top + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Width available to the columns once padding is taken out.
        final int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // Unbounded width: collapse to one column.
        columnCount = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 1 : ColumnCounter.countColumns(available, fixedColumnWidth, minColumnWidth, columnSpacing, maxColumns);

        // Below the multi-column threshold behave as a plain vertical list.
        if (columnCount == 1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Column widths must exist before the loop, because each child's width spec comes from its
        // column.
        layoutColumns(available);

        // Running height of every column, used to choose each child's column.
        final var heights = new ColumnCounter.ColumnHeights(columnCount, preferLastColumn);
        // Whether a column already holds a child; the first child of each column
        // takes the first visible child's top margin.
        final var columnStarted = new boolean[columnCount];
        // Top margin of the first visible child.
        int firstChildTopMargin = -1;
        for (var i = 0; i < getChildCount(); i++) {
            final var child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            final var lp = (SectionLayoutParams) child.getLayoutParams();
            // The column this child will occupy.
            final var col = heights.selectColumn(lp.preferredColumn);
            // -1 marks that no visible child has been seen yet; the first visible child's top
            // margin is then kept for the top of every column.
            if (firstChildTopMargin < 0) {
                firstChildTopMargin = lp.topMargin;
            }
            // The first child of each column takes the first child's top margin so all column tops
            // line up. Later children use their own topMargin.
            lp.rowTop = columnStarted[col] ? lp.topMargin : firstChildTopMargin;
            columnStarted[col] = true;

            // The child gets the column width minus its horizontal margins. The height is
            // unbounded so the child reports its natural height.
            final var widthSpec = MeasureSpec.makeMeasureSpec(columnWidths[col], MeasureSpec.EXACTLY);
            final var cWidthSpec = getChildMeasureSpec(widthSpec, lp.leftMargin + lp.rightMargin, lp.width);
            final var unspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(cWidthSpec, getChildMeasureSpec(unspecifiedSpec, lp.topMargin + lp.bottomMargin, lp.height));

            // offsetY must be read before addHeight, so it holds the space above this child and
            // not below it.
            lp.column = col;
            lp.offsetY = heights.heightOf(col);
            // The added height includes rowTop and bottomMargin, so the next child in the column
            // starts below both.
            heights.addHeight(col, lp.rowTop + child.getMeasuredHeight() + lp.bottomMargin);
        }

        final var contentHeight = heights.maxHeight();
        final int totalHeight = contentHeight + getPaddingTop() + getPaddingBottom();
        // Width takes the spec size in every mode. Height is the tallest column plus padding, at
        // least the suggested minimum, resolved against the spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(Math.max(totalHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

}
