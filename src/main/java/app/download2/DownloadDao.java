/*
 * Room DAO over the downloads table and its download_parts table. The LiveData queries feed the UI
 * and re-run when the tables change; the plain methods run synchronously and, under Room's
 * default, must not be called on the main thread. Status is stored as a string name, and every
 * update stamps updatedAt with the caller's now. Two default methods group statements in one
 * transaction so that a part plan stays in step with the byte counts it belongs to.
 */
package app.download2;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import com.zenledor.android.data.local.downloads.DownloadPartEntity;

import java.util.List;

/**
 * Queries of the downloads database. Method names are the ones the download code calls; the
 * comment on each tells what it does. Column names are those of DownloadsDatabase_Impl (see
 * {@link DownloadEntity} for the field behind each column). Updates return the rows changed.
 */
@Dao
public interface DownloadDao {

    /** Every download, newest first. */
    @Query("SELECT * FROM downloads ORDER BY createdAt DESC, id DESC")
    LiveData<List<DownloadEntity>> observeAll();

    /** Number of downloads. */
    @Query("SELECT COUNT(*) FROM downloads")
    LiveData<Integer> observeDownloadCount();

    /** Number of NEW downloads (queued on the website, not started here yet). */
    @Query("SELECT COUNT(*) FROM downloads WHERE status = 'NEW'")
    LiveData<Integer> observeNewCount();

    /**
     * An unsorted one-time snapshot of every row.
     */
    @Query("SELECT * FROM downloads")
    List<DownloadEntity> getAll();

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM downloads WHERE id = :id")
    DownloadEntity getById(long id);

    /** Latest download of one title. */
    @Query("SELECT * FROM downloads WHERE type = :type AND mediaId = :mediaId ORDER BY id DESC LIMIT 1")
    DownloadEntity findLatestByMedia(String type, String mediaId);

    /** A download of the same link. */
    @Query("SELECT * FROM downloads WHERE type = :type AND linkId = :linkId LIMIT 1")
    DownloadEntity findByLink(String type, long linkId);

    /** The downloads queued together in one batch. */
    @Query("SELECT * FROM downloads WHERE batchId = :batchId")
    List<DownloadEntity> getByBatch(long batchId);

    /** Episode ids of one season that already have a download. */
    @Query("SELECT episodeId FROM downloads WHERE seasonId = :seasonId")
    List<Long> getEpisodeIdsBySeason(long seasonId);

    /** Ids of the NEW downloads. */
    @Query("SELECT id FROM downloads WHERE status = 'NEW'")
    List<Long> getNewIds();

    /**
     * Counts only rows that are QUEUED or RUNNING; rows in any other status are not counted.
     */
    @Query("SELECT COUNT(*) FROM downloads WHERE status IN ('QUEUED', 'RUNNING')")
    int countActive();

    /** Number of downloads saving into folderUri. */
    @Query("SELECT COUNT(*) FROM downloads WHERE folderUri = :folderUri")
    int countByFolder(String folderUri);

    /**
     * Returns the generated row id; leave the entity's id at 0 so autoGenerate assigns one.
     */
    @Insert
    long insert(DownloadEntity download);

    /** Inserts all; the ids come back in list order. */
    @Insert
    List<Long> insertAll(List<DownloadEntity> downloads);

    /** Deletes the download's row. */
    @Delete
    void delete(DownloadEntity download);

    /** Deletes the download's byte-range parts. */
    @Query("DELETE FROM download_parts WHERE downloadId = :id")
    void deleteParts(long id);

    /**
     * Writes the status and error code without touching any other column; returns 0 when the id is
     * unknown.
     */
    @Query("UPDATE downloads SET status = :status, errorCode = :errorCode, updatedAt = :now WHERE id = :id")
    int updateStatus(long id, String status, int errorCode, long now);

    /** Starts a NEW download: QUEUED, with the schedule flag and folder given. */
    @Query("UPDATE downloads SET status = 'QUEUED', scheduled = :scheduled, folderUri = :folderUri, updatedAt = :now WHERE id = :id AND status = 'NEW'")
    int queueIfNew(long id, int scheduled, String folderUri, long now);

    /** Sets the schedule flag. */
    @Query("UPDATE downloads SET scheduled = :scheduled, updatedAt = :now WHERE id = :id")
    int setScheduled(long id, int scheduled, long now);

