/*
 * Maps watch progress in both directions. toRows builds request rows from queued Pending reports
 * or local EpisodeProgress entries, choosing per item by its type. mapWithSkew builds local
 * entries from server cards and corrects for the server clock. Seconds and milliseconds are
 * converted only in the at and updatedAt fields; positions and durations are copied unchanged.
 */
package watch;

import app.watch.EpisodeProgress;

import com.zenledor.android.network.model.watch.WatchItemDto;
import com.zenledor.android.network.model.watch.WatchListResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts between the server's watch cards, the local progress rows and the rows sent to the
 * server. The server counts time in epoch seconds, the device in milliseconds.
 */
public final class WatchMapper {

    private WatchMapper() {
    }

    /**
     * Rows for a progress or import request, from queued reports or local progress entries. A
     * local entry's at is its updatedAt in seconds.
     */
    public static List<WatchItemDto> toRows(List items) {
        List<WatchItemDto> rows = new ArrayList<>(items.size());
        for (Object item : items) {
            WatchItemDto row = new WatchItemDto();
            // Pending rows already hold at in epoch seconds, so every field is copied as is,
            // including the link fields that local entries lack.
            if (item instanceof WatchProgressQueue.Pending) {
                WatchProgressQueue.Pending p = (WatchProgressQueue.Pending) item;
                row.mediaType = p.mediaType;
                row.mediaId = p.mediaId;
                row.season = p.season;
                row.episode = p.episode;
                row.episodeId = p.episodeId;
                row.positionSec = p.positionSec;
                row.durationSec = p.durationSec;
                row.linkId = p.linkId;
                row.linkType = p.linkType;
                row.at = p.at;
            } else {
                // Any item that is not a Pending is cast to EpisodeProgress, so a list holding
                // another type throws ClassCastException.
                EpisodeProgress e = (EpisodeProgress) item;
                row.mediaType = StreamKey.normalizeType(e.type);
                row.mediaId = e.id;
                row.season = e.season;
                row.episode = e.episode;
                row.episodeId = e.episodeId;
                row.positionSec = e.position;
                row.durationSec = e.duration;
                // Milliseconds become seconds by integer division, e.g. 1700000000999 ms gives
                // 1700000000 s.
                row.at = e.updatedAt / 1000L;
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Local entries for server cards. skewMs is server time minus device time, so an updated_at
     * of the server becomes device time by subtracting it. Cards without an id or progress are
     * skipped.
     */
    public static List<EpisodeProgress> mapWithSkew(List<WatchListResponse.Card> cards, long skewMs) {
        List<EpisodeProgress> items = new ArrayList<>(cards.size());
        for (WatchListResponse.Card card : cards) {
            // A card is skipped when it is null or lacks an id or a progress block, so the result
            // can be shorter than cards.
            if (card == null || card.videosId == null || card.progress == null) continue;
            WatchListResponse.Progress p = card.progress;
            EpisodeProgress e = new EpisodeProgress();
            // Only the string "1" marks a series; null or any other value gives a movie.
            e.type = "1".equals(card.isTvseries) ? "series" : "movie";
            e.id = card.videosId;
            e.title = card.title;
            e.imageUrl = card.posterUrl;
            e.episodeId = p.episodeId;
            e.season = p.season;
            e.episode = p.episode;
            e.position = p.positionSec;
            e.duration = p.durationSec;
            e.finished = p.completed;
            e.needsNext = p.nextUp;
            // Example: an updated_at of 1000 s with a skew of +5000 ms gives 1000000 - 5000 =
            // 995000 ms of device time. A value of 0 or less stays 0 rather than being shifted.
            e.updatedAt = p.updatedAt > 0 ? p.updatedAt * 1000L - skewMs : 0L;
            e.source = p.source == null || p.source.isEmpty() ? "web" : p.source;
            items.add(e);
        }
        return items;
    }
}
