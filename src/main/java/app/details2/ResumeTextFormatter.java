/*
 * Produces the strings for the Details play button from a PlayState, reading templates through the
 * injected string resolver. getStatusText picks the main label for each state kind.
 * getSeriesProgressText and getResumeText add a secondary line, but only for a series being
 * resumed and a movie being resumed respectively. formatDuration renders positions in clock form
 * with localized digits.
 */
package app.details2;

import androidx.annotation.NonNull;

import app.home.TimeFormatter;
import app.util.TextFormatter;

import com.zenledor.android.R;

import java.util.Locale;

/**
 * Builds the localized texts and formatted durations shown on the Details
 * play button.
 */
public final class ResumeTextFormatter {

    @NonNull
    private final TimeFormatter.StringResolver resources;
    @NonNull
    private final TimeFormatter progressFormatter;

    public ResumeTextFormatter(@NonNull TimeFormatter.StringResolver resources) {
        this.resources = resources;
        this.progressFormatter = new TimeFormatter(resources);
    }

    @NonNull
    static String formatDuration(long seconds) {
        // Seconds are split into h:mm:ss, and the hour part is dropped below one hour. For
        // example, 3725 gives 1:02:05 and 125 gives 2:05. Locale.ROOT yields ASCII digits, which
        // localizeDigits then converts.
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        String text = hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.ROOT, "%d:%02d", minutes, secs);
        return TextFormatter.localizeDigits(text);
    }

    @NonNull
    private String formatTemplate(int templateRes, int season, int episode) {
        return String.format(resources.get(templateRes),
                TextFormatter.formatNumber(season), TextFormatter.formatNumber(episode));
    }

    @NonNull
    public String getSeriesProgressText(@NonNull PlayState playState) {
        if (playState.kind != PlayState.PlayStateKind.SERIES_RESUME
                || playState.position <= 0L) {
            return "";
        }
        // Whole minutes, with a minimum of 1: 59 seconds shows 1 and 150 seconds shows 2.
        long minutes = Math.max(1L, playState.position / 60L);
        // The template arguments are episode, season, minutes, the reverse of formatTemplate's
        // season-then-episode order.
        return String.format(resources.get(R.string.label_series_progress),
                TextFormatter.formatNumber(playState.episodeNumber),
                TextFormatter.formatNumber(playState.seasonNumber),
                TextFormatter.formatNumber(minutes));
    }

    @NonNull
    public String getResumeText(@NonNull PlayState playState) {
        // remaining is computed by TimeFormatter. An empty result hides the resume line even for
        // RESUME states.
        String remaining = progressFormatter.formatRemaining(playState.position, playState.duration);
        if (playState.kind != PlayState.PlayStateKind.RESUME || remaining.isEmpty()) {
            return "";
        }
        String resume = formatDuration(playState.position);
        return String.format(resources.get(R.string.label_continue_from_minutes), resume, remaining);
    }

    @NonNull
    public String getStatusText(@NonNull PlayState playState) {
        switch (playState.kind) {
            case LOCKED:
                return resources.get(R.string.label_play_locked);
            case RESUME:
                return resources.get(R.string.label_continue);
            case SERIES_RESUME:
                return formatTemplate(R.string.label_season_episode_template,
                        playState.seasonNumber, playState.episodeNumber);
            case SERIES_NEXT:
                return formatTemplate(R.string.label_season_episode_next_template,
                        playState.seasonNumber, playState.episodeNumber);
            case SERIES_FIRST:
                return formatTemplate(R.string.label_season_episode_start_template,
                        playState.seasonNumber, playState.episodeNumber);
            case UNAVAILABLE:
            // UNAVAILABLE also falls back to the plain play label.
            case PLAY:
            default:
                return resources.get(R.string.label_play);
        }
    }
}
