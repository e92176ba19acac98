package com.zenledor.android.data.watch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.watch.WatchDao;
import app.watch.WatchStore;

import m1.g_2;
import m1.r_2;
import m1.t_2;

import q1.h_2;

/**
 * Concrete watch database. The 5 given to the open callback is the version reached by
 * MIGRATION_4_5.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WatchDatabase_Impl extends WatchDatabase {
  // Volatile for the lock-free fast path in watchDao.
  private volatile WatchStore _watchDao;

  @Override
  protected h_2 h(final g_2 configuration) {
    final t_2 _openCallback = new t_2(configuration, new t_2.b_2(5) {
      @Override
      public void a(final q1.g_2 db) {
        // Fresh installs get this single statement, while upgrades reach the same shape via
        // MIGRATION_3_4 then MIGRATION_4_5. Both paths must end with identical columns,
        // nullability and defaults, or g reports a mismatch.
        db.n("CREATE TABLE IF NOT EXISTS `watch_progress` (`media_type` TEXT NOT NULL, `media_id` TEXT NOT NULL, `episode_id` INTEGER NOT NULL, `season` INTEGER NOT NULL, `episode` INTEGER NOT NULL, `link_type` TEXT, `link_id` INTEGER NOT NULL, `position_sec` INTEGER NOT NULL, `duration_sec` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `source` TEXT NOT NULL, `name` TEXT, `poster_url` TEXT, `stream_url` TEXT, `server_type` TEXT, `next_up` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`media_type`, `media_id`, `episode_id`))");
        // Only the autoincrement id is a key, so the same media and episode can be queued any
        // number of times.
        db.n("CREATE TABLE IF NOT EXISTS `watch_outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `media_type` TEXT NOT NULL, `media_id` TEXT NOT NULL, `episode_id` INTEGER NOT NULL, `season` INTEGER NOT NULL, `episode` INTEGER NOT NULL, `link_type` TEXT, `link_id` INTEGER NOT NULL, `position_sec` INTEGER NOT NULL, `duration_sec` INTEGER NOT NULL, `at` INTEGER NOT NULL)");
        db.n("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Must equal the first string passed to the t_2 constructor below.
        db.n("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e275cd89b7f1089feab936e0ef85a491')");
      }

      @Override
      public void b(final q1.g_2 db) {
        // Drops both tables, then notifies registered callbacks.
        db.n("DROP TABLE IF EXISTS `watch_progress`");
        db.n("DROP TABLE IF EXISTS `watch_outbox`");
        final List<? extends r_2.b_2> _callbacks = WatchDatabase_Impl.this.h;
        if (_callbacks != null) {
          for (r_2.b_2 _callback : _callbacks) {
            _callback.b(db);
          }
        }
      }

      @Override
      public void c(final q1.g_2 db) {
        final List<? extends r_2.b_2> _callbacks = WatchDatabase_Impl.this.h;
        if (_callbacks != null) {
          for (r_2.b_2 _callback : _callbacks) {
            _callback.a(db);
          }
        }
      }

      @Override
      public void d(final q1.g_2 db) {
        // The handle is assigned before w and the callbacks run.
        WatchDatabase_Impl.this.a = db;
        WatchDatabase_Impl.this.w(db);
        final List<? extends r_2.b_2> _callbacks = WatchDatabase_Impl.this.h;
        if (_callbacks != null) {
          for (r_2.b_2 _callback : _callbacks) {
            _callback.c(db);
          }
        }
      }

      @Override
      public void e(final q1.g_2 db) {
      }

      @Override
      public void f(final q1.g_2 db) {
        o1.b_2.a(db);
      }

      @Override
      public t_2.c_2 g(final q1.g_2 db) {
        // Capacity 17 equals the column count, next_up included.
        final HashMap<String, o1.f_2.a_2> _columnsWatchProgress = new HashMap<String, o1.f_2.a_2>(17);
        // Key positions 1, 2, 3 follow PRIMARY KEY(media_type, media_id, episode_id).
        _columnsWatchProgress.put("media_type", new o1.f_2.a_2("media_type", "TEXT", true, 1, null, 1));
        _columnsWatchProgress.put("media_id", new o1.f_2.a_2("media_id", "TEXT", true, 2, null, 1));
        _columnsWatchProgress.put("episode_id", new o1.f_2.a_2("episode_id", "INTEGER", true, 3, null, 1));
        _columnsWatchProgress.put("season", new o1.f_2.a_2("season", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("episode", new o1.f_2.a_2("episode", "INTEGER", true, 0, null, 1));
        // false here matches a column declared without NOT NULL. The same applies to name,
        // poster_url, stream_url and server_type.
        _columnsWatchProgress.put("link_type", new o1.f_2.a_2("link_type", "TEXT", false, 0, null, 1));
        _columnsWatchProgress.put("link_id", new o1.f_2.a_2("link_id", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("position_sec", new o1.f_2.a_2("position_sec", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("duration_sec", new o1.f_2.a_2("duration_sec", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("completed", new o1.f_2.a_2("completed", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("updated_at", new o1.f_2.a_2("updated_at", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("source", new o1.f_2.a_2("source", "TEXT", true, 0, null, 1));
        _columnsWatchProgress.put("name", new o1.f_2.a_2("name", "TEXT", false, 0, null, 1));
        _columnsWatchProgress.put("poster_url", new o1.f_2.a_2("poster_url", "TEXT", false, 0, null, 1));
        _columnsWatchProgress.put("stream_url", new o1.f_2.a_2("stream_url", "TEXT", false, 0, null, 1));
        _columnsWatchProgress.put("server_type", new o1.f_2.a_2("server_type", "TEXT", false, 0, null, 1));
        // The only column with a default. It must stay "0" to match both the CREATE TABLE and the
        // ALTER in MIGRATION_4_5.
        _columnsWatchProgress.put("next_up", new o1.f_2.a_2("next_up", "INTEGER", true, 0, "0", 1));
        final HashSet _foreignKeysWatchProgress = new HashSet<>(0);
        final HashSet<o1.f_2.e_2> _indicesWatchProgress = new HashSet<o1.f_2.e_2>(0);
        final o1.f_2 _infoWatchProgress = new o1.f_2("watch_progress", _columnsWatchProgress, _foreignKeysWatchProgress, _indicesWatchProgress);
        final o1.f_2 _existingWatchProgress = o1.f_2.a(db, "watch_progress");
        // Returning here skips the watch_outbox check.
        if (!_infoWatchProgress.equals(_existingWatchProgress)) {
          return new t_2.c_2(false, "watch_progress(com.zenledor.android.data.watch.WatchProgressEntity).\n"
                  + " Expected:\n" + _infoWatchProgress + "\n"
                  + " Found:\n" + _existingWatchProgress);
        }
        // Capacity 11 equals the column count. Only id has a key position.
        final HashMap<String, o1.f_2.a_2> _columnsWatchOutbox = new HashMap<String, o1.f_2.a_2>(11);
        _columnsWatchOutbox.put("id", new o1.f_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsWatchOutbox.put("media_type", new o1.f_2.a_2("media_type", "TEXT", true, 0, null, 1));
        _columnsWatchOutbox.put("media_id", new o1.f_2.a_2("media_id", "TEXT", true, 0, null, 1));
        _columnsWatchOutbox.put("episode_id", new o1.f_2.a_2("episode_id", "INTEGER", true, 0, null, 1));
        _columnsWatchOutbox.put("season", new o1.f_2.a_2("season", "INTEGER", true, 0, null, 1));
        _columnsWatchOutbox.put("episode", new o1.f_2.a_2("episode", "INTEGER", true, 0, null, 1));
        _columnsWatchOutbox.put("link_type", new o1.f_2.a_2("link_type", "TEXT", false, 0, null, 1));
        _columnsWatchOutbox.put("link_id", new o1.f_2.a_2("link_id", "INTEGER", true, 0, null, 1));
        _columnsWatchOutbox.put("position_sec", new o1.f_2.a_2("position_sec", "INTEGER", true, 0, null, 1));
        _columnsWatchOutbox.put("duration_sec", new o1.f_2.a_2("duration_sec", "INTEGER", true, 0, null, 1));
        _columnsWatchOutbox.put("at", new o1.f_2.a_2("at", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysWatchOutbox = new HashSet<>(0);
        final HashSet<o1.f_2.e_2> _indicesWatchOutbox = new HashSet<o1.f_2.e_2>(0);
        final o1.f_2 _infoWatchOutbox = new o1.f_2("watch_outbox", _columnsWatchOutbox, _foreignKeysWatchOutbox, _indicesWatchOutbox);
        final o1.f_2 _existingWatchOutbox = o1.f_2.a(db, "watch_outbox");
        if (!_infoWatchOutbox.equals(_existingWatchOutbox)) {
          return new t_2.c_2(false, "watch_outbox(com.zenledor.android.data.watch.WatchOutboxEntity).\n"
                  + " Expected:\n" + _infoWatchOutbox + "\n"
                  + " Found:\n" + _existingWatchOutbox);
        }
        return new t_2.c_2(true, null);
      }
    }, "e275cd89b7f1089feab936e0ef85a491", "090aa104602cf98e10c8996cb26d773d");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.a)
        .d(configuration.b)
        .c(_openCallback)
        .b();
    return configuration.c.a(_sqliteConfig);
  }

  @Override
  protected androidx.room.d_2 g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Names every table created in a. A new table must be listed here too.
    return new androidx.room.d_2(this, _shadowTablesMap, _viewTables, "watch_progress","watch_outbox");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> q() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(WatchStore.class, WatchDao.emptyList());
    return _typeConvertersMap;
  }

  // Empty: schema steps come only from the migrations registered in buildWatchDatabase.
  @Override
  public Set p() {
    final HashSet _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List j(final Map autoMigrationSpecs) {
    final List _autoMigrations = new ArrayList<>();
    return _autoMigrations;
  }

  @Override
  public WatchStore watchDao() {
    // Lock-free once set. The lock guards only first creation, so one DAO exists per database
    // instance.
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
