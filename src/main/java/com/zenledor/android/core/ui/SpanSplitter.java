package com.zenledor.android.core.ui;

/**
 * Decides how many items stay on the top row and how many wrap onto a second row when they don't
 * all fit in one.
 */
public abstract class SpanSplitter {

    /** Returns the width of a wrapped row holding [count] items. */
    public interface WidthMeasurer {
        int measure(int count);
    }

    /** Where to break: items [0, first) on the top row, [first, first+second) wrapped below. */
    public static final class SplitResult {
        public final int first;
        public final int second;

        SplitResult(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * @param widths item widths
     * @param gap spacing between items, in the same units
     * @param maxWidth the width to fit within
     * @param rowWidth measures the wrapped row for a given item count
     */
    public static SplitResult split(int[] widths, int gap, int maxWidth, WidthMeasurer rowWidth) {
        int count = widths.length;
        int[] prefix = new int[count + 1];
        // prefix[i] is the total width of the first i items.
        for (int i = 0; i < count; i++) prefix[i + 1] = prefix[i] + widths[i];

        // Everything fits on one row. An empty array skips this check, and the method returns (0,
        // 0).
        if (count != 0 && prefix[count] + gap * (count - 1) <= maxWidth) return new SplitResult(count, 0);

        // Keep as many items on the top row as possible while the rest still fits.
        for (int k = count - 1; k > 0; k--) {
            // For example, widths 30, 40, 50 with gap 10 and max 100 total 140 on one row. k = 2
            // then tries 70 + 20 plus the width measured for 1 item.
            int topWidth = prefix[k] + gap * k;
            if (topWidth + rowWidth.measure(count - k) <= maxWidth) return new SplitResult(k, count - k);
        }
        return new SplitResult(0, count);
    }
}
