package app.download;

import app.download2.DownloadEntity;

import app.links.MediaItem;

import com.zenledor.android.feature.downloads.DownloadItemFactory;
import com.zenledor.android.models.links.SubtitleDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Download-item assembly: given the episode rows, the selection, the media item,
 * the poster URL, and a createdAt base, produces the {@link DownloadEntity} rows to enqueue.
 */
public abstract class DownloadItems {

    /**
     * Keeps only available rows whose episode id is in the selection, in row order; the set's own
     * order is ignored.
     */
    private static List filterSelected(List rows, Set selected) {
        List out = new ArrayList();
        for (EpisodeRowBuilder.EpisodeRow row : (List<EpisodeRowBuilder.EpisodeRow>) rows) {
            if (row.isAvailable() && selected.contains(row.episode.id)) {
                out.add(row);
            }
        }
        return out;
    }

    public static List buildDownloads(List rows, Set selected, MediaItem item,
                                     String posterUrl, long langId, long batchId, long createdAtBase) {
        List out = new ArrayList();
        for (EpisodeRowBuilder.EpisodeRow row : (List<EpisodeRowBuilder.EpisodeRow>) filterSelected(rows, selected)) {
            List<SubtitleDto> subtitles = row.episode.subtitles;
            // A null subtitle list is replaced by an empty one before it reaches the factory.
            if (subtitles == null) {
                subtitles = Collections.emptyList();
            }
            // Each entity gets the next createdAt in turn: base 1000 with three episodes gives
            // 1000, 1001 and 1002.
            long createdAt = createdAtBase + out.size();
            DownloadEntity entity = DownloadItemFactory.fromQueueItem(
                    row.link, item.withEpisodeId(row.episode.id), row.episode.number, posterUrl, subtitles, langId, createdAt);
            entity.batchId = batchId;
            out.add(entity);
        }
        return out;
    }

    /** File URLs of the selected available episodes, in order. */
    public static List selectedNames(List rows, Set selected) {
        List names = new ArrayList();
        // Uses the same filter as buildDownloads, so the copied URLs match the episodes that would
        // be queued.
        for (EpisodeRowBuilder.EpisodeRow row : (List<EpisodeRowBuilder.EpisodeRow>) filterSelected(rows, selected)) {
            names.add(row.link.fileUrl);
        }
        return names;
    }
}
