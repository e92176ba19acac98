/*
 * Implements WatchStore with hand-written Room DAO code over two tables. watch_progress holds the
 * latest known progress of each title or episode, and watch_outbox holds local reports not yet
 * sent. saveProgress writes a row and queues it, while getPending and markSynced drain the queue.
 * replaceItems and setContinueWatching merge server data without overwriting newer local rows or
 * titles with queued reports. The LiveData queries watch watch_progress and run again when Room
 * sees it change or when invalidate is called. Writes of several statements run in one
 * transaction, so a failure leaves both tables as they were.
 */
package app.watch;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import watch.StreamKey;

/**
 * WatchStore over the Room WatchDatabase, written as Room 2.3.0 generates DAO code. Blocking
 * methods must run off the main thread.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WatchDao implements WatchStore {
  // remove, clear and invalidate act on these tables in this order. Covering both tables means a
  // removed title loses its queued reports along with its progress rows.
  private static final String[] TABLES = {"watch_progress", "watch_outbox"};
  // One row per title: its most recent one.
  private static final String LATEST = "`updated_at` = (SELECT MAX(`updated_at`) FROM `watch_progress` AS x"
      + " WHERE x.`media_type` = w.`media_type` AND x.`media_id` = w.`media_id`)";
  // A row is in the continue list when it is started and unfinished, or flagged next-up, and it is
  // also its title's latest row, so a series shows one entry. Example: episode 3 is half-watched
  // at time 100 and episode 4 is finished at 200 without next_up. The title drops out, because
  // only episode 4 is latest and it fails the first test. Rows that share the maximum updated_at
  // all pass LATEST.
  private static final String CONTINUE_WHERE = "((w.`completed` = 0 AND w.`position_sec` > 0) OR w.`next_up` = 1) AND " + LATEST;

  private final RoomDatabase __db;

  public WatchDao(RoomDatabase __db) {
    this.__db = __db;
  }

  /** Type converters this DAO needs: none. */
  public static List<Class<?>> emptyList() {
    // Returns an immutable empty list, so callers can't add to it.
    return Collections.emptyList();
  }

  @Override
  public List<EpisodeProgress> getItems() {
    return queryProgress(RoomSQLiteQuery.acquire("SELECT * FROM `watch_progress` ORDER BY `updated_at` DESC", 0));
  }

  @Override
  public void replaceItems(List<EpisodeProgress> items) {
    // The SELECT takes one row from the dummy (SELECT 1) and LEFT JOINs it to the local row of the
    // same key. The WHERE removes that row when the local copy is newer. Example: local updated_at
    // 2000 against a server item at 1500 selects nothing, so the local progress stays. At 2500, or
    // with no local row (the o columns are NULL and link_id becomes 0), the insert goes ahead and
    // INSERT OR REPLACE removes any row it conflicts with.
    __db.assertNotSuspendingTransaction();
    // Link, stream and server columns are not part of the server's rows, so the local values
    // stay.
    final SupportSQLiteStatement _stmt = __db.compileStatement("INSERT OR REPLACE INTO `watch_progress`"
        + " (`media_type`,`media_id`,`episode_id`,`season`,`episode`,`link_type`,`link_id`,`position_sec`,"
        + "`duration_sec`,`completed`,`updated_at`,`source`,`name`,`poster_url`,`stream_url`,`server_type`,`next_up`)"
        + " SELECT ?1,?2,?3,?4,?5,o.`link_type`,COALESCE(o.`link_id`,0),?6,?7,?8,?9,?10,?11,?12,o.`stream_url`,o.`server_type`,?13"
        + " FROM (SELECT 1) LEFT JOIN `watch_progress` AS o ON o.`media_type` = ?1 AND o.`media_id` = ?2 AND o.`episode_id` = ?3"
        + " WHERE o.`updated_at` IS NULL OR o.`updated_at` <= ?9");
    __db.beginTransaction();
    try {
      for (EpisodeProgress item : items) {
        // Items without a media id are skipped, because the id is bound with bindString, which
        // takes no null.
        if (item.id == null) continue;
        // ?1, ?2, ?3 and ?9 each appear twice in the SQL but are bound once. Clearing the bindings
        // means nothing carries over from the previous item.
        _stmt.clearBindings();
        _stmt.bindString(1, StreamKey.normalizeType(item.type));
        _stmt.bindString(2, item.id);
        _stmt.bindLong(3, item.episodeId);
        _stmt.bindLong(4, item.season);
        _stmt.bindLong(5, item.episode);
        _stmt.bindLong(6, item.position);
        _stmt.bindLong(7, item.duration);
        _stmt.bindLong(8, item.finished ? 1 : 0);
        _stmt.bindLong(9, item.updatedAt);
        // Server rows without a source are recorded as coming from the web.
        _stmt.bindString(10, item.source == null ? "web" : item.source);
        bindNullable(_stmt, 11, item.title);
        bindNullable(_stmt, 12, item.imageUrl);
        _stmt.bindLong(13, item.needsNext ? 1 : 0);
        _stmt.executeInsert();
      }
      // Either every item is merged or, after an exception, none is.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setContinueWatching(List<EpisodeProgress> items, boolean complete, long at) {
    // A partial server list can't show that a title was dropped, so nothing changes.
    if (!complete) return;
    Set<String> listed = new HashSet<>();
    // Keys take the form "type:id" with the type normalized as it is stored, so they compare
    // directly with the strings built from the cursor below.
    for (EpisodeProgress item : items) listed.add(StreamKey.normalizeType(item.type) + ":" + item.id);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Selects local continue-list titles whose latest row is older than at and that have no
      // queued report. Rows written at or after at may be newer than the server's snapshot, and
      // queued titles hold progress the server hasn't seen. Example: series 42 last updated at
      // 900, at = 1000, missing from items and with an empty outbox, is collected.
      final RoomSQLiteQuery _query = RoomSQLiteQuery.acquire("SELECT DISTINCT `media_type`, `media_id` FROM `watch_progress` AS w"
          + " WHERE " + CONTINUE_WHERE + " AND w.`updated_at` < ?"
          + " AND NOT EXISTS (SELECT 1 FROM `watch_outbox` AS q WHERE q.`media_type` = w.`media_type` AND q.`media_id` = w.`media_id`)", 1);
      _query.bindLong(1, at);
      List<String[]> dropped = new ArrayList<>();
      final Cursor _cursor = DBUtil.query(__db, _query, false, null);
      try {
        while (_cursor.moveToNext()) {
          String type = _cursor.getString(0);
          String id = _cursor.getString(1);
          if (!listed.contains(type + ":" + id)) dropped.add(new String[]{type, id});
        }
      } finally {
        // The cursor is read through and closed before the same table is updated below.
        _cursor.close();
        _query.release();
      }
      // Marks every row of each dropped title as completed and not next-up, not only its latest
      // row.
      final SupportSQLiteStatement _stmt = __db.compileStatement("UPDATE `watch_progress` SET `completed` = 1, `next_up` = 0"
          + " WHERE `media_type` = ? AND `media_id` = ?");
      for (String[] key : dropped) {
        _stmt.bindString(1, key[0]);
        _stmt.bindString(2, key[1]);
        _stmt.executeUpdateDelete();
      }
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(String type, String id) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      for (String table : TABLES) {
        // A statement is compiled for each table because table names can't be bound as parameters.
        // A null id is bound as the empty string, as in keyQuery and progressFor.
        final SupportSQLiteStatement _stmt = __db.compileStatement("DELETE FROM `" + table + "` WHERE `media_type` = ? AND `media_id` = ?");
        _stmt.bindString(1, StreamKey.normalizeType(type));
        _stmt.bindString(2, id == null ? "" : id);
        _stmt.executeUpdateDelete();
      }
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      for (String table : TABLES) {
        __db.compileStatement("DELETE FROM `" + table + "`").executeUpdateDelete();
      }
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void invalidate() {
    // Reports both tables as changed, so the LiveData from observe, progressFor and continueCount
    // run their queries again.
    __db.getInvalidationTracker().notifyObserversByTableNames(TABLES);
  }

  @Override
  public void saveProgress(EpisodeProgress p, String linkType, long linkId) {
    __db.assertNotSuspendingTransaction();
    // stream_url and server_type are cleared and next_up is reset here. replaceItems, unlike this,
    // keeps the local link and stream columns.
    final SupportSQLiteStatement _row = __db.compileStatement("INSERT OR REPLACE INTO `watch_progress`"
        + " (`media_type`,`media_id`,`episode_id`,`season`,`episode`,`link_type`,`link_id`,`position_sec`,"
        + "`duration_sec`,`completed`,`updated_at`,`source`,`name`,`poster_url`,`stream_url`,`server_type`,`next_up`)"
        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,NULL,NULL,0)");
    final SupportSQLiteStatement _queued = __db.compileStatement("INSERT INTO `watch_outbox`"
        + " (`media_type`,`media_id`,`episode_id`,`season`,`episode`,`link_type`,`link_id`,`position_sec`,`duration_sec`,`at`)"
        + " VALUES (?,?,?,?,?,?,?,?,?,?)");
    // The type is normalized once, so the row, the delete and the outbox entry all use the same
    // key.
    String type = StreamKey.normalizeType(p.type);
    __db.beginTransaction();
    try {
      _row.bindString(1, type);
      _row.bindString(2, p.id);
      _row.bindLong(3, p.episodeId);
      _row.bindLong(4, p.season);
      _row.bindLong(5, p.episode);
      bindNullable(_row, 6, linkType);
      _row.bindLong(7, linkId);
      _row.bindLong(8, p.position);
      _row.bindLong(9, p.duration);
      _row.bindLong(10, p.finished ? 1 : 0);
      _row.bindLong(11, p.updatedAt);
      // Local reports without a source are recorded as coming from the app.
      _row.bindString(12, p.source == null ? "app" : p.source);
      bindNullable(_row, 13, p.title);
      bindNullable(_row, 14, p.imageUrl);
      _row.executeInsert();
      // Only the latest report of one title or episode stays queued.
      final SupportSQLiteStatement _older = __db.compileStatement("DELETE FROM `watch_outbox`"
          + " WHERE `media_type` = ? AND `media_id` = ? AND `episode_id` = ?");
      // The older outbox entry of the same title or episode is deleted before the new one is
      // inserted, so getPending never returns two positions for one key.
      _older.bindString(1, type);
      _older.bindString(2, p.id);
      _older.bindLong(3, p.episodeId);
      _older.executeUpdateDelete();
      _queued.bindString(1, type);
      _queued.bindString(2, p.id);
      _queued.bindLong(3, p.episodeId);
      _queued.bindLong(4, p.season);
      _queued.bindLong(5, p.episode);
      bindNullable(_queued, 6, linkType);
      _queued.bindLong(7, linkId);
      _queued.bindLong(8, p.position);
      _queued.bindLong(9, p.duration);
      // The outbox keeps at in whole seconds while the row keeps milliseconds: updatedAt 5999 ms
      // gives at 5.
      _queued.bindLong(10, p.updatedAt / 1000L);
      _queued.executeInsert();
      // The row and its outbox entry are committed together, or neither is after a failure.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public EpisodeProgress getProgress(String type, String id, long episodeId) {
    final RoomSQLiteQuery _query = keyQuery("SELECT * FROM `watch_progress`", type, id, episodeId);
    List<EpisodeProgress> rows = queryProgress(_query);
    // Only the first matching row is returned, and an unknown key gives null.
    return rows.isEmpty() ? null : rows.get(0);
  }

  @Override
  public Long getLinkId(String type, String id, long episodeId) {
    __db.assertNotSuspendingTransaction();
    final RoomSQLiteQuery _query = keyQuery("SELECT `link_id` FROM `watch_progress`", type, id, episodeId);
    final Cursor _cursor = DBUtil.query(__db, _query, false, null);
    try {
      // A missing row or a stored id of 0 or less gives null.
      return _cursor.moveToFirst() && _cursor.getLong(0) > 0 ? _cursor.getLong(0) : null;
    } finally {
      _cursor.close();
      _query.release();
    }
  }

  @Override
  public List<Pending> getPending(int limit) {
    __db.assertNotSuspendingTransaction();
    // Entries come in id order, at most limit of them. They stay queued until markSynced deletes
    // them by id, so a failed send can be tried again.
    final RoomSQLiteQuery _query = RoomSQLiteQuery.acquire("SELECT * FROM `watch_outbox` ORDER BY `id` LIMIT ?", 1);
    _query.bindLong(1, limit);
    final Cursor _cursor = DBUtil.query(__db, _query, false, null);
    try {
      final int _cId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
      final int _cMedia = CursorUtil.getColumnIndexOrThrow(_cursor, "media_id");
      final int _cEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_id");
      final int _cSeason = CursorUtil.getColumnIndexOrThrow(_cursor, "season");
      final int _cEpisode = CursorUtil.getColumnIndexOrThrow(_cursor, "episode");
      final int _cLinkType = CursorUtil.getColumnIndexOrThrow(_cursor, "link_type");
      final int _cLinkId = CursorUtil.getColumnIndexOrThrow(_cursor, "link_id");
      final int _cPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position_sec");
      final int _cDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_sec");
      final int _cAt = CursorUtil.getColumnIndexOrThrow(_cursor, "at");
      final List<Pending> _result = new ArrayList<>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Pending _item = new Pending();
        _item.id = _cursor.getLong(_cId);
        _item.mediaType = _cursor.getString(_cType);
        _item.mediaId = _cursor.getString(_cMedia);
        _item.episodeId = _cursor.getLong(_cEpisodeId);
        _item.season = _cursor.getInt(_cSeason);
        _item.episode = _cursor.getInt(_cEpisode);
        // link_type may be NULL, because saveProgress binds a null linkType as NULL.
        _item.linkType = _cursor.isNull(_cLinkType) ? null : _cursor.getString(_cLinkType);
        _item.linkId = _cursor.getLong(_cLinkId);
        _item.positionSec = _cursor.getLong(_cPosition);
        _item.durationSec = _cursor.getLong(_cDuration);
        // at is in seconds, as saveProgress wrote it.
        _item.at = _cursor.getLong(_cAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _query.release();
    }
  }

  @Override
  public void markSynced(List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    // An id with no entry deletes nothing, and all the deletes commit together.
    final SupportSQLiteStatement _stmt = __db.compileStatement("DELETE FROM `watch_outbox` WHERE `id` = ?");
    __db.beginTransaction();
    try {
      for (Long id : ids) {
        _stmt.bindLong(1, id);
        _stmt.executeUpdateDelete();
      }
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearPending() {
    __db.assertNotSuspendingTransaction();
    // This is a single statement, so it runs without an explicit transaction.
    __db.compileStatement("DELETE FROM `watch_outbox`").executeUpdateDelete();
  }

  @Override
  public LiveData<List<EpisodeProgress>> getContinueWatching() {
    // Capped at 50 rows. continueCount applies the same cap, so the count matches this list.
    return observe("SELECT * FROM `watch_progress` AS w WHERE " + CONTINUE_WHERE + " ORDER BY w.`updated_at` DESC LIMIT 50");
  }

  @Override
  public LiveData<List<EpisodeProgress>> getWatchHistory() {
    // LATEST keeps only each title's most recent row, so a series appears once.
    return observe("SELECT * FROM `watch_progress` AS w WHERE " + LATEST + " ORDER BY w.`updated_at` DESC");
  }

  @Override
  public LiveData<List<EpisodeProgress>> progressFor(String type, String id) {
    // Normalized once here. The lambda runs again on every invalidation of watch_progress and
    // builds a fresh query each time, because queryProgress releases the one it is given.
    final String mediaType = StreamKey.normalizeType(type);
    final String mediaId = id == null ? "" : id;
    return __db.getInvalidationTracker().createLiveData(new String[]{"watch_progress"}, false, () -> {
      final RoomSQLiteQuery _query = RoomSQLiteQuery.acquire("SELECT * FROM `watch_progress`"
          + " WHERE `media_type` = ? AND `media_id` = ? ORDER BY `season`, `episode`", 2);
      _query.bindString(1, mediaType);
      _query.bindString(2, mediaId);
      return queryProgress(_query);
    });
  }

  @Override
  public LiveData<Integer> continueCount() {
    return __db.getInvalidationTracker().createLiveData(new String[]{"watch_progress"}, false, () -> {
      // The inner LIMIT 50 caps the count at what getContinueWatching can show, so 70 matching
      // rows count as 50.
      final RoomSQLiteQuery _query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM (SELECT 1 FROM `watch_progress` AS w"
          + " WHERE " + CONTINUE_WHERE + " LIMIT 50)", 0);
      final Cursor _cursor = DBUtil.query(__db, _query, false, null);
      try {
        // An empty result gives 0.
        return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
      } finally {
        _cursor.close();
        _query.release();
      }
    });
  }

  private LiveData<List<EpisodeProgress>> observe(String sql) {
    // false runs the query outside a transaction. A new RoomSQLiteQuery is acquired on each run
    // because queryProgress releases it.
    return __db.getInvalidationTracker().createLiveData(new String[]{"watch_progress"}, false,
        () -> queryProgress(RoomSQLiteQuery.acquire(sql, 0)));
  }

  // The caller owns the returned query and must release it, as queryProgress and getLinkId do.
  private RoomSQLiteQuery keyQuery(String select, String type, String id, long episodeId) {
    final RoomSQLiteQuery _query = RoomSQLiteQuery.acquire(select
        + " WHERE `media_type` = ? AND `media_id` = ? AND `episode_id` = ?", 3);
    _query.bindString(1, StreamKey.normalizeType(type));
    _query.bindString(2, id == null ? "" : id);
    _query.bindLong(3, episodeId);
    return _query;
  }

  // Columns are looked up by name, so SELECT * works whatever the column order, and a missing
  // column throws. Link and stream columns are not read. The query is released here, so it must
  // not be used again afterwards.
  private List<EpisodeProgress> queryProgress(RoomSQLiteQuery _query) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _query, false, null);
    try {
      final int _cType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
      final int _cMedia = CursorUtil.getColumnIndexOrThrow(_cursor, "media_id");
      final int _cEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_id");
      final int _cSeason = CursorUtil.getColumnIndexOrThrow(_cursor, "season");
      final int _cEpisode = CursorUtil.getColumnIndexOrThrow(_cursor, "episode");
      final int _cPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position_sec");
      final int _cDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_sec");
      final int _cCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final int _cSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_url");
      final int _cNextUp = CursorUtil.getColumnIndexOrThrow(_cursor, "next_up");
      final List<EpisodeProgress> _result = new ArrayList<>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final EpisodeProgress _item = new EpisodeProgress();
        _item.type = _cursor.getString(_cType);
        _item.id = _cursor.getString(_cMedia);
        _item.episodeId = _cursor.getLong(_cEpisodeId);
        _item.season = _cursor.getInt(_cSeason);
        _item.episode = _cursor.getInt(_cEpisode);
        _item.position = _cursor.getLong(_cPosition);
        _item.duration = _cursor.getLong(_cDuration);
        _item.finished = _cursor.getInt(_cCompleted) != 0;
        _item.updatedAt = _cursor.getLong(_cUpdatedAt);
        _item.source = _cursor.getString(_cSource);
        // name and poster_url may be NULL and map to null.
        _item.title = _cursor.isNull(_cName) ? null : _cursor.getString(_cName);
        _item.imageUrl = _cursor.isNull(_cPoster) ? null : _cursor.getString(_cPoster);
        _item.needsNext = _cursor.getInt(_cNextUp) != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _query.release();
    }
  }

  // bindString takes no null, so nullable text goes through bindNull.
  private static void bindNullable(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) stmt.bindNull(index);
    else stmt.bindString(index, value);
  }
}
