package com.zenledor.android.core.analytics;

import analytics.events.AnalyticsDao;
import analytics.events.AnalyticsDao_Impl;

import androidx.room.InvalidationTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "rawtypes", "deprecation"})
public final class AnalyticsDatabase_Impl extends AnalyticsDatabase {
  private volatile AnalyticsDao _analyticsDao;

  /** Creates the open helper that builds, opens and validates the schema. */
  @Override
  protected q1.h_2 h(final m1.g_2 config) {
    final m1.t_2 _openCallback = new m1.t_2(config, new m1.t_2.b_2(1) {
      /** Creates all tables. */
      @Override
      public void a(final q1.g_2 db) {
        // seq is the primary key. The upload code removes queued rows by seq, either up to an
        // acknowledged value or as an explicit list.
        db.n("CREATE TABLE IF NOT EXISTS `analytics_queue` (`seq` INTEGER NOT NULL, `json` TEXT NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`seq`))");
        // Counters are keyed by name, so each counter name has at most one row.
        db.n("CREATE TABLE IF NOT EXISTS `analytics_counters` (`name` TEXT NOT NULL, `value` INTEGER NOT NULL, PRIMARY KEY(`name`))");
        db.n("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This identity hash is the same literal that is passed with the open callback below. Keep
        // the two identical when the schema changes.
        db.n("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '92b1597ad61215c2394c5919c52af0bd')");
      }

      /** Drops all tables. */
      @Override
      public void b(final q1.g_2 db) {
        // Only the two data tables are dropped; room_master_table is left in place.
        db.n("DROP TABLE IF EXISTS `analytics_queue`");
        db.n("DROP TABLE IF EXISTS `analytics_counters`");
        final List<? extends m1.r_2.b_2> callbacks = AnalyticsDatabase_Impl.this.h;
        if (callbacks != null) {
          for (m1.r_2.b_2 callback : callbacks) {
            callback.b(db);
          }
        }
      }

      /** Called after the database was created. */
      @Override
      public void c(final q1.g_2 db) {
        final List<? extends m1.r_2.b_2> callbacks = AnalyticsDatabase_Impl.this.h;
        if (callbacks != null) {
          for (m1.r_2.b_2 callback : callbacks) {
            callback.a(db);
          }
        }
      }

      /** Called when the database is opened. */
      @Override
      public void d(final q1.g_2 db) {
        AnalyticsDatabase_Impl.this.a = db;
        AnalyticsDatabase_Impl.this.w(db);
        final List<? extends m1.r_2.b_2> callbacks = AnalyticsDatabase_Impl.this.h;
        if (callbacks != null) {
          for (m1.r_2.b_2 callback : callbacks) {
            callback.c(db);
          }
        }
      }

      /** Called before a migration. */
      @Override
      public void e(final q1.g_2 db) {
      }

      /** Called after a migration. */
      @Override
      public void f(final q1.g_2 db) {
        o1.b_2.a(db);
      }

      /** Validates the existing tables against the expected schema. */
      @Override
      public m1.t_2.c_2 g(final q1.g_2 db) {
        // Each entry restates a column from the CREATE TABLE above. Editing one without the other
        // makes the equals check below fail.
        final HashMap<String, o1.f_2.a_2> _columnsAnalyticsQueue = new HashMap<String, o1.f_2.a_2>(3);
        _columnsAnalyticsQueue.put("seq", new o1.f_2.a_2("seq", "INTEGER", true, 1, null, 1));
        _columnsAnalyticsQueue.put("json", new o1.f_2.a_2("json", "TEXT", true, 0, null, 1));
        _columnsAnalyticsQueue.put("created_at", new o1.f_2.a_2("created_at", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysAnalyticsQueue = new HashSet(0);
        final HashSet _indicesAnalyticsQueue = new HashSet(0);
        final o1.f_2 _infoAnalyticsQueue = new o1.f_2("analytics_queue", _columnsAnalyticsQueue, _foreignKeysAnalyticsQueue, _indicesAnalyticsQueue);
        final o1.f_2 _existingAnalyticsQueue = o1.f_2.a(db, "analytics_queue");
        // Tables are checked in order and the method returns at the first mismatch, so the message
        // names only one table.
        if (!_infoAnalyticsQueue.equals(_existingAnalyticsQueue)) {
          // The message includes both the expected and the found table description, so the drift
          // can be seen from the message alone.
          return new m1.t_2.c_2(false, "analytics_queue(com.zenledor.android.core.analytics.QueuedEventEntity).\n"
                  + " Expected:\n" + _infoAnalyticsQueue + "\n"
                  + " Found:\n" + _existingAnalyticsQueue);
        }
        final HashMap<String, o1.f_2.a_2> _columnsAnalyticsCounters = new HashMap<String, o1.f_2.a_2>(2);
        _columnsAnalyticsCounters.put("name", new o1.f_2.a_2("name", "TEXT", true, 1, null, 1));
        _columnsAnalyticsCounters.put("value", new o1.f_2.a_2("value", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysAnalyticsCounters = new HashSet(0);
        final HashSet _indicesAnalyticsCounters = new HashSet(0);
        final o1.f_2 _infoAnalyticsCounters = new o1.f_2("analytics_counters", _columnsAnalyticsCounters, _foreignKeysAnalyticsCounters, _indicesAnalyticsCounters);
        final o1.f_2 _existingAnalyticsCounters = o1.f_2.a(db, "analytics_counters");
        if (!_infoAnalyticsCounters.equals(_existingAnalyticsCounters)) {
          return new m1.t_2.c_2(false, "analytics_counters(com.zenledor.android.core.analytics.CounterEntity).\n"
                  + " Expected:\n" + _infoAnalyticsCounters + "\n"
                  + " Found:\n" + _existingAnalyticsCounters);
        }
        // Reached only when both tables match their expected description.
        return new m1.t_2.c_2(true, null);
      }
    }, "92b1597ad61215c2394c5919c52af0bd", "88b900462876d58200a14f69aea046eb");
    final q1.h_2.b_2 _sqliteConfig = q1.h_2.b_2.a(config.a).d(config.b).c(_openCallback).b();
    return config.c.a(_sqliteConfig);
  }

  /** Creates the invalidation tracker for both tables. */
  @Override
  protected InvalidationTracker g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these two tables are tracked. A table added later must also be listed here for its
    // changes to be observed.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "analytics_queue","analytics_counters");
  }

  /** Type converters required by each DAO. */
  @Override
  protected Map q() {
    final HashMap _typeConvertersMap = new HashMap();
    _typeConvertersMap.put(AnalyticsDao.class, AnalyticsDao_Impl.emptyList());
    return _typeConvertersMap;
  }

  /** Auto-migration specs; none. */
  @Override
  public Set p() {
    Set set = new HashSet();
    return set;
  }

  /** Auto-migrations; none. */
  @Override
  public List j(final Map autoMigrationSpecs) {
    List autoMigrations = new ArrayList();
    return autoMigrations;
  }

  @Override
  public AnalyticsDao getDao() {
    // This is a lock-free fast path. The second null check inside the lock ensures only one DAO
    // instance is ever created.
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
