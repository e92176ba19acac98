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

import m1.g_2;
import m1.r_2;
import m1.t_2;

import q1.h_2;

/**
 * Concrete downloads database. The 3 given to the open callback is the version reached by
 * MIGRATION_2_3 in the builder.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadsDatabase_Impl extends DownloadsDatabase {
  // Volatile for the lock-free fast path in downloadDao.
  private volatile DownloadDao _downloadDao;

  @Override
  protected h_2 h(final g_2 configuration) {
    final t_2 _openCallback = new t_2(configuration, new t_2.b_2(3) {
      @Override
      public void a(final q1.g_2 db) {
        // Columns from scheduled onward carry DEFAULTs. Those defaults must match the default
        // strings expected in g ("0", "'app'", "''"), or validation rejects the table.
        db.n("CREATE TABLE IF NOT EXISTS `downloads` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `mediaId` TEXT NOT NULL, `seasonId` INTEGER NOT NULL, `seasonNumber` INTEGER NOT NULL, `seasonTitle` TEXT NOT NULL, `episodeId` INTEGER NOT NULL, `episodeNumber` INTEGER NOT NULL, `linkId` INTEGER NOT NULL, `title` TEXT NOT NULL, `subtitleLine` TEXT NOT NULL, `posterUrl` TEXT NOT NULL, `resolution` TEXT NOT NULL, `quality` TEXT NOT NULL, `url` TEXT NOT NULL, `fileName` TEXT NOT NULL, `contentUri` TEXT NOT NULL, `totalBytes` INTEGER NOT NULL, `downloadedBytes` INTEGER NOT NULL, `status` TEXT NOT NULL, `errorCode` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `subtitlesJson` TEXT NOT NULL, `pendingSubtitlesJson` TEXT NOT NULL, `scheduled` INTEGER NOT NULL DEFAULT 0, `source` TEXT NOT NULL DEFAULT 'app', `siteItemId` INTEGER NOT NULL DEFAULT 0, `folderUri` TEXT NOT NULL DEFAULT '', `rangeless` INTEGER NOT NULL DEFAULT 0, `maxConnections` INTEGER NOT NULL DEFAULT 0, `batchId` INTEGER NOT NULL DEFAULT 0)");
        // Must match the index expected in g, name and column included.
        db.n("CREATE INDEX IF NOT EXISTS `index_downloads_linkId` ON `downloads` (`linkId`)");
        // Composite key (downloadId, idx): one row per part index per download. There is no
        // foreign key, so deleting a download leaves its parts until the open-time sweep.
        db.n("CREATE TABLE IF NOT EXISTS `download_parts` (`downloadId` INTEGER NOT NULL, `idx` INTEGER NOT NULL, `start` INTEGER NOT NULL, `endInclusive` INTEGER NOT NULL, `written` INTEGER NOT NULL, PRIMARY KEY(`downloadId`, `idx`))");
        db.n("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stored identity string equals the first string passed to the t_2 constructor below. A
        // schema change has to update both together.
        db.n("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5c00e7ba70d57c53bba71daa32674aad')");
      }

      @Override
      public void b(final q1.g_2 db) {
        // Drops both tables, then lets registered callbacks react.
        db.n("DROP TABLE IF EXISTS `downloads`");
        db.n("DROP TABLE IF EXISTS `download_parts`");
        final List<? extends r_2.b_2> _callbacks = DownloadsDatabase_Impl.this.h;
        if (_callbacks != null) {
          for (r_2.b_2 _callback : _callbacks) {
            _callback.b(db);
          }
        }
      }

      @Override
      public void c(final q1.g_2 db) {
        final List<? extends r_2.b_2> _callbacks = DownloadsDatabase_Impl.this.h;
        if (_callbacks != null) {
          for (r_2.b_2 _callback : _callbacks) {
            _callback.a(db);
          }
        }
      }

      @Override
      public void d(final q1.g_2 db) {
        // The handle is assigned before w and the callbacks run, so callback c (the orphan sweep)
        // sees an assigned handle.
        DownloadsDatabase_Impl.this.a = db;
        DownloadsDatabase_Impl.this.w(db);
        final List<? extends r_2.b_2> _callbacks = DownloadsDatabase_Impl.this.h;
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

      // Compares the expected shape of each table with what is on disk. It returns a failure
      // holding both shapes on the first mismatch.
      @Override
      public t_2.c_2 g(final q1.g_2 db) {
        // Capacity 32 equals the column count of the CREATE TABLE above. Each entry gives name,
        // type, NOT NULL flag, primary-key position (0 = not in the key) and default text.
        final HashMap<String, o1.f_2.a_2> _columnsDownloads = new HashMap<String, o1.f_2.a_2>(32);
        _columnsDownloads.put("id", new o1.f_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsDownloads.put("type", new o1.f_2.a_2("type", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("mediaId", new o1.f_2.a_2("mediaId", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("seasonId", new o1.f_2.a_2("seasonId", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("seasonNumber", new o1.f_2.a_2("seasonNumber", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("seasonTitle", new o1.f_2.a_2("seasonTitle", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("episodeId", new o1.f_2.a_2("episodeId", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("episodeNumber", new o1.f_2.a_2("episodeNumber", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("linkId", new o1.f_2.a_2("linkId", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("title", new o1.f_2.a_2("title", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("subtitleLine", new o1.f_2.a_2("subtitleLine", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("posterUrl", new o1.f_2.a_2("posterUrl", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("resolution", new o1.f_2.a_2("resolution", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("quality", new o1.f_2.a_2("quality", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("url", new o1.f_2.a_2("url", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("fileName", new o1.f_2.a_2("fileName", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("contentUri", new o1.f_2.a_2("contentUri", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("totalBytes", new o1.f_2.a_2("totalBytes", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("downloadedBytes", new o1.f_2.a_2("downloadedBytes", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("status", new o1.f_2.a_2("status", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("errorCode", new o1.f_2.a_2("errorCode", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("createdAt", new o1.f_2.a_2("createdAt", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("updatedAt", new o1.f_2.a_2("updatedAt", "INTEGER", true, 0, null, 1));
        _columnsDownloads.put("subtitlesJson", new o1.f_2.a_2("subtitlesJson", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("pendingSubtitlesJson", new o1.f_2.a_2("pendingSubtitlesJson", "TEXT", true, 0, null, 1));
        _columnsDownloads.put("scheduled", new o1.f_2.a_2("scheduled", "INTEGER", true, 0, "0", 1));
        _columnsDownloads.put("source", new o1.f_2.a_2("source", "TEXT", true, 0, "'app'", 1));
        _columnsDownloads.put("siteItemId", new o1.f_2.a_2("siteItemId", "INTEGER", true, 0, "0", 1));
        _columnsDownloads.put("folderUri", new o1.f_2.a_2("folderUri", "TEXT", true, 0, "''", 1));
        _columnsDownloads.put("rangeless", new o1.f_2.a_2("rangeless", "INTEGER", true, 0, "0", 1));
        _columnsDownloads.put("maxConnections", new o1.f_2.a_2("maxConnections", "INTEGER", true, 0, "0", 1));
        _columnsDownloads.put("batchId", new o1.f_2.a_2("batchId", "INTEGER", true, 0, "0", 1));
        final HashSet _foreignKeysDownloads = new HashSet<>(0);
        final HashSet<o1.f_2.e_2> _indicesDownloads = new HashSet<o1.f_2.e_2>(1);
        // Expected unique flag false and ascending order on linkId, matching the plain CREATE
        // INDEX.
        _indicesDownloads.add(new o1.f_2.e_2("index_downloads_linkId", false, Arrays.asList("linkId"), Arrays.asList("ASC")));
        final o1.f_2 _infoDownloads = new o1.f_2("downloads", _columnsDownloads, _foreignKeysDownloads, _indicesDownloads);
        final o1.f_2 _existingDownloads = o1.f_2.a(db, "downloads");
        // Returning here means download_parts is not checked when downloads already differs.
        if (!_infoDownloads.equals(_existingDownloads)) {
          return new t_2.c_2(false, "downloads(com.zenledor.android.data.local.downloads.DownloadEntity).\n"
                  + " Expected:\n" + _infoDownloads + "\n"
                  + " Found:\n" + _existingDownloads);
        }
        // Key positions 1 and 2 follow the PRIMARY KEY(downloadId, idx) order. Swapping them in
        // the DDL breaks validation.
        final HashMap<String, o1.f_2.a_2> _columnsDownloadParts = new HashMap<String, o1.f_2.a_2>(5);
        _columnsDownloadParts.put("downloadId", new o1.f_2.a_2("downloadId", "INTEGER", true, 1, null, 1));
        _columnsDownloadParts.put("idx", new o1.f_2.a_2("idx", "INTEGER", true, 2, null, 1));
        _columnsDownloadParts.put("start", new o1.f_2.a_2("start", "INTEGER", true, 0, null, 1));
        _columnsDownloadParts.put("endInclusive", new o1.f_2.a_2("endInclusive", "INTEGER", true, 0, null, 1));
        _columnsDownloadParts.put("written", new o1.f_2.a_2("written", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysDownloadParts = new HashSet<>(0);
        // No indices expected. Adding one to the DDL needs a matching entry here.
        final HashSet<o1.f_2.e_2> _indicesDownloadParts = new HashSet<o1.f_2.e_2>(0);
        final o1.f_2 _infoDownloadParts = new o1.f_2("download_parts", _columnsDownloadParts, _foreignKeysDownloadParts, _indicesDownloadParts);
        final o1.f_2 _existingDownloadParts = o1.f_2.a(db, "download_parts");
        if (!_infoDownloadParts.equals(_existingDownloadParts)) {
          return new t_2.c_2(false, "download_parts(com.zenledor.android.data.local.downloads.DownloadPartEntity).\n"
                  + " Expected:\n" + _infoDownloadParts + "\n"
                  + " Found:\n" + _existingDownloadParts);
        }
        return new t_2.c_2(true, null);
      }
    }, "5c00e7ba70d57c53bba71daa32674aad", "c4bdc1ff11fa91a912c4bb98eed6fca4");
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
    return new androidx.room.d_2(this, _shadowTablesMap, _viewTables, "downloads","download_parts");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> q() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DownloadDao.class, DownloadDao_Impl.emptyList());
    return _typeConvertersMap;
  }

  // Empty: every schema step comes from the migrations registered in the builder.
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
  public DownloadDao downloadDao() {
    // Read without locking once set. The lock is taken only while the DAO is still null, so
    // exactly one DAO exists per database instance.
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
