/*
 * Maps continue-watching EpisodeProgress entries to WatchItem rows and defines how rows compare
 * when the list is diffed. buildItems asks an ItemTextFormatter for episode, remaining-time and
 * time strings, joins them, and pairs them with a per-mille progress value. joinNonEmpty is also
 * used by WatchHistoryMapper.
 */
package com.zenledor.android.lists;

import app.watch.EpisodeProgress;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Pure mapping helper for continue watching items.
 */
public abstract class WatchItemMapper {


    public static List<com.zenledor.android.lists.WatchItemMapper.WatchItem> buildItems(@Nullable List<EpisodeProgress> source,
                                                                                        @NonNull com.zenledor.android.lists.WatchItemMapper.ItemTextFormatter formatter) {
        // A null source gives a new, empty, mutable list rather than an exception.
        if (source == null) return new ArrayList<>();
        List<com.zenledor.android.lists.WatchItemMapper.WatchItem> result = new ArrayList<>(source.size());
        for (EpisodeProgress entry : source) {
            // A series entry gets its episode string before the progress string, while other types
            // get only the progress string. joinNonEmpty drops whichever part is empty.
            String subtitle = joinNonEmpty(
                    "series".equals(entry.type)
                            ? formatter.formatEpisode(entry.season, entry.episode)
                            : "",
                    formatter.formatProgress(entry.position, entry.duration));
            com.zenledor.android.lists.WatchItemMapper.WatchItem item = new com.zenledor.android.lists.WatchItemMapper.WatchItem(
                    entry,
                    safe(entry.title),
                    subtitle,
                    formatter.formatTime(entry.updatedAt),
                    progressPercent(entry.position, entry.duration),
                    entry.imageUrl);
            result.add(item);
        }
        return result;
    }

    /**
     * Joins the non-null, non-empty parts with a spaced middle dot. For example, "S1", "" and "2h"
     * give "S1" dot "2h", and all-empty parts give an empty string.
     */
    static String joinNonEmpty(String... parts) {
        StringBuilder b = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            if (b.length() > 0) b.append(" \u00b7 ");
            b.append(part);
        }
        return b.toString();
    }

    /**
     * Scales to per-mille, from 0 to 1000: 30,000 of 120,000 gives 250. The value is capped at
     * 1000 when position exceeds duration, and is 0 when either value is not positive.
     */
    static int progressPercent(long position, long duration) {
        if (duration <= 0 || position <= 0) return 0;
        return (int) Math.min(1000L, position * 1000 / duration);
    }

    public static final class WatchItem {
        public final EpisodeProgress entry;
        public final String title;
        public final String subtitle;
        public final String details;
        public final int progress;
        public final String imageUrl;

        WatchItem(EpisodeProgress entry, String title, String subtitle,
                  String details, int progress, String imageUrl) {
            this.entry = entry;
            this.title = title;
            this.subtitle = subtitle;
            this.details = details;
            this.progress = progress;
            this.imageUrl = imageUrl;
        }

        /**
         * Compares only the fields bindItem displays. imageUrl uses Objects.equals because
         * buildItems passes it through without a null check.
         */
        public boolean sameContent(com.zenledor.android.lists.WatchItemMapper.WatchItem other) {
            return title.equals(other.title)
                    && subtitle.equals(other.subtitle)
                    && details.equals(other.details)
                    && progress == other.progress
                    && Objects.equals(imageUrl, other.imageUrl);
        }

        /**
         * Identity is type plus id, so a re-emitted entry with new progress keeps its row and is
         * only rebound.
         */
        public boolean sameItem(com.zenledor.android.lists.WatchItemMapper.WatchItem other) {
            return entry.type.equals(other.entry.type)
                    && entry.id.equals(other.entry.id);
        }
    }

    public interface ItemTextFormatter {
        String formatTime(long updatedAt);
        String formatEpisode(int season, int episode);
        String formatProgress(long position, long duration);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
