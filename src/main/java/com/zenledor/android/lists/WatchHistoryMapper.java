/*
 * Turns EpisodeProgress entries into WatchHistoryItem values for the history grid and picks the
 * message for the clear-history dialog. buildHistoryItems builds a PosterItem for each entry, with
 * details that join an optional episode label and a relative time, and computes a progress
 * percentage from 0 to 100. The text comes from a HistoryFormatter, which createFormatter backs
 * with Android string resources and TimeFormatter.
 */
package com.zenledor.android.lists;

import android.content.Context;

import androidx.annotation.NonNull;

import app.browse.PosterItem;
import app.home.TimeFormatter;
import app.util.TextFormatter;
import app.watch.EpisodeProgress;

import com.zenledor.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Pure mapping helper for watch history.
 */
public abstract class WatchHistoryMapper {


    /**
     * True selects the watch-party history string and false the delete-for-everyone string; both
     * screens pass the auth store's login state.
     */
    public static int labelFor(boolean useWebWatchPartyLabel) {
        return useWebWatchPartyLabel ? R.string.action_delete_watch_party_history
                : R.string.action_delete_for_everyone;
    }

    public static List<com.zenledor.android.lists.WatchHistoryMapper.WatchHistoryItem> buildHistoryItems(
            @NonNull List<EpisodeProgress> entries,
            @NonNull com.zenledor.android.lists.WatchHistoryMapper.HistoryFormatter formatter) {
        // The output keeps input order with one item per entry; an empty list gives an empty
        // result.
        List<com.zenledor.android.lists.WatchHistoryMapper.WatchHistoryItem> mapped = new ArrayList<>(entries.size());
        for (EpisodeProgress entry : entries) {
            String seriesLabel = "";
            // Gets an episode label only for type series with a positive season and episode. For
            // example, season 0 leaves the label empty, so details hold only the time.
            if ("series".equals(entry.type) && entry.season > 0 && entry.episode > 0) {
                seriesLabel = formatter.formatEpisode(entry.season, entry.episode);
            }
            String details = WatchItemMapper.joinNonEmpty(
                    seriesLabel,
                    formatter.formatTime(entry.updatedAt));
            PosterItem mediaItem = new PosterItem(
                    entry.id,
                    entry.type,
                    safe(entry.title),
                    safe(entry.imageUrl),
                    "",
                    details,
                    false,
                    false);
            // key and type both receive entry.type, and watched is true only when source equals
            // web.
            mapped.add(new com.zenledor.android.lists.WatchHistoryMapper.WatchHistoryItem(mediaItem, entry.type, entry.type, entry.id,
                    progressOf(entry), seriesLabel, "web".equals(entry.source)));
        }
        return mapped;
    }

    /**
     * now is captured once, so every time label from this formatter is relative to the moment it
     * was created.
     */
    public static HistoryFormatter createFormatter(@NonNull Context context) {
        TimeFormatter timeFormatter = new TimeFormatter(context::getString);
        long now = System.currentTimeMillis();
        TimeZone utc = TimeZone.getDefault();
        return new HistoryFormatter() {
            @Override
            public String formatEpisode(int season, int episode) {
                return context.getString(R.string.history_episode,
                        TextFormatter.formatNumber(season),
                        TextFormatter.formatNumber(episode));
            }

            @Override
            public String formatTime(long updatedAt) {
                // The timestamp is divided by 1000 before formatting, just as on the
                // continue-watching screen.
                return timeFormatter.formatRelativeDay(updatedAt / 1000, now, utc);
            }
        };
    }

    public static final class WatchHistoryItem {
        public final PosterItem media;
        public final String key;
        public final String type;
        public final String id;
        public final int progress;
        public final String seriesLabel;
        public final boolean watched;

        WatchHistoryItem(PosterItem media, String key, String type, String id,
                         int progress, String seriesLabel, boolean watched) {
            this.media = media;
            this.key = key;
            this.type = type;
            this.id = id;
            this.progress = progress;
            this.seriesLabel = seriesLabel;
            this.watched = watched;
        }
    }

    public interface HistoryFormatter {
        String formatEpisode(int season, int episode);
        String formatTime(long updatedAt);
    }

    /**
     * A finished entry always gives 100, and a non-positive duration gives 0. Otherwise the result
     * is position times 100 over duration, clamped to 0 to 100. For example, 45,000 of 60,000
     * gives 75, and a position past the end gives 100.
     */
    private static int progressOf(EpisodeProgress entry) {
        if (entry.finished) return 100;
        if (entry.duration <= 0) return 0;
        long computed = (entry.position * 100) / entry.duration;
        return (int) Math.max(0, Math.min(100, computed));
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
