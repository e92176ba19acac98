package com.zenledor.android.feature.downloads;

import app.download2.DownloadEntity;
import app.links.MediaItem;
import app.links.PlaybackOption;
import app.links.SubtitleItem;
import app.model.parcel.TitleInfo;
import com.zenledor.android.feature.watch.WatchRequest;

import java.util.ArrayList;
import java.util.Collections;

/** Rebuilds a playable request from a download row. */
public abstract class DownloadWatchRequestFactory {
    public static WatchRequest toWatchRequest(DownloadEntity entity, long languageId, String languageName) {
        // Rows are treated as series only when type is exactly "tvseries"; movie rows get 0 for the
        // series-only option values.
        var series = "tvseries".equals(entity.type);
        var item = series ? MediaItem.series(entity.mediaId, entity.title, entity.seasonId,
                entity.seasonNumber, entity.seasonTitle, entity.episodeId) : MediaItem.movie(entity.mediaId,
                entity.title);
        var subtitles = new ArrayList<SubtitleItem>();
        // Both arguments read size() before the add, so the first subtitle gets id 1 and an
        // unnumbered name, and the second gets id 2 and ".2.".
        for (var source : SubtitleFetcher.parseSubtitles(entity.subtitlesJson)) {
            subtitles.add(new SubtitleItem(subtitles.size() + 1, languageId, languageName, source.url,
                    FileNameUtil.subtitleFileName(entity.fileName, subtitles.size(), source.format),
                    null, false, source.format));
        }
        // The quality is joined with " · " only when it is non-empty.
        var qualityLabel = entity.quality.isEmpty() ? entity.resolution : entity.resolution + " \u00b7 " + entity.quality;
        var option = new PlaybackOption(entity.id, series ? entity.episodeId : 0L,
                series ? entity.episodeNumber : 0, entity.contentUri, qualityLabel, "", 0, 0L, 0L, subtitles,
                entity.resolution);
        return WatchRequest.forDownload(item, option, new TitleInfo(entity.mediaId, entity.type,
                entity.title, entity.posterUrl, null, false, null, false,
                Collections.emptyList()));
    }
}
