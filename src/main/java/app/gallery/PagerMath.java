/*
 * Maps gallery pages to a capped number of indicator dots.
 */
package app.gallery;

/** Page-indicator arithmetic for the gallery: at most MAX_DOTS dots, however many pages. */
public final class PagerMath {

    static final int MAX_DOTS = 10;

    private PagerMath() {
    }

    public static int dotCount(int pageCount) {
        return Math.max(0, Math.min(pageCount, MAX_DOTS));
    }

    /** The dot for a page: one dot per page up to MAX_DOTS, otherwise pages shared out evenly. */
    public static int activeDot(int pageCount, int position) {
        int dots = dotCount(pageCount);
        // No pages, or a negative count, means there is no active dot.
        if (dots == 0) return -1;
        if (pageCount <= MAX_DOTS) return position;
        // Example: 25 pages at position 12 give 12 * 10 / 25 = 4. The long cast keeps the product
        // from overflowing.
        return (int) ((long) position * dots / pageCount);
    }
}
