package app.links;

/**
 * A point of access to stored playback data, abstracting the storage used
 */
public interface PlaybackSource {

    /**
     * Value stored for the given episode, or for the source when
     * {@code episodeId} is {@code 0}; {@code 0} if no record exists
     *
     * @param episodeId the episode id, or {@code 0}
     * @return the stored value
     */
    long getProgress(long episodeId);

    /**
     * Whether the given item is marked in local storage
     *
     * @param item a link item to check
     * @return {@code true} if the item is marked
     */
    boolean isDownloaded(LinkItem item);
}
