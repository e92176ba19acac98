package com.zenledor.android.core.ui.columns;

/**
 * Holds only static helpers and the nested ColumnHeights; it is never instantiated here.
 */
public abstract class ColumnCounter {
    /**
     * Tracks the running height of every column and picks the column for each
     * child, by a linear scan for the shortest one.
     */
    public static final class ColumnHeights {
        private final int[] heights;
        private final boolean preferLast;

        /**
         * Starts at 0. With preferLast and no preferred columns, every child lands in column 0. A
         * preferred column moves all later unconstrained children there too.
         */
        private int lastColumn;

        public ColumnHeights(int columnCount, boolean preferLastColumn) {
            // At least one slot, so a count of 0 or less still yields a usable single column.
            heights = new int[Math.max(1, columnCount)];
            preferLast = preferLastColumn;
        }


        public int maxHeight() {
            int tallest = 0;
            for (int h : heights) {
                tallest = Math.max(tallest, h);
            }
            return tallest;
        }

        public int heightOf(int column) {
            return heights[column];
        }

        public int selectColumn(int preferredColumn) {
            lastColumn = pickColumn(preferredColumn);
            return lastColumn;
        }

        private int pickColumn(int preferredColumn) {
            // With a single column all children share it, whatever the preference.
            if (heights.length == 1) {
                return 0;
            }
            // A child asking for an explicit column overrides the balance.
            if (preferredColumn >= 0) {
                // Out-of-range preferences clamp to the last column; for example, 5 with 3 columns
                // gives 2.
                return Math.min(preferredColumn, heights.length - 1);
            }
            // No constraint: reuse the previously chosen column, or take the shortest one.
            if (preferLast) {
                return lastColumn;
            }
            var shortest = 0;
            for (var i = 1; i < heights.length; i++) {
                // A strict comparison means ties go to the lowest index.
                if (heights[i] < heights[shortest]) {
                    shortest = i;
                }
            }
            return shortest;
        }

        public void addHeight(int column, int heightToAdd) {
            heights[column] += heightToAdd;
        }
    }

    /**
     * Computes how many columns fit in {@code availableWidth} pixels. When
     * {@code fixedColumnWidth} is set, the fixed column counts as one column and
     * the width left after it is divided into flexible column slots.
     */
    public static int countColumns(final int availableWidth,
                                   final int fixedColumnWidth,
                                   final int minColumnWidth,
                                   final int columnSpacing,
                                   final int maxColumns) {
        // Space one column slot occupies: its minimum width plus the gap after it.
        final int stride = minColumnWidth + columnSpacing;
        // The greatest number of columns that fit the available width.
        final int byWidth = fixedColumnWidth > 0
                ? (availableWidth < fixedColumnWidth
                ? 1 // not room enough even for the fixed column
                : 1 + (availableWidth - fixedColumnWidth) / stride)
                : (availableWidth + columnSpacing) / stride;
        // Example without a fixed column: width 1000, minimum 300, spacing 20 gives 1020 / 320 =
        // 3, and the last column needs no trailing gap. With a fixed column of 200 it gives 1 +
        // 800 / 320 = 3. The result is at least 1 even for a tiny width or maxColumns <= 0.
        return Math.max(1, Math.min(maxColumns, byWidth));
    }
}
