/*
 * Implements the DownloadDao queries and writes over a Room database for two tables, downloads and
 * download_parts. Reads take a pooled RoomSQLiteQuery, run it through a cursor and map columns by
 * name; LiveData reads run again whenever the invalidation tracker reports a change to downloads.
 * Single-statement writes go through execute, which binds arguments in placeholder order and runs
 * a shared statement in its own transaction. The two inherited default methods run inside an outer
 * transaction, so the writes they make commit or roll back together.
 */
package downloads;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.download2.DownloadDao;
import app.download2.DownloadEntity;

import com.zenledor.android.data.local.downloads.DownloadPartEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room implementation of {@link DownloadDao} (the SQL is that of the DAO's annotations). Every
 * write runs in a transaction; the update statements are compiled once and shared.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadDao_Impl implements DownloadDao {
  // The database every query, cursor and transaction goes through.
  private final RoomDatabase __db;

  // Inserts whole download rows, id included, and hands back the new row id.
  private final EntityInsertionAdapter<DownloadEntity> __insertionAdapterOfDownloadEntity;

  // Stores part rows; a row that conflicts with an existing one replaces it rather than failing.
  private final EntityInsertionAdapter<DownloadPartEntity> __insertionAdapterOfDownloadPartEntity;

  // Deletes a download by its id alone; the entity's other fields are not consulted.
  private final EntityDeletionOrUpdateAdapter<DownloadEntity> __deletionAdapterOfDownloadEntity;

  // Shared statements, one per update; each is acquired and released around a single execute call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteParts;

  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  private final SharedSQLiteStatement __preparedStmtOfQueueIfNew;

  private final SharedSQLiteStatement __preparedStmtOfSetScheduled;

  private final SharedSQLiteStatement __preparedStmtOfTouchUpdatedAt;

  private final SharedSQLiteStatement __preparedStmtOfRestartInFolder;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFileInfo;

  private final SharedSQLiteStatement __preparedStmtOfUpdateByteCounts;

  private final SharedSQLiteStatement __preparedStmtOfMarkFailed;

  private final SharedSQLiteStatement __preparedStmtOfMarkDone;

  private final SharedSQLiteStatement __preparedStmtOfUpdateMaxConnections;

  private final SharedSQLiteStatement __preparedStmtOfUpdateUrl;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePendingSubtitles;

  private final SharedSQLiteStatement __preparedStmtOfSetRangeless;

  private final SharedSQLiteStatement __preparedStmtOfResetFile;

  public DownloadDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDownloadEntity = new EntityInsertionAdapter<DownloadEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an unsaved entity gets a key SQLite assigns
        // while a nonzero id is inserted as given. OR ABORT makes a clash with an existing row
        // throw.
        return "INSERT OR ABORT INTO `downloads` (`id`,`type`,`mediaId`,`seasonId`,`seasonNumber`,`seasonTitle`,`episodeId`,`episodeNumber`,`linkId`,`title`,`subtitleLine`,`posterUrl`,`resolution`,`quality`,`url`,`fileName`,`contentUri`,`totalBytes`,`downloadedBytes`,`status`,`errorCode`,`createdAt`,`updatedAt`,`subtitlesJson`,`pendingSubtitlesJson`,`scheduled`,`source`,`siteItemId`,`folderUri`,`rangeless`,`maxConnections`,`batchId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadEntity value) {
        // The values must follow the 32 columns above one for one; a new column has to be added
        // here, in the column list and in readDownloads.
        bindArgs(stmt, value.id, value.type, value.mediaId, value.seasonId, value.seasonNumber,
            value.seasonTitle, value.episodeId, value.episodeNumber, value.linkId,
            value.title, value.subtitleLine, value.posterUrl, value.resolution, value.quality,
            value.url, value.fileName, value.contentUri, value.totalBytes,
            value.downloadedBytes, value.status, value.errorCode, value.createdAt,
            value.updatedAt, value.subtitlesJson, value.pendingSubtitlesJson, value.scheduled, value.source,
            value.siteItemId, value.folderUri, value.rangeless, value.maxConnections,
            value.batchId);
      }
    };
    this.__insertionAdapterOfDownloadPartEntity = new EntityInsertionAdapter<DownloadPartEntity>(__db) {
      @Override
      public String createQuery() {
        // Writing parts again for the same key overwrites their progress instead of failing.
        return "INSERT OR REPLACE INTO `download_parts` (`downloadId`,`idx`,`start`,`endInclusive`,`written`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadPartEntity value) {
        bindArgs(stmt, value.downloadId, value.idx, value.start, value.endInclusive, value.written);
      }
    };
    this.__deletionAdapterOfDownloadEntity = new EntityDeletionOrUpdateAdapter<DownloadEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `downloads` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadEntity value) {
        // Only the id is bound, so deleting a stale copy of an entity still removes the row.
        stmt.bindLong(1, value.id);
      }
    };
    // Deletes every part row of one download.
    this.__preparedStmtOfDeleteParts = statement("DELETE FROM download_parts WHERE downloadId = ?");
    this.__preparedStmtOfUpdateStatus = statement("UPDATE downloads SET status = ?, errorCode = ?, updatedAt = ? WHERE id = ?");
    // Moves a row to QUEUED only while it is still NEW; the returned count is 0 when it was
    // already moved or is gone, so it tells whether this call made the move.
    this.__preparedStmtOfQueueIfNew = statement("UPDATE downloads SET status = 'QUEUED', scheduled = ?, folderUri = ?, updatedAt = ? WHERE id = ? AND status = 'NEW'");
    this.__preparedStmtOfSetScheduled = statement("UPDATE downloads SET scheduled = ?, updatedAt = ? WHERE id = ?");
    this.__preparedStmtOfTouchUpdatedAt = statement("UPDATE downloads SET updatedAt = ? WHERE id = ?");
    // Points the download at a new folder and clears its file location and progress to an empty
    // string and zero; status and total bytes stay as they were.
    this.__preparedStmtOfRestartInFolder = statement("UPDATE downloads SET folderUri = ?, contentUri = '', downloadedBytes = 0, updatedAt = ? WHERE id = ?");
    this.__preparedStmtOfUpdateFileInfo = statement("UPDATE downloads SET contentUri = ?, fileName = ?, updatedAt = ? WHERE id = ?");
    this.__preparedStmtOfUpdateByteCounts = statement("UPDATE downloads SET downloadedBytes = ?, totalBytes = ?, updatedAt = ? WHERE id = ?");
    this.__preparedStmtOfMarkFailed = statement("UPDATE downloads SET status = 'FAILED', errorCode = ?, updatedAt = ? WHERE id = ?");
    // Marks success in one statement, clearing errorCode to 0 and storing the final subtitles and
    // byte counts.
    this.__preparedStmtOfMarkDone = statement("UPDATE downloads SET status = 'DONE', errorCode = 0, subtitlesJson = ?, downloadedBytes = ?, totalBytes = ?, updatedAt = ? WHERE id = ?");
    this.__preparedStmtOfUpdateMaxConnections = statement("UPDATE downloads SET maxConnections = ?, updatedAt = ? WHERE id = ?");
    this.__preparedStmtOfUpdateUrl = statement("UPDATE downloads SET url = ?, updatedAt = ? WHERE id = ?");
    this.__preparedStmtOfUpdatePendingSubtitles = statement("UPDATE downloads SET pendingSubtitlesJson = ?, updatedAt = ? WHERE id = ?");
    // Sets rangeless to 1 with no argument; none of these update statements lowers it again.
    this.__preparedStmtOfSetRangeless = statement("UPDATE downloads SET rangeless = 1, updatedAt = ? WHERE id = ?");
    // MAX keeps the flag once set: a stored 1 with argument false (0) stays 1, and a stored 0 with
    // true becomes 1. Progress resets to 0 and the total is replaced.
    this.__preparedStmtOfResetFile = statement("UPDATE downloads SET totalBytes = ?, downloadedBytes = 0, rangeless = MAX(rangeless, ?), updatedAt = ? WHERE id = ?");
  }

  @Override
  public LiveData<List<DownloadEntity>> observeAll() {
    // Newest createdAt first; a higher id comes first among rows with the same createdAt.
    final RoomSQLiteQuery _statement = query("SELECT * FROM downloads ORDER BY createdAt DESC, id DESC");
    // The query is kept for the LiveData's lifetime and run again on each invalidation of
    // downloads, so it is not released after a read; false means the read is not wrapped in a
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"downloads"}, false, new Callable<List<DownloadEntity>>() {
      @Override
      public List<DownloadEntity> call() {
        return readDownloads(_statement, false);
      }

      @Override
      protected void finalize() {
        // The pooled query goes back only when the callable is finalized, since every run needs
        // it.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<Integer> observeDownloadCount() {
    // Both counts run again on any change to downloads; the value is read in observeCount.
    return observeCount(query("SELECT COUNT(*) FROM downloads"));
  }

  @Override
  public LiveData<Integer> observeNewCount() {
    return observeCount(query("SELECT COUNT(*) FROM downloads WHERE status = 'NEW'"));
  }

  @Override
  public List<DownloadEntity> getAll() {
    return readDownloads(query("SELECT * FROM downloads"), true);
  }

  @Override
  public DownloadEntity getById(final long id) {
    // Lookup by id; null when no row matches.
    return firstOrNull(readDownloads(query("SELECT * FROM downloads WHERE id = ?", id), true));
  }

  @Override
  public DownloadEntity findLatestByMedia(final String type, final String mediaId) {
    // The highest id wins, so the most recently inserted download for that media is returned.
    return firstOrNull(readDownloads(query("SELECT * FROM downloads WHERE type = ? AND mediaId = ? ORDER BY id DESC LIMIT 1", type, mediaId), true));
  }

  @Override
  public DownloadEntity findByLink(final String type, final long linkId) {
    // There is no ORDER BY, so with several matching rows any one of them may come back.
    return firstOrNull(readDownloads(query("SELECT * FROM downloads WHERE type = ? AND linkId = ? LIMIT 1", type, linkId), true));
  }

  @Override
  public List<DownloadEntity> getByBatch(final long batchId) {
    return readDownloads(query("SELECT * FROM downloads WHERE batchId = ?", batchId), true);
  }

  @Override
  public List<Long> getEpisodeIdsBySeason(final long seasonId) {
    // One entry per download row of the season, so repeats are possible, and a NULL episodeId
    // comes back as a null element.
    return readLongs(query("SELECT episodeId FROM downloads WHERE seasonId = ?", seasonId));
  }

  @Override
  public List<Long> getNewIds() {
    return readLongs(query("SELECT id FROM downloads WHERE status = 'NEW'"));
  }

  @Override
  public int countActive() {
    // Counts only QUEUED and RUNNING rows; NEW, FAILED and DONE rows are left out.
    return readCount(query("SELECT COUNT(*) FROM downloads WHERE status IN ('QUEUED', 'RUNNING')"));
  }

  @Override
  public int countByFolder(final String folderUri) {
    return readCount(query("SELECT COUNT(*) FROM downloads WHERE folderUri = ?", folderUri));
  }

  @Override
  public long insert(final DownloadEntity download) {
    // Throws if a suspending Room transaction is active on this thread, since this call blocks.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row id; an aborted insert throws, and the transaction is rolled back
      // because it was never marked successful.
      long _result = __insertionAdapterOfDownloadEntity.insertAndReturnId(download);
      // Marking success before endTransaction is what commits; an exception skips it and
      // endTransaction rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertAll(final List<DownloadEntity> downloads) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Ids come back in the order of the input list; one failing row aborts the whole batch.
      List<Long> _result = __insertionAdapterOfDownloadEntity.insertAndReturnIdsList(downloads);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final DownloadEntity download) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The delete runs in its own transaction, so it either commits fully or not at all.
      __deletionAdapterOfDownloadEntity.handle(download);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertParts(final List<DownloadPartEntity> parts) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All parts go in one transaction, so a failure keeps none of them.
      __insertionAdapterOfDownloadPartEntity.insert(parts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteParts(final long id) {
    // Removes all part rows of the download; the download row itself stays.
    execute(__preparedStmtOfDeleteParts, id);
  }

  @Override
  public int updateStatus(final long id, final String status, final int errorCode, final long now) {
    // Arguments follow the placeholder order (status, errorCode, updatedAt, then id last); the
    // result is the number of rows changed, 0 for an unknown id.
    return execute(__preparedStmtOfUpdateStatus, status, errorCode, now, id);
  }

  @Override
  public int queueIfNew(final long id, final int scheduled, final String folderUri, final long now) {
    return execute(__preparedStmtOfQueueIfNew, scheduled, folderUri, now, id);
  }

  @Override
  public int setScheduled(final long id, final int scheduled, final long now) {
    return execute(__preparedStmtOfSetScheduled, scheduled, now, id);
  }

  @Override
  public int touchUpdatedAt(final long id, final long now) {
    return execute(__preparedStmtOfTouchUpdatedAt, now, id);
  }

  @Override
  public int restartInFolder(final long id, final String folderUri, final long now) {
    return execute(__preparedStmtOfRestartInFolder, folderUri, now, id);
  }

  @Override
  public List<DownloadPartEntity> getParts(final long id) {
    // Ordered by idx, so the list lines up with the part indexes.
    final RoomSQLiteQuery _statement = query("SELECT * FROM download_parts WHERE downloadId = ? ORDER BY idx", id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDownloadId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadId");
      final int _cursorIndexOfIdx = CursorUtil.getColumnIndexOrThrow(_cursor, "idx");
      final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
      final int _cursorIndexOfEndInclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "endInclusive");
      final int _cursorIndexOfWritten = CursorUtil.getColumnIndexOrThrow(_cursor, "written");
      final List<DownloadPartEntity> _result = new ArrayList<DownloadPartEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DownloadPartEntity _item = new DownloadPartEntity();
        // Column positions are found by name once and then read for each row.
        _item.downloadId = _cursor.getLong(_cursorIndexOfDownloadId);
        _item.idx = _cursor.getInt(_cursorIndexOfIdx);
        _item.start = _cursor.getLong(_cursorIndexOfStart);
        _item.endInclusive = _cursor.getLong(_cursorIndexOfEndInclusive);
        _item.written = _cursor.getLong(_cursorIndexOfWritten);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int replaceParts(final long id, final long downloaded, final long total,
      final List<DownloadPartEntity> parts, final long now) {
    // Opens the outer transaction without the suspend check; the writes the default method makes
    // nest inside it and are committed together or not at all.
    __db.beginTransaction();
    try {
      // DownloadDao.super runs the interface's default body inside this transaction.
      int _result = DownloadDao.super.replaceParts(id, downloaded, total, parts, now);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateFileInfo(final long id, final String contentUri, final String fileName, final long now) {
    return execute(__preparedStmtOfUpdateFileInfo, contentUri, fileName, now, id);
  }

  @Override
  public int updateByteCounts(final long id, final long downloaded, final long total, final long now) {
    return execute(__preparedStmtOfUpdateByteCounts, downloaded, total, now, id);
  }

  @Override
  public int markFailed(final long id, final int errorCode, final long now) {
    return execute(__preparedStmtOfMarkFailed, errorCode, now, id);
  }

  @Override
  public int markDone(final long id, final String subtitlesJson, final long downloaded,
      final long total, final long now) {
    return execute(__preparedStmtOfMarkDone, subtitlesJson, downloaded, total, now, id);
  }

  @Override
  public void updateMaxConnections(final long id, final int maxConnections, final long now) {
    // The changed-row count is dropped because this method returns void.
    execute(__preparedStmtOfUpdateMaxConnections, maxConnections, now, id);
  }

  @Override
  public int updateUrl(final long id, final String url, final long now) {
    return execute(__preparedStmtOfUpdateUrl, url, now, id);
  }

  @Override
  public int updatePendingSubtitles(final long id, final String pendingSubtitlesJson, final long now) {
    return execute(__preparedStmtOfUpdatePendingSubtitles, pendingSubtitlesJson, now, id);
  }

  @Override
  public void setRangeless(final long id, final long now) {
    execute(__preparedStmtOfSetRangeless, now, id);
  }

  @Override
  public void resetFileAndParts(final long id, final long total, final boolean rangeless, final long now) {
    __db.beginTransaction();
    try {
      // Same pattern as replaceParts: the default body runs inside one transaction.
      DownloadDao.super.resetFileAndParts(id, total, rangeless, now);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int resetFile(final long id, final long total, final boolean rangeless, final long now) {
    // The Boolean rangeless is bound as 1 or 0 for the MAX in the SQL.
    return execute(__preparedStmtOfResetFile, total, rangeless, now, id);
  }

  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, since every column maps to a plain string or number.
    return Collections.emptyList();
  }

  // Wraps fixed SQL in a shared statement that Room compiles when it is first acquired.
  private SharedSQLiteStatement statement(final String sql) {
    return new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return sql;
      }
    };
  }

  /** Runs one shared update/delete statement with its arguments in a transaction. */
  private int execute(final SharedSQLiteStatement statement, final Object... args) {
    __db.assertNotSuspendingTransaction();
    // Acquired and bound before the transaction starts, and released in finally so it can be
    // acquired again even when the update throws.
    final SupportSQLiteStatement _stmt = statement.acquire();
    // Positional binding: the first argument fills the first placeholder, so every caller lists
    // values in placeholder order.
    bindArgs(_stmt, args);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      statement.release(_stmt);
    }
  }

  private static RoomSQLiteQuery query(final String sql, final Object... args) {
    // Acquires a pooled query sized to the arguments; whoever runs it must release it, which the
    // read helpers do in finally, except for LiveData queries.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
    bindArgs(_statement, args);
    return _statement;
  }

  /** Binds args to positions 1..n: numbers and booleans as longs, strings as text, null as NULL. */
  private static void bindArgs(final SupportSQLiteProgram program, final Object... args) {
    for (int i = 0; i < args.length; i++) {
      final Object arg = args[i];
      if (arg == null) {
        program.bindNull(i + 1);
      } else if (arg instanceof String) {
        program.bindString(i + 1, (String) arg);
      } else if (arg instanceof Boolean) {
        program.bindLong(i + 1, ((Boolean) arg) ? 1 : 0);
      } else {
        // Every other argument is treated as a Number, so anything else throws ClassCastException;
        // for example, an int errorCode of 5 binds as 5L.
        program.bindLong(i + 1, ((Number) arg).longValue());
      }
    }
  }

  private LiveData<Integer> observeCount(final RoomSQLiteQuery _statement) {
    return __db.getInvalidationTracker().createLiveData(new String[]{"downloads"}, false, new Callable<Integer>() {
      @Override
      public Integer call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // COUNT(*) always yields one row, so null comes back only if the cursor has no row or
          // the column is NULL.
          return _cursor.moveToFirst() && !_cursor.isNull(0) ? _cursor.getInt(0) : null;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  private int readCount(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Gives 0 when the query returns no row.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private List<Long> readLongs(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(_cursor.isNull(0) ? null : _cursor.getLong(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private static DownloadEntity firstOrNull(final List<DownloadEntity> rows) {
    // Null for no rows; otherwise the first row in the query's order.
    return rows.isEmpty() ? null : rows.get(0);
  }

  /** Reads every row of a downloads query; release frees the query afterwards (not for LiveData). */
  private List<DownloadEntity> readDownloads(final RoomSQLiteQuery _statement, final boolean release) {
    // LiveData reads skip the suspend check and keep the query, since it is reused on every run.
    if (release) {
      __db.assertNotSuspendingTransaction();
    }
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow throws when a column is missing, so every query passed here must
      // select all downloads columns.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaId");
      final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonId");
      final int _cursorIndexOfSeasonNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonNumber");
      final int _cursorIndexOfSeasonTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonTitle");
      final int _cursorIndexOfEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeId");
      final int _cursorIndexOfEpisodeNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeNumber");
      final int _cursorIndexOfLinkId = CursorUtil.getColumnIndexOrThrow(_cursor, "linkId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfSubtitleLine = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitleLine");
      final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "posterUrl");
      final int _cursorIndexOfResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfContentUri = CursorUtil.getColumnIndexOrThrow(_cursor, "contentUri");
      final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
      final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadedBytes");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final int _cursorIndexOfSubtitlesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitlesJson");
      final int _cursorIndexOfPendingSubtitlesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingSubtitlesJson");
      final int _cursorIndexOfScheduled = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduled");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfSiteItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteItemId");
      final int _cursorIndexOfFolderUri = CursorUtil.getColumnIndexOrThrow(_cursor, "folderUri");
      final int _cursorIndexOfRangeless = CursorUtil.getColumnIndexOrThrow(_cursor, "rangeless");
      final int _cursorIndexOfMaxConnections = CursorUtil.getColumnIndexOrThrow(_cursor, "maxConnections");
      final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batchId");
      // Sized to the row count, so the list does not grow while rows are read.
      final List<DownloadEntity> _result = new ArrayList<DownloadEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DownloadEntity _item = new DownloadEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.mediaId = _cursor.getString(_cursorIndexOfMediaId);
        _item.seasonId = _cursor.getLong(_cursorIndexOfSeasonId);
        _item.seasonNumber = _cursor.getInt(_cursorIndexOfSeasonNumber);
        _item.seasonTitle = _cursor.getString(_cursorIndexOfSeasonTitle);
        _item.episodeId = _cursor.getLong(_cursorIndexOfEpisodeId);
        _item.episodeNumber = _cursor.getInt(_cursorIndexOfEpisodeNumber);
        _item.linkId = _cursor.getLong(_cursorIndexOfLinkId);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.subtitleLine = _cursor.getString(_cursorIndexOfSubtitleLine);
        _item.posterUrl = _cursor.getString(_cursorIndexOfPosterUrl);
        _item.resolution = _cursor.getString(_cursorIndexOfResolution);
        _item.quality = _cursor.getString(_cursorIndexOfQuality);
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        _item.contentUri = _cursor.getString(_cursorIndexOfContentUri);
        _item.totalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
        _item.downloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
        _item.status = _cursor.getString(_cursorIndexOfStatus);
        _item.errorCode = _cursor.getInt(_cursorIndexOfErrorCode);
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        _item.subtitlesJson = _cursor.getString(_cursorIndexOfSubtitlesJson);
        _item.pendingSubtitlesJson = _cursor.getString(_cursorIndexOfPendingSubtitlesJson);
        _item.scheduled = _cursor.getInt(_cursorIndexOfScheduled);
        _item.source = _cursor.getString(_cursorIndexOfSource);
        _item.siteItemId = _cursor.getLong(_cursorIndexOfSiteItemId);
        _item.folderUri = _cursor.getString(_cursorIndexOfFolderUri);
        _item.rangeless = _cursor.getInt(_cursorIndexOfRangeless);
        _item.maxConnections = _cursor.getInt(_cursorIndexOfMaxConnections);
        _item.batchId = _cursor.getLong(_cursorIndexOfBatchId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Only one-shot queries are released here; a LiveData query is released by its callable's
      // finalize.
      if (release) {
        _statement.release();
      }
    }
  }
}
