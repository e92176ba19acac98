package app.links;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the link to play
 *
 */
public abstract class StreamSelector {

    /**
     * Lookup for speed test data
     */
    public interface RankLookup {

        /**
         * The rank of a link, {@code null} when there is none. The highest
         * rank wins
         *
         * @param serverId the server id of a link
         * @return the rank
         */
        Long rankOf(long serverId);

        /**
         * Whether a link must be kept out of the selection
         */
        boolean isExcluded(long serverId);
    }

    /** {@link RankLookup} without any data */
    public static final RankLookup NO_LOOKUP = new RankLookup() {

        @Override
        public Long rankOf(final long serverId) {
            // No rank for any link, so pickClosest falls back to the preferred server id or list
            // order.
            return null;
        }

        @Override
        public boolean isExcluded(final long serverId) {
            return false;
        }
    };

    /**
     * Immutable search parameters for the stream selection
     *
     */
    public static final class Query {

        final LinkItem.LinkKind sourceType;
        final long targetServerId;
        final long targetWebsiteId;
        final int targetResolutionId;
        final int targetResolution;

        /**
         * @param serverId the server id to prefer
         * @param websiteId the website id to prefer
         * @param resolutionId the resolution id to match
         * @param resolution the resolution text, read with {@link #parseNumber}
         * @param sourceType the kind a link must have
         */
        public Query(final long serverId, final long websiteId, final int resolutionId, final String resolution, final LinkItem.LinkKind sourceType) {
            this.targetServerId =  serverId;
            this.targetWebsiteId = websiteId;
            this.targetResolutionId = resolutionId;
            // The resolution text becomes a number once here, e.g. "720p" gives 720.
            this.targetResolution =  StreamSelector.parseNumber(resolution);
            this.sourceType = sourceType;
        }

        /**
         * Builds the search parameters from a selected playback option
         *
         * @param selection the chosen link options
         * @return created Query object
         */
        public static Query fromSelection(final PlaybackOption selection) {
            LinkItem.LinkKind sourceType = LinkItem.LinkKind.RAW;
            try {
                // valueOf needs the exact constant name; an unknown or null linkKind falls back to
                // RAW.
                sourceType = LinkItem.LinkKind.valueOf(selection.linkKind);
            } catch (final IllegalArgumentException | NullPointerException ignored) {
            }
            // PlaybackOption.create stores serverId in serverId, websiteId in websiteId and resolution in
            // resolution, so these read them back.
            return new Query(selection.serverId, selection.websiteId, selection.resolutionId, selection.resolution, sourceType);
        }
    }

    /**
     * Reads the first run of digits in {@code value}, for example 480 from
     * "480p_x264"
     *
     * @param value the provided link resolution
     * @return the number read, {@code 0} when there is none or {@code value} is {@code null}
     */
    public static int parseNumber(final String value) {
        if (value == null) {
            return 0;
        }
        int result = 0;
        for (int index = 0; index < value.length(); index++) {
            final char digit = value.charAt(index);
            // Leading zeros don't end the scan: "0p720" gives 720, since the loop stops only once
            // the value is nonzero.
            if (digit >= '0' && digit <= '9') {
                result = ((result * 10) + (digit - '0'));
            } else if (result > 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Selects the link to play, leaving out the links for which
     * {@link LinkItem#isNotDubAudio()} is {@code false}
     *
     * @param query search parameters
     * @param links the link items
     * @param rank speed test data
     * @return the selected link item, or {@code null}
     */
    public static LinkItem select(final Query query, final List<LinkItem> links, final RankLookup rank) {
        return selectMatching(query, links, rank, true);
    }

    /**
     * Selects the link to play. An exact match of server id and resolution id
     * wins, then links with the same website id and resolution id, then links
     * with the same resolution id, then the nearest lower resolution, else the
     * nearest higher one. Excluded links are skipped after the exact match
     *
     * @param query search parameters
     * @param links the link items
     * @param rank speed test data
     * @param excludeDubAudio whether links for which
     *                        {@link LinkItem#isNotDubAudio()} is {@code false}
     *                        are left out
     * @return the selected link item, or {@code null}
     */
    public static LinkItem selectMatching(final Query query, final List<LinkItem> links, final RankLookup rank,
            final boolean excludeDubAudio) {
        // Only links of the wanted kind with a file URL, and, if asked, not dub audio, are ever
        // considered.
        final List<LinkItem> serverMatch = new ArrayList<>();
        for (final LinkItem item: links) {
            if (item.kind == query.sourceType && (!excludeDubAudio || item.isNotDubAudio()) && item.hasFileUrl()) {
                serverMatch.add(item);
            }
        }
        for (final LinkItem item: serverMatch) {
            // The exact match ignores exclusion, so an excluded link can still be returned here.
            if (item.serverId == query.targetServerId && item.resolutionId == query.targetResolutionId) {
                return item;
            }
        }
        final List<LinkItem> websiteMatch = new ArrayList<>();
        for (final LinkItem item: serverMatch) {
            if (item.websiteId == query.targetWebsiteId && item.resolutionId == query.targetResolutionId && !rank.isExcluded(item.serverId)) {
                websiteMatch.add(item);
            }
        }
        if (!websiteMatch.isEmpty()) {
            return pickClosest(websiteMatch, query, rank);
        }
        final List<LinkItem> qualityMatch = new ArrayList<>();
        for (final LinkItem item: serverMatch) {
            if (item.resolutionId == query.targetResolutionId && !rank.isExcluded(item.serverId)) {
                qualityMatch.add(item);
            }
        }
        if (!qualityMatch.isEmpty()) {
            return pickClosest(qualityMatch, query, rank);
        }
        // finds the best resolution option when there is no match for the requested quality
        int found = Integer.MIN_VALUE;
        int wished = Integer.MAX_VALUE;
        for (final LinkItem item: serverMatch) {
            if (rank.isExcluded(item.serverId)) { // excluded links don't count
                continue;
            }
            final int contains = parseNumber(item.resolution);
            // A link whose parsed resolution equals the target counts on neither side.
            if (contains < query.targetResolution && contains > found) {
                found = contains;
            } else if (contains > query.targetResolution && contains < wished) {
                wished = contains;
            }
        }
        // A lower resolution is preferred over a higher one.
        final int best = (found != Integer.MIN_VALUE) ? found : wished;
        // best stays at MAX_VALUE only when neither side found anything.
        if (best == Integer.MAX_VALUE) { // no usable link left
            return null;
        }
        final List<LinkItem> resolutionMatch = new ArrayList<>();
        for (final LinkItem item: serverMatch) {
            if (parseNumber(item.resolution) == best && !rank.isExcluded(item.serverId)) {
                resolutionMatch.add(item);
            }
        }
        // This list always has an element, since best came from a non-excluded link.
        return pickClosest(resolutionMatch, query, rank);
    }

    private static LinkItem pickClosest(final List<LinkItem> candidates, final Query query, final RankLookup rank) {
        LinkItem best = null;
        // Starting at -1 means negative ranks never win; 0 and up can.
        long bestRank = -1;
        for (final LinkItem item: candidates) {
            // The preferred server id wins at once, even over a higher rank seen earlier.
            if (item.serverId == query.targetServerId) {
                return item;
            }
            final Long tested = rank.rankOf(item.serverId);
            // Strictly greater, so on equal ranks the earlier candidate stays.
            if (tested != null && tested > bestRank) { // the highest rank wins
                bestRank = tested;
                best = item;
            }
        }
        // Without any usable rank, the first candidate in list order is taken; candidates must not
        // be empty.
        return (best != null) ? best : candidates.get(0);
    }
}
