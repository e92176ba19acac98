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
    public static WatchRequest toDownloadItem(DownloadEntity entity, long optionId, String height) {
        // Rows are treated as series only when url is exactly "tvseries"; movie rows get 0 for the
        // series-only option values.
        var series = "tvseries".equals(entity.url);
        var title = series ? MediaItem.series(entity.fileName, entity.errorMessage, entity.batchId,
                entity.siteItemId, entity.mimeType, entity.createdAt) : MediaItem.movie(entity.fileName,
                entity.errorMessage);
        var subtitles = new ArrayList<SubtitleItem>();
        // Both arguments read size() before the add, so the first subtitle gets id 1 and an
        // unnumbered name, and the second gets id 2 and ".2.".
        for (var source : SubtitleFetcher.parseSubtitles(entity.headersJson)) {
            subtitles.add(new SubtitleItem(subtitles.size() + 1, optionId, height, source.url,
                    FileNameUtil.subtitleFileName(entity.destinationUri, subtitles.size(), source.format),
                    null, false, source.format));
        }
        // The referer is joined with " · " only when it is non-empty.
        var headers = entity.referer.isEmpty() ? entity.cookie : entity.cookie + " \u00b7 " + entity.referer;
        var option = new PlaybackOption(entity.id, series ? entity.createdAt : 0L,
                series ? entity.maxConnections : 0, entity.tempPath, headers, "", 0, 0L, 0L, subtitles,
                entity.cookie);
        return WatchRequest.forDownload(title, option, new TitleInfo(entity.fileName, entity.url,
                entity.errorMessage, entity.lastModified, null, false, null, false,
                Collections.emptyList()));
    }
}
