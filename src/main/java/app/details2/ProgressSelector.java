package app.details2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.watch.EpisodeProgress;

import java.util.Iterator;
import java.util.List;

/**
 * Picks the single most recently updated episode of a section and reports
 * that episode's own state.
 *
 * <p>"Latest" is determined by {@link EpisodeProgress#updatedAt}, with
 * {@code episodeId} as a deterministic tie-break. Episodes that have real
 * progress (a position, finished or needs-next) always win over episodes
 * without any.
 */
abstract class ProgressSelector {

    /** True when the episode carries any meaningful state worth resuming. */
    private static boolean hasProgress(@NonNull EpisodeProgress e) {
        // A zero position still counts when finished or needsNext is set.
        return e.position > 0L || e.finished || e.needsNext;
    }

    /** True when {@code candidate} should replace {@code best}. */
    private static boolean isMoreRecent(
            @NonNull EpisodeProgress candidate, @NonNull EpisodeProgress best) {
        // An entry with real progress always wins over one without.
        boolean candidateHas = hasProgress(candidate);
        boolean bestHas = hasProgress(best);
        // Example: an entry at position 0 updated at 200 loses to one at position 50 updated at
        // 100.
        if (candidateHas != bestHas) {
            return candidateHas;
        }
        if (candidate.updatedAt != best.updatedAt) {
            return candidate.updatedAt > best.updatedAt;
        }
        // Deterministic tie-break on equal timestamps.
        return candidate.episodeId > best.episodeId;
    }

    /**
     * Returns the single most recently progressed episode, or {@code null} when
     * the list is empty. An episode with no meaningful progress is returned only
     * when no episode has any progress.
     */
    @Nullable
    static EpisodeProgress selectLatestProgress(@NonNull List progressList) {
        EpisodeProgress latest = null;
        Iterator it = progressList.iterator();
        while (it.hasNext()) {
            // Entries must not be null. The first one seeds the result, and a later, fully equal
            // entry never replaces it.
            EpisodeProgress entry = (EpisodeProgress) it.next();
            if (latest == null || isMoreRecent(entry, latest)) {
                latest = entry;
            }
        }
        return latest;
    }
}