    /**
     * Changes nothing but updatedAt; returns 0 when the id is unknown.
     */
    @Query("UPDATE downloads SET updatedAt = :now WHERE id = :id")
    int touchUpdatedAt(long id, long now);

    /** Restarts the download from nothing in folderUri: no file, no bytes. */
    @Query("UPDATE downloads SET folderUri = :folderUri, contentUri = '', downloadedBytes = 0, updatedAt = :now WHERE id = :id")
    int restartInFolder(long id, String folderUri, long now);

    /**
     * Parts come back ordered by idx.
     */
    @Query("SELECT * FROM download_parts WHERE downloadId = :id ORDER BY idx")
    List<DownloadPartEntity> getParts(long id);

    /**
     * REPLACE overwrites a part with the same (downloadId, idx) key, so rewriting a part's
     * progress needs no delete first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertParts(List<DownloadPartEntity> parts);

    /** Stores the byte counts and, when the row exists, the new part plan in place of the old. */
    @Transaction
    default int replaceParts(long id, long downloaded, long total, List<DownloadPartEntity> parts, long now) {
        // Byte counts go first; 0 changed rows means the download row is gone, and then no parts
        // are written, so no parts are left without a download.
        int updated = updateByteCounts(id, downloaded, total, now);
        if (updated > 0) {
            // Old parts are deleted before the insert, so a plan with fewer parts keeps none of
            // the old ones: 4 old parts and 2 new ones leave exactly 2.
            deleteParts(id);
            insertParts(parts);
        }
        return updated;
    }

    /**
     * Sets the file's URI and name together in one statement.
     */
    @Query("UPDATE downloads SET contentUri = :contentUri, fileName = :fileName, updatedAt = :now WHERE id = :id")
    int updateFileInfo(long id, String contentUri, String fileName, long now);

    /**
     * Writes both byte counts and leaves status alone.
     */
    @Query("UPDATE downloads SET downloadedBytes = :downloaded, totalBytes = :total, updatedAt = :now WHERE id = :id")
    int updateByteCounts(long id, long downloaded, long total, long now);

    /** Fails the download with errorCode. */
    @Query("UPDATE downloads SET status = 'FAILED', errorCode = :errorCode, updatedAt = :now WHERE id = :id")
    int markFailed(long id, int errorCode, long now);

    /** Completes the download with its saved subtitles and final byte counts. */
    @Query("UPDATE downloads SET status = 'DONE', errorCode = 0, subtitlesJson = :subtitlesJson, downloadedBytes = :downloaded, totalBytes = :total, updatedAt = :now WHERE id = :id")
    int markDone(long id, String subtitlesJson, long downloaded, long total, long now);

    /** Remembers the thread limit of a ranged download. */
    @Query("UPDATE downloads SET maxConnections = :maxConnections, updatedAt = :now WHERE id = :id")
    void updateMaxConnections(long id, int maxConnections, long now);

    /** Stores a freshly resolved download URL. */
    @Query("UPDATE downloads SET url = :url, updatedAt = :now WHERE id = :id")
    int updateUrl(long id, String url, long now);

    /** Stores the subtitles to fetch on completion. */
    @Query("UPDATE downloads SET pendingSubtitlesJson = :pendingSubtitlesJson, updatedAt = :now WHERE id = :id")
    int updatePendingSubtitles(long id, String pendingSubtitlesJson, long now);

    /** Marks the source as serving no byte ranges. */
    @Query("UPDATE downloads SET rangeless = 1, updatedAt = :now WHERE id = :id")
    void setRangeless(long id, long now);

    /**
     * The file was reset to zero bytes: stores the total, sets rangeless when given (a set flag
     * stays set) and drops the part plan.
     */
    @Transaction
    default void resetFileAndParts(long id, long total, boolean rangeless, long now) {
        // Runs in one transaction with deleteParts, so no reader sees zero downloaded bytes while
        // an old part plan still claims written ranges.
        resetFile(id, total, rangeless, now);
        deleteParts(id);
    }

    /**
     * MAX keeps rangeless at 1 once set: a stored 1 with false stays 1, and a stored 0 with true
     * becomes 1. The boolean is bound as 0 or 1.
     */
    @Query("UPDATE downloads SET totalBytes = :total, downloadedBytes = 0, rangeless = MAX(rangeless, :rangeless), updatedAt = :now WHERE id = :id")
    int resetFile(long id, long total, boolean rangeless, long now);
}
