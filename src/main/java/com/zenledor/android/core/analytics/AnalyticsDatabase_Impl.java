/*
 * Supplies the concrete analytics database: an open helper that creates, drops and validates the
 * analytics_queue and analytics_counters tables at schema version 1, an invalidation tracker over
 * both tables, a bulk clear, and a lazily built DAO. Each delegate callback does its own table
 * work first and then forwards to any registered RoomDatabase callbacks. onOpen stores the opened
 * database before the tracker and the callbacks see it.
 */
package com.zenledor.android.core.analytics;

import analytics.events.AnalyticsDao;
import analytics.events.AnalyticsDao_Impl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "rawtypes", "deprecation"})
public final class AnalyticsDatabase_Impl extends AnalyticsDatabase {
  // Volatile so that the lock-free first check in getDao sees a DAO that another thread has fully
  // built and published.
  private volatile AnalyticsDao _analyticsDao;

  /** Creates the open helper that builds, opens and validates the schema. */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The delegate carries schema version 1. The first trailing string must stay equal to the
    // value createAllTables writes into room_master_table, because the helper compares the stored
    // value with it when opening an existing file.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      /** Creates all tables. */
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // seq is the sole primary key, so two queued rows cannot share a seq. Every column is NOT
        // NULL, matching the not-null flags checked in onValidateSchema.
        db.execSQL("CREATE TABLE IF NOT EXISTS `analytics_queue` (`seq` INTEGER NOT NULL, `json` TEXT NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`seq`))");
        // Counters are keyed by name, so each name holds at most one value row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `analytics_counters` (`name` TEXT NOT NULL, `value` INTEGER NOT NULL, PRIMARY KEY(`name`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '92b1597ad61215c2394c5919c52af0bd')");
      }

      /** Drops all tables. */
      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `analytics_queue`");
        db.execSQL("DROP TABLE IF EXISTS `analytics_counters`");
        // Callbacks hear of the destructive migration only after both tables are gone.
        final List<? extends RoomDatabase.Callback> callbacks = AnalyticsDatabase_Impl.this.mCallbacks;
        if (callbacks != null) {
          for (RoomDatabase.Callback callback : callbacks) {
            callback.onDestructiveMigration(db);
          }
        }
      }

      /** Called after the database was created. */
      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> callbacks = AnalyticsDatabase_Impl.this.mCallbacks;
        if (callbacks != null) {
          for (RoomDatabase.Callback callback : callbacks) {
            callback.onCreate(db);
          }
        }
      }

      /** Called when the database is opened. */
      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // mDatabase is set first so that the invalidation tracker and the callbacks work against
        // the open connection.
        AnalyticsDatabase_Impl.this.mDatabase = db;
        AnalyticsDatabase_Impl.this.internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> callbacks = AnalyticsDatabase_Impl.this.mCallbacks;
        if (callbacks != null) {
          for (RoomDatabase.Callback callback : callbacks) {
            callback.onOpen(db);
          }
        }
      }

      /** Called before a migration. */
      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
      }

      /** Called after a migration. */
      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      /** Validates the existing tables against the expected schema. */
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Each expected column gives its name, SQL type, not-null flag and primary-key position (1
        // for the key column, 0 otherwise). The columns read from the file must equal this map
        // exactly, so an added, removed or retyped column fails validation.
        final HashMap<String, TableInfo.Column> _columnsAnalyticsQueue = new HashMap<String, TableInfo.Column>(3);
        _columnsAnalyticsQueue.put("seq", new TableInfo.Column("seq", "INTEGER", true, 1, null, 1));
        _columnsAnalyticsQueue.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, 1));
        _columnsAnalyticsQueue.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysAnalyticsQueue = new HashSet(0);
        final HashSet _indicesAnalyticsQueue = new HashSet(0);
        final TableInfo _infoAnalyticsQueue = new TableInfo("analytics_queue", _columnsAnalyticsQueue, _foreignKeysAnalyticsQueue, _indicesAnalyticsQueue);
        final TableInfo _existingAnalyticsQueue = TableInfo.read(db, "analytics_queue");
        // The first mismatching table stops validation, and its message prints both the expected
        // and the found layout.
        if (!_infoAnalyticsQueue.equals(_existingAnalyticsQueue)) {
          return new RoomOpenHelper.ValidationResult(false, "analytics_queue(com.zenledor.android.core.analytics.QueuedEventEntity).\n"
                  + " Expected:\n" + _infoAnalyticsQueue + "\n"
                  + " Found:\n" + _existingAnalyticsQueue);
        }
        final HashMap<String, TableInfo.Column> _columnsAnalyticsCounters = new HashMap<String, TableInfo.Column>(2);
        _columnsAnalyticsCounters.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, 1));
        _columnsAnalyticsCounters.put("value", new TableInfo.Column("value", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysAnalyticsCounters = new HashSet(0);
        final HashSet _indicesAnalyticsCounters = new HashSet(0);
        final TableInfo _infoAnalyticsCounters = new TableInfo("analytics_counters", _columnsAnalyticsCounters, _foreignKeysAnalyticsCounters, _indicesAnalyticsCounters);
        final TableInfo _existingAnalyticsCounters = TableInfo.read(db, "analytics_counters");
        if (!_infoAnalyticsCounters.equals(_existingAnalyticsCounters)) {
          return new RoomOpenHelper.ValidationResult(false, "analytics_counters(com.zenledor.android.core.analytics.CounterEntity).\n"
                  + " Expected:\n" + _infoAnalyticsCounters + "\n"
                  + " Found:\n" + _existingAnalyticsCounters);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "92b1597ad61215c2394c5919c52af0bd", "88b900462876d58200a14f69aea046eb");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  /** Creates the invalidation tracker for both tables. */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Both tables are observed, so a write to either notifies that table's observers; the maps
    // declare no shadow or view tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "analytics_queue","analytics_counters");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the deletes, the checkpoint and VACUUM block on
    // disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The two deletes commit together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `analytics_queue`");
      _db.execSQL("DELETE FROM `analytics_counters`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, even on failure, a full WAL checkpoint is forced. VACUUM then
      // shrinks the file, but only when no outer transaction is open, because SQLite rejects
      // VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /** Type converters required by each DAO. */
  @Override
  protected Map getRequiredTypeConverters() {
    final HashMap _typeConvertersMap = new HashMap();
    // Maps the one DAO class to the converter classes that the DAO implementation reports it
    // requires.
    _typeConvertersMap.put(AnalyticsDao.class, AnalyticsDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  /** Auto-migration specs; none. (Room 2.4 hook; Room 2.3.0 never calls it.) */
  public Set getRequiredAutoMigrationSpecs() {
    Set set = new HashSet();
    return set;
  }

  /** Auto-migrations; none. (Room 2.4 hook; Room 2.3.0 never calls it.) */
  public List getAutoMigrations(final Map autoMigrationSpecs) {
    // With no auto-migrations, a schema version change goes through the destructive fallback set
    // in getInstance.
    List autoMigrations = new ArrayList();
    return autoMigrations;
  }

  @Override
  public AnalyticsDao getDao() {
    // Lock-free fast path once the DAO exists; otherwise the synchronized block rechecks, so
    // concurrent first callers share one instance.
    if (_analyticsDao != null) {
      return _analyticsDao;
    } else {
      synchronized(this) {
        if(_analyticsDao == null) {
          _analyticsDao = new AnalyticsDao_Impl(this);
        }
        return _analyticsDao;
      }
    }
  }
}
