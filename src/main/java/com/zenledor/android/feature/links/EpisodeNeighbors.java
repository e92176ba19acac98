package com.zenledor.android.feature.links;

import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.single_details.SeasonRef;

import java.util.List;

/**
 * Resolves a series episode's neighbours within and across seasons from the
 * ordered season list and the ordered episode list of the current season.
 * Lists are consumed in their given order; nothing is re-sorted.
 */
public abstract class EpisodeNeighbors {

    /** A resolved episode location. {@code episode} is {@code null} when the
     *  step crosses into a neighbouring season. */
    public static final class EpisodeNeighbor {
        public final SeasonRef season;
        public final EpisodeDto episode;

        EpisodeNeighbor(SeasonRef season, EpisodeDto episode) {
            this.season = season;
            this.episode = episode;
        }
    }

    /** The episode after {@code episodeId}, or {@code null} at the very end. */
    public static EpisodeNeighbor nextEpisode(List seasons, long seasonId, List episodes, long episodeId) {
        // An unknown seasonId gives -1, which makes every result below null, even when a
        // neighbouring episode exists in the list.
        int seasonIndex = indexOfSeason(seasons, seasonId);
        // The first episode with a matching id wins. An id that is not in the list falls through
        // to null.
        for (int i = 0; i < episodes.size(); i++) {
            if (((EpisodeDto) episodes.get(i)).id != episodeId) {
                continue;
            }

            if (i + 1 < episodes.size()) {
                return seasonIndex >= 0 ? new EpisodeNeighbor((SeasonRef) seasons.get(seasonIndex), (EpisodeDto) episodes.get(i + 1)) : null;
            }

            // Current episode is last in its season: cross to the next one.
            if (seasonIndex < 0 || seasonIndex + 1 >= seasons.size()) {
                return null;
            }

            // Only the next season is returned, with a null episode, so the caller must load that
            // season's episodes to pick one.
            return new EpisodeNeighbor((SeasonRef) seasons.get(seasonIndex + 1), null);
        }

        return null;
    }

    /** The episode before {@code episodeId}, or {@code null} at the very start. */
    public static EpisodeNeighbor previousEpisode(List seasons, long seasonId, List episodes, long episodeId) {
        int seasonIndex = indexOfSeason(seasons, seasonId);
        for (int i = 0; i < episodes.size(); i++) {
            if (((EpisodeDto) episodes.get(i)).id != episodeId) {
                continue;
            }

            if (i > 0) {
                return seasonIndex >= 0 ? new EpisodeNeighbor((SeasonRef) seasons.get(seasonIndex), (EpisodeDto) episodes.get(i - 1)) : null;
            }

            // Current episode is first in its season: step back to the previous one.
            if (seasonIndex <= 0) {
                return null;
            }

            return new EpisodeNeighbor((SeasonRef) seasons.get(seasonIndex - 1), null);
        }

        return null;
    }

    /**
     * Returns the first season with the id, or -1 when none matches.
     */
    private static int indexOfSeason(List seasons, long seasonId) {
        for (int i = 0; i < seasons.size(); i++) {
            if (((SeasonRef) seasons.get(i)).id == seasonId) {
                return i;
            }
        }

        return -1;
    }
}
