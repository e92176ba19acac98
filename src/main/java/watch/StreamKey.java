/*
 * Value key for a progress row, usable in hash maps and sets. The constructor normalizes the type
 * and turns a null id into the empty string, so equals and hashCode never meet null fields;
 * toString gives type:id:episode.
 */
package watch;

/**
 * Key of one watch-progress row: media type ("movie" or "series"), media id and episode id (0 for
 * a movie).
 */
public final class StreamKey {
    public final String mediaType;
    public final String mediaId;
    public final long episodeId;

    public StreamKey(String mediaType, String mediaId, long episodeId) {
        this.mediaType = normalizeType(mediaType);
        this.mediaId = mediaId == null ? "" : mediaId;
        this.episodeId = episodeId;
    }

    /** "tvseries", "series" and "tv" become "series"; anything else "movie". */
    public static String normalizeType(String type) {
        // Any unlisted value, null included, counts as a movie; the match is case-sensitive, so
        // "TV" becomes "movie".
        return "tvseries".equals(type) || "series".equals(type) || "tv".equals(type) ? "series" : "movie";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StreamKey)) return false;
        StreamKey other = (StreamKey) o;
        return episodeId == other.episodeId && mediaType.equals(other.mediaType) && mediaId.equals(other.mediaId);
    }

    @Override
    public int hashCode() {
        return (mediaType.hashCode() * 31 + mediaId.hashCode()) * 31 + Long.hashCode(episodeId);
    }

    @Override
    public String toString() {
        return mediaType + ":" + mediaId + ":" + episodeId;
    }
}
