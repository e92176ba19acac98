/*
 * Builds new DownloadEntity records from two sources. A server-side item becomes an entity with
 * source "site", NEW status, an empty URL and an empty subtitle list. A locally chosen link
 * becomes a QUEUED entity with its file URL and a JSON list of selected subtitles. Both paths fill
 * the season, episode and "S01 · E02" subtitle-line fields only for series. Both derive the file
 * name through FileNameUtil from the title, season and episode (0 for non-series), resolution,
 * quality, URL and a short hash of type and link id, and both stamp created and updated times with
 * the caller's now.
 */
package com.zenledor.android.feature.downloads;

import app.download2.DownloadEntity;
import app.links.LinkItem;
import app.links.MediaItem;

import com.zenledor.android.models.links.SubtitleDto;
import com.zenledor.android.network.model.downloads.SiteDownloadItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class DownloadItemFactory {
    public static DownloadEntity fromSiteItem(SiteDownloadItem item, String downloadFolderUri, long now) {
        DownloadEntity entity = new DownloadEntity();
        // Normalised first, because the series checks below compare against "tvseries" exactly.
        entity.type = DownloadItems.normalizeType(item.type);
        entity.mediaId = String.valueOf(item.mediaId);
        // Nulls become empty strings so later equals calls and string joins never see null.
        entity.title = item.title == null ? "" : item.title;
        entity.linkId = item.linkId;
        // Site items start with no URL; the empty string is passed on to the file-name builder as
        // well.
        entity.url = "";
        entity.resolution = item.resolution == null ? "" : item.resolution;
        entity.quality = item.quality == null ? "" : item.quality;
        entity.posterUrl = item.posterUrl == null ? "" : item.posterUrl;
        if ("tvseries".equals(entity.type)) {
            entity.seasonId = item.seasonId;
            entity.seasonNumber = item.seasonNumber;
            entity.seasonTitle = item.seasonTitle == null ? "" : item.seasonTitle;
            entity.episodeId = item.episodeId;
            entity.episodeNumber = item.episodeNumber;
            // Locale.US with %02d pads to two digits: season 1, episode 12 gives "S01 · E12",
            // while numbers above 99 print in full.
            entity.subtitleLine = String.format(Locale.US, "S%02d \u00B7 E%02d", item.seasonNumber, item.episodeNumber);
        }
        entity.fileName = FileNameUtil.buildFileName(
                entity.title,
                "tvseries".equals(entity.type) ? item.seasonNumber : 0,
                "tvseries".equals(entity.type) ? item.episodeNumber : 0,
                entity.resolution,
                entity.quality,
                "",
                FileNameUtil.shortHash(entity.type, entity.linkId)
        );
        entity.status = DownloadState.NEW.name();
        entity.source = "site";
        entity.siteItemId = item.id;
        entity.folderUri = downloadFolderUri == null ? "" : downloadFolderUri;
        entity.createdAt = now;
        entity.updatedAt = now;
        // Starts as an empty JSON array, so parseSubtitles reads it as an empty list.
        entity.pendingSubtitlesJson = "[]";
        return entity;
    }

    public static DownloadEntity fromQueueItem(
            LinkItem persistedLink,
            MediaItem displayItem,
            int visibleEpisodeNumber,
            String posterUrl,
            List<SubtitleDto> availableSubtitles,
            long preferredSubtitleLanguageId,
            long now
    ) {
        DownloadEntity entity = new DownloadEntity();
        entity.type = displayItem.type;
        entity.mediaId = displayItem.id;
        entity.title = displayItem.title == null ? "" : displayItem.title;
        entity.linkId = persistedLink.id;
        entity.url = persistedLink.fileUrl;
        entity.resolution = persistedLink.resolution;
        entity.quality = persistedLink.quality;
        entity.posterUrl = posterUrl == null ? "" : posterUrl;
        if (displayItem.isSeries()) {
            entity.seasonId = displayItem.seasonId;
            entity.seasonNumber = displayItem.seasonNumber;
            entity.seasonTitle = displayItem.seasonTitle == null ? "" : displayItem.seasonTitle;
            entity.episodeId = displayItem.episodeId;
            // The episode number comes from the caller's visibleEpisodeNumber, not from
            // displayItem, both here and in the file name.
            entity.episodeNumber = visibleEpisodeNumber;
            entity.subtitleLine = String.format(Locale.US, "S%02d \u00B7 E%02d", displayItem.seasonNumber, visibleEpisodeNumber);
        }
        entity.fileName = FileNameUtil.buildFileName(
                entity.title,
                displayItem.isSeries() ? displayItem.seasonNumber : 0,
                displayItem.isSeries() ? visibleEpisodeNumber : 0,
                persistedLink.resolution,
                persistedLink.quality,
                persistedLink.fileUrl,
                FileNameUtil.shortHash(entity.type, entity.linkId)
        );
        entity.status = DownloadState.QUEUED.name();
        entity.createdAt = now;
        entity.updatedAt = now;
        // Only subtitles matching the preferred language are kept, stored as their JSON form.
        entity.pendingSubtitlesJson = SubtitleFetcher.serializeSubtitles(selectSubtitles(availableSubtitles, preferredSubtitleLanguageId));
        return entity;
    }

    /**
     * Walks the list in order and keeps at most three entries whose language id matches and whose
     * URL is non-empty; entries that do not qualify do not count toward the three. A null list
     * gives an empty result, and five matching entries give the first three.
     */
    public static List<SubtitleFetcher.SubtitleSource> selectSubtitles(List<SubtitleDto> subtitles, long preferredLanguageId) {
        List<SubtitleFetcher.SubtitleSource> selected = new ArrayList<>();
        if (subtitles == null) {
            return selected;
        }
        int max = 3;
        for (SubtitleDto subtitle : subtitles) {
            if (selected.size() == max) {
                break;
            }
            if (subtitle.languageId == preferredLanguageId && subtitle.url != null && !subtitle.url.isEmpty()) {
                selected.add(new SubtitleFetcher.SubtitleSource(subtitle.url, subtitle.format));
            }
        }
        return selected;
    }
}
