/*
 * Supplies the concrete Room database for the downloads tables. Its open helper creates, upgrades
 * and checks schema version 3 of `downloads` and `download_parts`, the invalidation tracker
 * watches both tables, and downloadDao hands out one lazily made DownloadDao_Impl. When the file
 * opens, RoomOpenHelper drives the delegate: createAllTables and onCreate for a new file, or the
 * builder's migrations and then onPostMigrate for an older one. onValidateSchema then compares the
 * live tables with the expected shape, and onOpen stores the handle and runs registered callbacks.
 * clearAllTables empties both tables in one transaction and then compacts the file.
 */
package com.zenledor.android.data.local.downloads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.download2.DownloadDao;
import downloads.DownloadDao_Impl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadsDatabase_Impl extends DownloadsDatabase {
  // Cached DAO, created on the first downloadDao call; volatile so the unlocked read there sees an
  // instance fully built by another thread.
  private volatile DownloadDao _downloadDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
    // 3 is the schema version this code expects; an older file is brought up through MIGRATION_1_2
    // and MIGRATION_2_3 from the builder, and with no destructive fallback set there, a version
    // with no migration path makes Room fail the open rather than drop data. The two strings after
    // the delegate are the identities Room accepts from room_master_table; a stored value matching
    // neither also fails the open.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Columns from scheduled onward carry DEFAULTs. Those defaults must match the default
        // strings expected in onValidateSchema ("0", "'app'", "''"), or validation rejects the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `downloads` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `mediaId` TEXT NOT NULL, `seasonId` INTEGER NOT NULL, `seasonNumber` INTEGER NOT NULL, `seasonTitle` TEXT NOT NULL, `episodeId` INTEGER NOT NULL, `episodeNumber` INTEGER NOT NULL, `linkId` INTEGER NOT NULL, `title` TEXT NOT NULL, `subtitleLine` TEXT NOT NULL, `posterUrl` TEXT NOT NULL, `resolution` TEXT NOT NULL, `quality` TEXT NOT NULL, `url` TEXT NOT NULL, `fileName` TEXT NOT NULL, `contentUri` TEXT NOT NULL, `totalBytes` INTEGER NOT NULL, `downloadedBytes` INTEGER NOT NULL, `status` TEXT NOT NULL, `errorCode` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `subtitlesJson` TEXT NOT NULL, `pendingSubtitlesJson` TEXT NOT NULL, `scheduled` INTEGER NOT NULL DEFAULT 0, `source` TEXT NOT NULL DEFAULT 'app', `siteItemId` INTEGER NOT NULL DEFAULT 0, `folderUri` TEXT NOT NULL DEFAULT '', `rangeless` INTEGER NOT NULL DEFAULT 0, `maxConnections` INTEGER NOT NULL DEFAULT 0, `batchId` INTEGER NOT NULL DEFAULT 0)");
        // Must match the index expected in onValidateSchema, name and column included.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_downloads_linkId` ON `downloads` (`linkId`)");
        // The primary key is the pair (downloadId, idx), so a download holds at most one row per
        // idx while the same idx may repeat across downloads; inserting an existing pair
        // conflicts.
        db.execSQL("CREATE TABLE IF NOT EXISTS `download_parts` (`downloadId` INTEGER NOT NULL, `idx` INTEGER NOT NULL, `start` INTEGER NOT NULL, `endInclusive` INTEGER NOT NULL, `written` INTEGER NOT NULL, PRIMARY KEY(`downloadId`, `idx`))");
        // Room reads this table on each open to compare the stored identity with the strings given
        // to RoomOpenHelper.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stored identity string equals the first string passed to the RoomOpenHelper constructor below. A
        // schema change has to update both together.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5c00e7ba70d57c53bba71daa32674aad')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Room rebuilds both tables through createAllTables after this destructive reset.
        db.execSQL("DROP TABLE IF EXISTS `downloads`");
        db.execSQL("DROP TABLE IF EXISTS `download_parts`");
        // mCallbacks is null when the builder registered none; the callback from
        // buildDownloadsDatabase overrides only onOpen, so it does nothing here or in onCreate.
        final List<? extends RoomDatabase.Callback> _callbacks = DownloadsDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = DownloadsDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The handle is assigned before internalInitInvalidationTracker and the callbacks run, so
        // the onOpen callback (the orphan sweep) sees an assigned handle.
        DownloadsDatabase_Impl.this.mDatabase = db;
        DownloadsDatabase_Impl.this.internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = DownloadsDatabase_Impl.this.mCallbacks;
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
        // 32 entries, one per column in createAllTables. Each Column gives name, type affinity,
        // NOT NULL flag, position in the primary key (0 when not part of it) and the default
        // exactly as SQLite reports it, quotes included.
        final HashMap<String, TableInfo.Column> _columnsDownloads = new HashMap<String, TableInfo.Column>(32);
        _columnsDownloads.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsDownloads.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("mediaId", new TableInfo.Column("mediaId", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("seasonId", new TableInfo.Column("seasonId", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("seasonNumber", new TableInfo.Column("seasonNumber", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("seasonTitle", new TableInfo.Column("seasonTitle", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("episodeId", new TableInfo.Column("episodeId", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("episodeNumber", new TableInfo.Column("episodeNumber", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("linkId", new TableInfo.Column("linkId", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("subtitleLine", new TableInfo.Column("subtitleLine", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("posterUrl", new TableInfo.Column("posterUrl", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("resolution", new TableInfo.Column("resolution", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("quality", new TableInfo.Column("quality", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("fileName", new TableInfo.Column("fileName", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("contentUri", new TableInfo.Column("contentUri", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("totalBytes", new TableInfo.Column("totalBytes", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("downloadedBytes", new TableInfo.Column("downloadedBytes", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("errorCode", new TableInfo.Column("errorCode", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("subtitlesJson", new TableInfo.Column("subtitlesJson", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("pendingSubtitlesJson", new TableInfo.Column("pendingSubtitlesJson", "TEXT", true, 0, null, 1));
        // A migration adding one of these columns must write the same literal, for example ADD
        // COLUMN `source` TEXT NOT NULL DEFAULT 'app'; DEFAULT "app" would read back with other
        // quotes and fail the comparison.
        _columnsDownloads.put("scheduled", new TableInfo.Column("scheduled", "INTEGER", true, 0, "0", 1));
        _columnsDownloads.put("source", new TableInfo.Column("source", "TEXT", true, 0, "'app'", 1));
        _columnsDownloads.put("siteItemId", new TableInfo.Column("siteItemId", "INTEGER", true, 0, "0", 1));
        _columnsDownloads.put("folderUri", new TableInfo.Column("folderUri", "TEXT", true, 0, "''", 1));
        _columnsDownloads.put("rangeless", new TableInfo.Column("rangeless", "INTEGER", true, 0, "0", 1));
        _columnsDownloads.put("maxConnections", new TableInfo.Column("maxConnections", "INTEGER", true, 0, "0", 1));
        _columnsDownloads.put("batchId", new TableInfo.Column("batchId", "INTEGER", true, 0, "0", 1));
        // No foreign keys are expected; a table that declared one would not match.
        final HashSet _foreignKeysDownloads = new HashSet<>(0);
        final HashSet<TableInfo.Index> _indicesDownloads = new HashSet<TableInfo.Index>(1);
        // Expected unique flag false on linkId, matching the plain CREATE INDEX.
        _indicesDownloads.add(new TableInfo.Index("index_downloads_linkId", false, Arrays.asList("linkId")));
        final TableInfo _infoDownloads = new TableInfo("downloads", _columnsDownloads, _foreignKeysDownloads, _indicesDownloads);
        final TableInfo _existingDownloads = TableInfo.read(db, "downloads");
        // Checking stops at the first table that differs, so a mismatch in downloads hides any in
        // download_parts; the false result makes the open fail with both descriptions.
        if (!_infoDownloads.equals(_existingDownloads)) {
          return new RoomOpenHelper.ValidationResult(false, "downloads(app.download2.DownloadEntity).\n"
                  + " Expected:\n" + _infoDownloads + "\n"
                  + " Found:\n" + _existingDownloads);
        }
        final HashMap<String, TableInfo.Column> _columnsDownloadParts = new HashMap<String, TableInfo.Column>(5);
        // Positions 1 and 2 follow the order in PRIMARY KEY(`downloadId`, `idx`); a table keyed as
        // (idx, downloadId) would fail here.
        _columnsDownloadParts.put("downloadId", new TableInfo.Column("downloadId", "INTEGER", true, 1, null, 1));
        _columnsDownloadParts.put("idx", new TableInfo.Column("idx", "INTEGER", true, 2, null, 1));
        _columnsDownloadParts.put("start", new TableInfo.Column("start", "INTEGER", true, 0, null, 1));
        _columnsDownloadParts.put("endInclusive", new TableInfo.Column("endInclusive", "INTEGER", true, 0, null, 1));
        _columnsDownloadParts.put("written", new TableInfo.Column("written", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysDownloadParts = new HashSet<>(0);
        final HashSet<TableInfo.Index> _indicesDownloadParts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDownloadParts = new TableInfo("download_parts", _columnsDownloadParts, _foreignKeysDownloadParts, _indicesDownloadParts);
        final TableInfo _existingDownloadParts = TableInfo.read(db, "download_parts");
        if (!_infoDownloadParts.equals(_existingDownloadParts)) {
          return new RoomOpenHelper.ValidationResult(false, "download_parts(com.zenledor.android.data.local.downloads.DownloadPartEntity).\n"
                  + " Expected:\n" + _infoDownloadParts + "\n"
                  + " Found:\n" + _existingDownloadParts);
        }
        // Both tables matched, so the open proceeds.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5c00e7ba70d57c53bba71daa32674aad", "c4bdc1ff11fa91a912c4bb98eed6fca4");
    // The helper opens the file named by configuration.name, "downloads.db" when obtained through
    // getInstance, and routes open events to the RoomOpenHelper above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Names every table created in createAllTables. A new table must be listed here too.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "downloads","download_parts");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Deleting rows leaves SQLite's AUTOINCREMENT counter in sqlite_sequence, so new downloads
      // keep getting ids above the highest ever used.
      _db.execSQL("DELETE FROM `downloads`");
      _db.execSQL("DELETE FROM `download_parts`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even when a delete failed; a FULL checkpoint copies the write-ahead log into the main
      // file before VACUUM rebuilds it.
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
    // Maps the DAO type to the converter classes DownloadDao_Impl reports it needs.
    _typeConvertersMap.put(DownloadDao.class, DownloadDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Empty: every schema step comes from the migrations registered in the builder. (Room 2.4
  // hooks; Room 2.3.0 has no auto-migrations and never calls these two.)
  public Set getRequiredAutoMigrationSpecs() {
    final HashSet _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  public List getAutoMigrations(final Map autoMigrationSpecs) {
    final List _autoMigrations = new ArrayList<>();
    return _autoMigrations;
  }

  @Override
  public DownloadDao downloadDao() {
    // Fast path without locking once the DAO exists; the synchronized block creates it at most
    // once per database object.
    if (_downloadDao != null) {
      return _downloadDao;
    } else {
      synchronized(this) {
        if(_downloadDao == null) {
          _downloadDao = new DownloadDao_Impl(this);
        }
        return _downloadDao;
      }
    }
  }
}
