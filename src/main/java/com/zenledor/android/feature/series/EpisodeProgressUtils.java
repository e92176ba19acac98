/*
 * Turns stored watch progress into what an episode card shows: a badge status, minutes left and a
 * bar fraction. mapById builds the lookup the adapter uses. It skips null entries and ids that are
 * not positive, keeps only the first entry for each id, and returns an empty map for a null list.
 */
package com.zenledor.android.feature.series;

import app.home.TimeFormatter;
import app.watch.EpisodeProgress;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class EpisodeProgressUtils {

    public enum ProgressStatus {
        NONE,
        IN_PROGRESS,
        COMPLETED
    }

    public static Map<Long, EpisodeProgress> mapById(List<EpisodeProgress> progress) {
        Map<Long, EpisodeProgress> result = new HashMap<>();
        if (progress == null) {
            return result;
        }
        for (EpisodeProgress item : progress) {
            if (item != null && item.episodeId > 0L && !result.containsKey(item.episodeId)) {
                result.put(item.episodeId, item);
            }
        }
        return result;
    }

    public static ProgressStatus progressStatus(EpisodeProgress progress) {
        if (progress == null) {
            return ProgressStatus.NONE;
        }
        if (progress.finished) {
            return ProgressStatus.COMPLETED;
        }
        // An unfinished entry at position 0 counts as not started.
        return progress.position > 0L ? ProgressStatus.IN_PROGRESS : ProgressStatus.NONE;
    }

    public static long remainingMinutes(EpisodeProgress progress) {
        return progress == null || progress.duration - progress.position <= 0L
                ? 0L
                : Math.max(1L, Math.round((progress.duration - progress.position) / 60.0));
    }

    public static float progressFraction(EpisodeProgress progress) {
        switch (progressStatus(progress)) {
            case COMPLETED:
                // A finished episode shows a full bar whatever its position.
                return 1f;
            case IN_PROGRESS:
                return TimeFormatter.progressFraction(progress.position, progress.duration);
            default:
                return 0f;
        }
    }
}
