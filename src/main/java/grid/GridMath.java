package grid;

/**
 * Column offsets that spread the space left inside the outer spacing evenly across the columns.
 */
public abstract class GridMath {

    /**
     * Offset of column {@code index} counted from the opposite edge.
     */
    public static int reversedOffset(int index, int count, int spacing, int totalSpan) {
        return offset(count - 1 - index, count, spacing, totalSpan);
    }

    public static int offset(int index, int count, int spacing, int totalSpan) {
        // The multiplication comes before the division, so each column rounds once. Spacing 16,
        // span 96 and count 4 give 16, 32, 48, 64.
        return spacing + index * (totalSpan - 2 * spacing) / count;
    }
}
