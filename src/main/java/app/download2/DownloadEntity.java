/*
 * Room entity for one download: what is fetched (title, season, episode, link), where it goes
 * (folder, file name, content URI), and its progress and status. The fields are public and mutable
 * while the DAO updates columns by id, so an instance read earlier can be stale after such an
 * update.
 */
package app.download2;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One row of the downloads table. The field names are the ones the download code reads and
 * writes; each field's column is named in its {@link ColumnInfo}, in the column order of
 * DownloadsDatabase_Impl. Strings default to "" so rows built field by field stay NOT NULL.
 */
@Entity(tableName = "downloads", indices = {@Index(value = {"linkId"})})
public class DownloadEntity {
    // With autoGenerate, an insert with id 0 lets Room assign the next row id.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public long id;

    /** Content kind, "movie" or "tvseries". */
    @NonNull
    @ColumnInfo(name = "type")
    public String type = "";

    @NonNull
    @ColumnInfo(name = "mediaId")
    public String mediaId = "";

    @ColumnInfo(name = "seasonId")
    public long seasonId;

    @ColumnInfo(name = "seasonNumber")
    public int seasonNumber;

    @NonNull
    @ColumnInfo(name = "seasonTitle")
    public String seasonTitle = "";

    @ColumnInfo(name = "episodeId")
    public long episodeId;

    @ColumnInfo(name = "episodeNumber")
    public int episodeNumber;

    // Indexed (see the entity's indices), which serves findByLink's lookup by type and link id.
    @ColumnInfo(name = "linkId")
    public long linkId;

    @NonNull
    @ColumnInfo(name = "title")
    public String title = "";

    /** "S01 · E02" line of an episode. */
    @NonNull
    @ColumnInfo(name = "subtitleLine")
    public String subtitleLine = "";

    @NonNull
    @ColumnInfo(name = "posterUrl")
    public String posterUrl = "";

    @NonNull
    @ColumnInfo(name = "resolution")
    public String resolution = "";

    @NonNull
    @ColumnInfo(name = "quality")
    public String quality = "";

    /** Resolved download URL; empty until a link was fetched. */
    @NonNull
    @ColumnInfo(name = "url")
    public String url = "";

    @NonNull
    @ColumnInfo(name = "fileName")
    public String fileName = "";

    /** Storage URI of the file being written; empty before it is created. */
    @NonNull
    @ColumnInfo(name = "contentUri")
    public String contentUri = "";

    @ColumnInfo(name = "totalBytes")
    public long totalBytes;

    @ColumnInfo(name = "downloadedBytes")
    public long downloadedBytes;

    /** A DownloadState name. */
    @NonNull
    @ColumnInfo(name = "status")
    public String status = "";

    // Reset to 0 by markDone; markFailed and updateStatus write other values.
    @ColumnInfo(name = "errorCode")
    public int errorCode;

    // observeAll sorts by this, newest first, with id breaking ties.
    @ColumnInfo(name = "createdAt")
    public long createdAt;

    // Every DAO update writes the caller's now here.
    @ColumnInfo(name = "updatedAt")
    public long updatedAt;

    /** JSON list of the subtitle files already saved next to the download. */
    @NonNull
    @ColumnInfo(name = "subtitlesJson")
    public String subtitlesJson = "";

    /** JSON list of the subtitles still to fetch when the download completes. */
    @NonNull
    @ColumnInfo(name = "pendingSubtitlesJson")
    public String pendingSubtitlesJson = "";

    /** Non-zero while the download waits for the download window. */
    @ColumnInfo(name = "scheduled", defaultValue = "0")
    public int scheduled;

    // The defaultValue here must equal the migration's DEFAULT, since Room compares the declared
    // schema with the actual table.
    @NonNull
    @ColumnInfo(name = "source", defaultValue = "'app'")
    public String source = "app";

    // 0 by default, both for new rows and for rows migrated from version 1.
    @ColumnInfo(name = "siteItemId", defaultValue = "0")
    public long siteItemId;

    // Empty until set; queueIfNew and restartInFolder write it, and countByFolder counts rows by
    // it.
    @NonNull
    @ColumnInfo(name = "folderUri", defaultValue = "''")
    public String folderUri = "";

    // Stored as 0 or 1; setRangeless sets it to 1 and resetFile never lowers it.
    @ColumnInfo(name = "rangeless", defaultValue = "0")
    public int rangeless;

    /** Thread limit remembered from an earlier ranged pass; 0 when none. */
    @ColumnInfo(name = "maxConnections", defaultValue = "0")
    public int maxConnections;

    /** Shared by the downloads queued together for one season; 0 for single downloads. */
    @ColumnInfo(name = "batchId", defaultValue = "0")
    public long batchId;
}
