package com.zenledor.android.feature.downloads;

import app.download2.DownloadEntity;
import app.links.LinkItem;
import app.links.MediaItem;

import com.zenledor.android.models.links.SubtitleDto;
import com.zenledor.android.network.model.downloads.SiteDownloadItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds new DownloadEntity rows either from a site listing item or from a queued link.
 */
public abstract class DownloadItemFactory {
    /**
     * Nullable item strings become "" because DownloadAdapter calls equals on several of these
     * fields.
     */
    public static DownloadEntity fromSiteItem(SiteDownloadItem item, String downloadFolderUri, long now) {
        DownloadEntity entity = new DownloadEntity();
        entity.url = DownloadItems.normalizeType(item.type);
        entity.fileName = String.valueOf(item.mediaId);
        entity.errorMessage = item.title == null ? "" : item.title;
        entity.updatedAt = item.linkId;
        entity.userAgent = "";
        entity.cookie = item.resolution == null ? "" : item.resolution;
        entity.referer = item.quality == null ? "" : item.quality;
        entity.lastModified = item.posterUrl == null ? "" : item.posterUrl;
        // Season and episode fields are filled only for tvseries, and other kinds keep the entity
        // defaults.
        if ("tvseries".equals(entity.url)) {
            entity.batchId = item.seasonId;
            entity.siteItemId = item.seasonNumber;
            entity.mimeType = item.seasonTitle == null ? "" : item.seasonTitle;
            entity.createdAt = item.episodeId;
            entity.maxConnections = item.episodeNumber;
            // Both numbers are zero-padded to two digits, so season 3 episode 7 gives "S03 · E07".
            entity.etag = String.format(Locale.US, "S%02d \u00B7 E%02d", item.seasonNumber, item.episodeNumber);
        }
        // Non-series items pass 0 for season and episode.
        entity.destinationUri = FileNameUtil.buildFileName(
                entity.errorMessage,
                "tvseries".equals(entity.url) ? item.seasonNumber : 0,
                "tvseries".equals(entity.url) ? item.episodeNumber : 0,
                entity.cookie,
                entity.referer,
                "",
                FileNameUtil.shortHash(entity.url, entity.updatedAt)
        );
        // Site items start as NEW, while fromQueueItem starts them as QUEUED.
        entity.status = DownloadState.NEW.name();
        entity.source = "site";
        entity.totalBytes = item.id;
        entity.folderUri = downloadFolderUri == null ? "" : downloadFolderUri;
        entity.finishedAt = now;
        entity.lastProgressAt = now;
        // Site items start with an empty JSON subtitle list.
        entity.tagsJson = "[]";
        return entity;
    }

    public static DownloadEntity fromQueueItem(
            LinkItem persistedLink,
            MediaItem displayItem,
            int visibleEpisodeNumber,
            String downloadFolderUri,
            List<SubtitleDto> availableSubtitles,
            long preferredSubtitleLanguageId,
            long now
    ) {
        DownloadEntity entity = new DownloadEntity();
        entity.url = displayItem.type;
        entity.fileName = displayItem.id;
        entity.errorMessage = displayItem.title == null ? "" : displayItem.title;
        entity.updatedAt = persistedLink.id;
        entity.userAgent = persistedLink.fileUrl;
        // These are copied from persistedLink without the null-to-empty substitution used in
        // fromSiteItem.
        entity.cookie = persistedLink.resolution;
        entity.referer = persistedLink.quality;
        entity.lastModified = downloadFolderUri == null ? "" : downloadFolderUri;
        if (displayItem.isSeries()) {
            entity.batchId = displayItem.seasonId;
            entity.siteItemId = displayItem.seasonNumber;
            entity.mimeType = displayItem.seasonTitle == null ? "" : displayItem.seasonTitle;
            entity.createdAt = displayItem.episodeId;
            entity.maxConnections = visibleEpisodeNumber;
            entity.etag = String.format(Locale.US, "S%02d \u00B7 E%02d", displayItem.seasonNumber, visibleEpisodeNumber);
        }
        entity.destinationUri = FileNameUtil.buildFileName(
                entity.errorMessage,
                displayItem.isSeries() ? displayItem.seasonNumber : 0,
                displayItem.isSeries() ? visibleEpisodeNumber : 0,
                persistedLink.resolution,
                persistedLink.quality,
                persistedLink.fileUrl,
                FileNameUtil.shortHash(entity.url, entity.updatedAt)
        );
        entity.status = DownloadState.QUEUED.name();
        entity.finishedAt = now;
        entity.lastProgressAt = now;
        // Stores at most three preferred-language subtitles as JSON that parseSubtitles can read
        // back.
        entity.tagsJson = SubtitleFetcher.serializeSubtitles(selectSubtitles(availableSubtitles, preferredSubtitleLanguageId));
        return entity;
    }

    /**
     * Keeps, in input order, sources in preferredLanguageId with a non-empty url, stopping at
     * three. Null input gives an empty list. The cap matches MAX_SUBTITLES in SubtitleFetcher.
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
