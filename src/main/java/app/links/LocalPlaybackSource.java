/*
 * Implements PlaybackSource over two local stores: getProgress returns the linkId of a cached link
 * record, and isDownloaded asks the watch history about the item's id.
 */
package app.links;

import com.zenledor.android.data.local.LinkCache;
import com.zenledor.android.data.local.WatchHistory;

/**
 * {@link PlaybackSource} backed by local storage
 */
public final class LocalPlaybackSource implements PlaybackSource {

    private final WatchHistory  downloadDao;
    private final LinkCache linkDao;
    private final String sourceKey;

    public LocalPlaybackSource(final WatchHistory downloadDao, final LinkCache linkDao, final String sourceKey) {
        this.downloadDao = downloadDao;
        this.linkDao = linkDao;
        this.sourceKey = sourceKey;
    }

    @Override
    public long getProgress(final long episodeId) {
        // Episode id 0 selects the record stored under sourceKey, and any other id selects that
        // episode's record; when no record exists the result is 0.
        final LinkCache.LinkRecord links = (episodeId == 0)? linkDao.getMovieLink(sourceKey) : linkDao.getEpisodeLink(episodeId);
        return (links != null) ? links.linkId : 0;
    }

    @Override
    public boolean isDownloaded(final LinkItem item) {
        return downloadDao.isMovieWatched(String.valueOf(item.id));
    }
}
