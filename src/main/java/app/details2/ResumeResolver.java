/*
 * Decides what the play button should do and returns a PlayState for locked content, a movie or a
 * series. resolve checks the lock first, then hands movies to resumeOrPlay and series to
 * resolveSeries. resolveSeries looks up the progress's season. It then either resumes the recorded
 * episode, returns SERIES_NEXT for it when needs-next is set, or asks nextInSeries to find what
 * follows a finished episode. States built by seriesAt point at an episode number with no episode
 * id or position.
 */
package app.details2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.watch.EpisodeProgress;

import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.single_details.SeasonRef;

import java.util.Iterator;
import java.util.List;

/**
 * Decision logic that maps {@link EpisodeProgress} (for the current profile)
 * plus the content's season/episode structure into a {@link PlayState}.
 *
 * The caller is responsible for resolving which {@link EpisodeProgress} is
 * the "latest" across all episodes (see {@link ProgressSelector}).
 */
public abstract class ResumeResolver {

    @NonNull
    private static PlayState resumeOrPlay(@Nullable EpisodeProgress episodeProgress) {
        // A finished movie, or one with no position, starts over with PLAY. For example, position
        // 0 gives PLAY, while an unfinished position of 600 gives RESUME at 600.
        if (episodeProgress == null
                || episodeProgress.finished
                || episodeProgress.position <= 0L) {
            return PlayState.of(PlayState.PlayStateKind.PLAY);
        }
        // The season, episode and id fields are zero for movies; only the position and duration
        // are carried.
        return new PlayState(
                PlayState.PlayStateKind.RESUME,
                0L, 0, 0,
                0L,
                episodeProgress.position, episodeProgress.duration);
    }

    /**
     * A linear search by season number: the first match wins, and the result is null when no
     * season matches.
     */
    @Nullable
    private static SeasonRef findSeason(@NonNull List seasons, int seasonNumber) {
        Iterator it = seasons.iterator();
        while (it.hasNext()) {
            SeasonRef season = (SeasonRef) it.next();
            if (season.number == seasonNumber) {
                return season;
            }
        }
        return null;
    }

    @NonNull
    private static PlayState resolveSeries(
            @Nullable EpisodeProgress progress,
            @NonNull
            List seasons,
            @Nullable
            List episodes) {
        // A series without any seasons has nowhere to start.
        if (seasons.isEmpty()) {
            return PlayState.of(PlayState.PlayStateKind.UNAVAILABLE);
        }

        SeasonRef resolvedSeason = progress == null ? null : findSeason(seasons, progress.season);
        // No progress, an unknown season, or an episode number of 0 or less all start at episode 1
        // of the first listed season.
        if (resolvedSeason == null || progress.episode <= 0) {
            return seriesAt(PlayState.PlayStateKind.SERIES_FIRST,
                    (SeasonRef) seasons.get(0), 1);
        }
        // needsNext is checked before finished, so an entry with both flags yields SERIES_NEXT for
        // the recorded episode.
        if (progress.needsNext) {
            return new PlayState(PlayState.PlayStateKind.SERIES_NEXT,
                    resolvedSeason.id, resolvedSeason.number, progress.episode, progress.episodeId,
                    0L, 0L);
        }
        if (progress.finished) {
            return nextInSeries(progress, resolvedSeason, seasons, episodes);
        }
        return new PlayState(PlayState.PlayStateKind.SERIES_RESUME,
                resolvedSeason.id, resolvedSeason.number, progress.episode, progress.episodeId,
                progress.position, progress.duration);
    }

    @NonNull
    public static PlayState resolve(
            boolean isLocked,
            boolean isSeries,
            @Nullable
            EpisodeProgress episodeProgress,
            @NonNull
            List seasons,
            @Nullable
            List episodes) {
        if (isLocked) {
            return PlayState.of(PlayState.PlayStateKind.LOCKED);
        }
        return isSeries ? resolveSeries(episodeProgress, seasons, episodes)
                : resumeOrPlay(episodeProgress);
    }

    @NonNull
    private static PlayState nextInSeries(
            @NonNull EpisodeProgress episodeProgress,
            @NonNull
            SeasonRef currentSeason,
            @NonNull
            List seasons,
            @Nullable
            List episodes) {
        // Without the episode list the next episode cannot be found, so the finished episode is
        // offered again as SERIES_RESUME with no position.
        if (episodes == null) {
            return new PlayState(PlayState.PlayStateKind.SERIES_RESUME,
                    currentSeason.id, currentSeason.number, episodeProgress.episode, episodeProgress.episodeId,
                    0L, 0L);
        }

        EpisodeDto nextInSeason = null;
        // Picks the smallest episode number above the finished one, so list order does not matter.
        // For example, with episode 3 finished and episodes 1, 2, 5, 4 listed, the result is 4.
        for (EpisodeDto episode : (List<EpisodeDto>) episodes) {
            if (episode.number > episodeProgress.episode
                    && (nextInSeason == null || episode.number < nextInSeason.number)) {
                nextInSeason = episode;
            }
        }
        if (nextInSeason != null) {
            return new PlayState(PlayState.PlayStateKind.SERIES_NEXT,
                    currentSeason.id, currentSeason.number, nextInSeason.number, nextInSeason.id,
                    0L, 0L);
        }

        // Season order comes from the list position, not the season number. After the last season,
        // playback wraps to episode 1 of the first season as SERIES_FIRST.
        int currentIdx = seasons.indexOf(currentSeason);
        if (currentIdx + 1 < seasons.size()) {
            SeasonRef nextSeason = (SeasonRef) seasons.get(currentIdx + 1);
            return seriesAt(PlayState.PlayStateKind.SERIES_NEXT, nextSeason, 1);
        }
        return seriesAt(PlayState.PlayStateKind.SERIES_FIRST, (SeasonRef) seasons.get(0), 1);
    }

    @NonNull
    private static PlayState seriesAt(
            @NonNull PlayState.PlayStateKind kind,
            @NonNull
            SeasonRef season,
            int episode) {
        return new PlayState(kind, season.id, season.number, episode, 0L, 0L, 0L);
    }
}
