package app.download;

/**
 * Derives the space-summary display status from the episode count and storage figures.
 * No Android dependency.
 */
public final class SpaceInfo {

    public enum SpaceStatus {
        /** All links are loaded but no quality is available. */
        NO_LINKS,
        /** The selected downloads are larger than the free space available. */
        NO_SPACE,
        /** Episode count, selected size, and free space all known. */
        SIZE_AND_FREE,
        /** Episode count and size known; free space unknown. */
        SIZE_ONLY,
        /** Episode count and free space known; size unknown. */
        FREE_ONLY,
        /** Only the episode count is known. */
        COUNT_ONLY
    }

    public final SpaceStatus status;
    public final int count;
    public final long size;
    public final long free;

    private SpaceInfo(SpaceStatus status, int count, long size, long free) {
        this.status = status;
        this.count = count;
        this.size = size;
        this.free = free;
    }

    /**
     * Derives the space-summary status.
     *
     * @param hasLinks            true when all links have been fully fetched.
     * @param noAvailableLinks    true when no quality links are available at all.
     * @param count               number of selected episodes.
     * @param size                combined size of the selected downloads in bytes, or -1 if unknown.
     * @param free                free space on the target volume in bytes, or -1 if unknown.
     */
    public static SpaceInfo create(boolean hasLinks, boolean noAvailableLinks, int count, long size, long free) {
        // Once every link has loaded and none exists, the no-links status wins over any size or
        // free-space figures, and size is reported as 0.
        if (hasLinks && noAvailableLinks) {
            return new SpaceInfo(SpaceStatus.NO_LINKS, count, 0L, free);
        }
        // A size only counts when at least one episode is selected; -1 marks it unknown.
        boolean hasSize = count > 0 && size != -1L;
        // Any negative free value is treated as unknown, not just -1.
        boolean hasFree = free >= 0L;
        SpaceStatus status;
        if (hasSize && hasFree) {
            // Equal size and free space still fits: 5 GB selected with 5 GB free gives
            // SIZE_AND_FREE.
            status = (size > free) ? SpaceStatus.NO_SPACE : SpaceStatus.SIZE_AND_FREE;
        } else if (hasSize) {
            status = SpaceStatus.SIZE_ONLY;
        } else if (hasFree) {
            status = SpaceStatus.FREE_ONLY;
        } else {
            status = SpaceStatus.COUNT_ONLY;
        }
        // An unknown size is reported as 0 rather than -1, and free passes through unchanged,
        // possibly negative.
        return new SpaceInfo(status, count, hasSize ? size : 0L, free);
    }
}
