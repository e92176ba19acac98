/*
 * Supplies the concrete Room database for watch data. Its open helper creates, upgrades and checks
 * schema version 5 of `watch_progress` and `watch_outbox`, the invalidation tracker watches both
 * tables, and watchDao lazily hands out one WatchDao typed as WatchStore. When the file opens,
 * RoomOpenHelper calls the delegate to create tables for a new file or run the migrations from
 * WatchDatabase for an older one, checks the result with onValidateSchema, and then onOpen stores
 * the handle and notifies callbacks. clearAllTables empties both tables in one transaction and
 * then compacts the file.
 */
package com.zenledor.android.data.watch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.watch.WatchDao;
import app.watch.WatchStore;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WatchDatabase_Impl extends WatchDatabase {
  // Holds the DAO after first use; volatile for the unlocked read in watchDao.
  private volatile WatchStore _watchDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
    // 5 must be the version MIGRATION_4_5 ends at. The two strings after the delegate are the
    // identities accepted from room_master_table, and a stored identity matching neither makes the
    // open fail.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Fresh installs get this single statement, while upgrades reach the same shape via
        // MIGRATION_3_4 then MIGRATION_4_5. Both paths must end with identical columns,
        // nullability and defaults, or onValidateSchema reports a mismatch.
        db.execSQL("CREATE TABLE IF NOT EXISTS `watch_progress` (`media_type` TEXT NOT NULL, `media_id` TEXT NOT NULL, `episode_id` INTEGER NOT NULL, `season` INTEGER NOT NULL, `episode` INTEGER NOT NULL, `link_type` TEXT, `link_id` INTEGER NOT NULL, `position_sec` INTEGER NOT NULL, `duration_sec` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `source` TEXT NOT NULL, `name` TEXT, `poster_url` TEXT, `stream_url` TEXT, `server_type` TEXT, `next_up` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`media_type`, `media_id`, `episode_id`))");
        // AUTOINCREMENT gives each outbox row an id that SQLite does not reuse after deletes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `watch_outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `media_type` TEXT NOT NULL, `media_id` TEXT NOT NULL, `episode_id` INTEGER NOT NULL, `season` INTEGER NOT NULL, `episode` INTEGER NOT NULL, `link_type` TEXT, `link_id` INTEGER NOT NULL, `position_sec` INTEGER NOT NULL, `duration_sec` INTEGER NOT NULL, `at` INTEGER NOT NULL)");
        // Holds the identity row Room checks on each open.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Must equal the first string passed to the RoomOpenHelper constructor below.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e275cd89b7f1089feab936e0ef85a491')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Used on the destructive path set by fallbackToDestructiveMigrationFrom(1, 2); Room then
        // recreates both tables through createAllTables.
        db.execSQL("DROP TABLE IF EXISTS `watch_progress`");
        db.execSQL("DROP TABLE IF EXISTS `watch_outbox`");
        // mCallbacks is null when the builder registered none, and buildWatchDatabase registers
        // none.
        final List<? extends RoomDatabase.Callback> _callbacks = WatchDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        // Runs only for a newly created file, after createAllTables.
        final List<? extends RoomDatabase.Callback> _callbacks = WatchDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The handle is assigned before internalInitInvalidationTracker and the callbacks run.
        WatchDatabase_Impl.this.mDatabase = db;
        // Sets up change tracking on this connection before any callback can query it.
        WatchDatabase_Impl.this.internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = WatchDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Nothing has to run before migrations.
      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
        // Drops any FTS content-sync triggers left after migrations; both tables here are plain
        // tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // 17 entries, one per column in createAllTables, next_up included.
        final HashMap<String, TableInfo.Column> _columnsWatchProgress = new HashMap<String, TableInfo.Column>(17);
        // Positions 1 to 3 follow PRIMARY KEY(`media_type`, `media_id`, `episode_id`), so there is
        // one row per media kind, media id and episode id; a table keyed in another order fails
        // validation.
        _columnsWatchProgress.put("media_type", new TableInfo.Column("media_type", "TEXT", true, 1, null, 1));
        _columnsWatchProgress.put("media_id", new TableInfo.Column("media_id", "TEXT", true, 2, null, 1));
        _columnsWatchProgress.put("episode_id", new TableInfo.Column("episode_id", "INTEGER", true, 3, null, 1));
        _columnsWatchProgress.put("season", new TableInfo.Column("season", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("episode", new TableInfo.Column("episode", "INTEGER", true, 0, null, 1));
        // false marks a nullable column; link_type, name, poster_url, stream_url and server_type
        // accept NULL, which MIGRATION_3_4 writes for link_type and may copy for the others.
        _columnsWatchProgress.put("link_type", new TableInfo.Column("link_type", "TEXT", false, 0, null, 1));
        _columnsWatchProgress.put("link_id", new TableInfo.Column("link_id", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("position_sec", new TableInfo.Column("position_sec", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("duration_sec", new TableInfo.Column("duration_sec", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("completed", new TableInfo.Column("completed", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, 1));
        _columnsWatchProgress.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsWatchProgress.put("poster_url", new TableInfo.Column("poster_url", "TEXT", false, 0, null, 1));
        _columnsWatchProgress.put("stream_url", new TableInfo.Column("stream_url", "TEXT", false, 0, null, 1));
        _columnsWatchProgress.put("server_type", new TableInfo.Column("server_type", "TEXT", false, 0, null, 1));
        _columnsWatchProgress.put("next_up", new TableInfo.Column("next_up", "INTEGER", true, 0, "0", 1));
        final HashSet _foreignKeysWatchProgress = new HashSet<>(0);
        final HashSet<TableInfo.Index> _indicesWatchProgress = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWatchProgress = new TableInfo("watch_progress", _columnsWatchProgress, _foreignKeysWatchProgress, _indicesWatchProgress);
        final TableInfo _existingWatchProgress = TableInfo.read(db, "watch_progress");
        // The first mismatch ends validation and fails the open with both descriptions, so
        // watch_outbox is not checked when watch_progress differs.
        if (!_infoWatchProgress.equals(_existingWatchProgress)) {
          return new RoomOpenHelper.ValidationResult(false, "watch_progress(com.zenledor.android.data.watch.WatchProgressEntity).\n"
                  + " Expected:\n" + _infoWatchProgress + "\n"
                  + " Found:\n" + _existingWatchProgress);
        }
        // 11 entries; id is the only primary-key column, at position 1.
        final HashMap<String, TableInfo.Column> _columnsWatchOutbox = new HashMap<String, TableInfo.Column>(11);
        _columnsWatchOutbox.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsWatchOutbox.put("media_type", new TableInfo.Column("media_type", "TEXT", true, 0, null, 1));
        _columnsWatchOutbox.put("media_id", new TableInfo.Column("media_id", "TEXT", true, 0, null, 1));
        _columnsWatchOutbox.put("episode_id", new TableInfo.Column("episode_id", "INTEGER", true, 0, null, 1));
        _columnsWatchOutbox.put("season", new TableInfo.Column("season", "INTEGER", true, 0, null, 1));
        _columnsWatchOutbox.put("episode", new TableInfo.Column("episode", "INTEGER", true, 0, null, 1));
        _columnsWatchOutbox.put("link_type", new TableInfo.Column("link_type", "TEXT", false, 0, null, 1));
        _columnsWatchOutbox.put("link_id", new TableInfo.Column("link_id", "INTEGER", true, 0, null, 1));
        _columnsWatchOutbox.put("position_sec", new TableInfo.Column("position_sec", "INTEGER", true, 0, null, 1));
        _columnsWatchOutbox.put("duration_sec", new TableInfo.Column("duration_sec", "INTEGER", true, 0, null, 1));
        _columnsWatchOutbox.put("at", new TableInfo.Column("at", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysWatchOutbox = new HashSet<>(0);
        final HashSet<TableInfo.Index> _indicesWatchOutbox = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWatchOutbox = new TableInfo("watch_outbox", _columnsWatchOutbox, _foreignKeysWatchOutbox, _indicesWatchOutbox);
        final TableInfo _existingWatchOutbox = TableInfo.read(db, "watch_outbox");
        if (!_infoWatchOutbox.equals(_existingWatchOutbox)) {
          return new RoomOpenHelper.ValidationResult(false, "watch_outbox(com.zenledor.android.data.watch.WatchOutboxEntity).\n"
                  + " Expected:\n" + _infoWatchOutbox + "\n"
                  + " Found:\n" + _existingWatchOutbox);
        }
        // Both tables matched, so the open proceeds.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e275cd89b7f1089feab936e0ef85a491", "090aa104602cf98e10c8996cb26d773d");
    // Opens the file named by configuration.name, "Content_Watching_DB" when built through
    // buildWatchDatabase.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views to map.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Names every table created in createAllTables. A new table must be listed here too.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "watch_progress","watch_outbox");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes commit together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `watch_progress`");
      // Deleting rows leaves the outbox AUTOINCREMENT counter in sqlite_sequence, so later outbox
      // ids continue above the highest ever used.
      _db.execSQL("DELETE FROM `watch_outbox`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even if a delete failed; the FULL checkpoint moves the write-ahead log into the main
      // file before VACUUM.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer transaction of
      // the caller is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Keyed by WatchStore, the type watchDao returns, while the object it builds is a WatchDao.
    _typeConvertersMap.put(WatchStore.class, WatchDao.emptyList());
    return _typeConvertersMap;
  }

  // Empty: schema steps come only from the migrations registered in buildWatchDatabase. (Room 2.4
  // hooks; Room 2.3.0 has no auto-migrations and never calls these two.)
  public Set getRequiredAutoMigrationSpecs() {
    // A new empty set on every call.
    final HashSet _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  public List getAutoMigrations(final Map autoMigrationSpecs) {
    final List _autoMigrations = new ArrayList<>();
    return _autoMigrations;
  }

  @Override
  public WatchStore watchDao() {
    // Unlocked fast path; the synchronized block builds the DAO at most once per database object.
    if (_watchDao != null) {
      return _watchDao;
    } else {
      synchronized(this) {
        if(_watchDao == null) {
          _watchDao = new WatchDao(this);
        }
        return _watchDao;
      }
    }
  }
}
