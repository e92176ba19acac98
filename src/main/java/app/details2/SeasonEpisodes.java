package app.details2;

import app.watch.EpisodeProgress;
import com.zenledor.android.models.links.EpisodeDto;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Episode list plus watch progress for one season. `episodeList` may be null.
 */
public final class SeasonEpisodes {
    /**
     * When episodeList is non-null, episodeProgress must be non-null too, because contentHash
     * looks up every episode in it.
     */
    public final long seasonId;
    public final List<EpisodeDto> episodeList;
    public final Map<Long, EpisodeProgress> episodeProgress;

    public SeasonEpisodes(
            long seasonId,
            List<EpisodeDto> episodeList,
            Map<Long, EpisodeProgress> episodeProgress) {
        this.seasonId = seasonId;
        this.episodeList = episodeList;
        this.episodeProgress = episodeProgress;
    }

    /** Entry for a season with no episode list and no progress. */
    public static SeasonEpisodes ofSeason(long seasonId) {
        // An empty map rather than null keeps the progress map non-null even without episodes.
        return new SeasonEpisodes(seasonId, null, Collections.emptyMap());
    }

    /**
     * Content hash over the season id, the episodes and their watch progress.
     */
    int contentHash() {
        // A null list hashes with size -1, so it differs from an empty list with size 0.
        int h = Objects.hash(seasonId, episodeList == null ? -1 : episodeList.size());
        if (episodeList == null) {
            return h;
        }
        for (EpisodeDto e : episodeList) {
            // An episode without progress contributes -1 for position and duration and false for
            // watched.
            EpisodeProgress p = episodeProgress.get(e.id);
            // Folding with 31 makes the hash depend on episode order as well as content.
            h = 31 * h + Objects.hash(
                e.id,
                e.number,
                e.imageUrl,
                p == null ? -1L : p.position,
                p == null ? -1L : p.duration,
                p != null && p.finished);
        }
        return h;
    }
}
