/*
 * Declares the Room database holding watch progress and an outbox table, the two upgrade steps
 * from schema 3 to 5, and a lazily built process-wide instance kept in the file
 * "Content_Watching_DB". A file at version 3 goes through MIGRATION_3_4 and then MIGRATION_4_5 in
 * that order, while files at version 1 or 2 are dropped and rebuilt empty.
 */
package com.zenledor.android.data.watch;

import android.content.Context;

import app.watch.WatchStore;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class WatchDatabase extends RoomDatabase {
    public abstract WatchStore watchDao();

    /**
     * Written once under the class lock in buildWatchDatabase; volatile so the unlocked first
     * check sees a fully built database.
     */
    private static volatile WatchDatabase instance;

    // Migration from the old continue_watching schema to the new one. Maps:
    //   content_id        -> media_id
    //   type              -> media_type  (normalized to "series" or "movie")
    //   position (ms)     -> position_sec
    //   stream_url        -> stream_url
    //   v_type            -> server_type
    // Drops the old continue_watching table at the end.
    static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // Created without next_up; MIGRATION_4_5 adds it, so this step alone leaves a table
            // that version 5 validation would reject.
            db.execSQL("CREATE TABLE IF NOT EXISTS `watch_progress` ("
                    + "`media_type` TEXT NOT NULL, "
                    + "`media_id` TEXT NOT NULL, "
                    + "`episode_id` INTEGER NOT NULL, "
                    + "`season` INTEGER NOT NULL, "
                    + "`episode` INTEGER NOT NULL, "
                    + "`link_type` TEXT, "
                    + "`link_id` INTEGER NOT NULL, "
                    + "`position_sec` INTEGER NOT NULL, "
                    + "`duration_sec` INTEGER NOT NULL, "
                    + "`completed` INTEGER NOT NULL, "
                    + "`updated_at` INTEGER NOT NULL, "
                    + "`source` TEXT NOT NULL, "
                    + "`name` TEXT, "
                    + "`poster_url` TEXT, "
                    + "`stream_url` TEXT, "
                    + "`server_type` TEXT, "
                    + "PRIMARY KEY(`media_type`, `media_id`, `episode_id`))");
            // Created empty; nothing from the old table is copied into it.
            db.execSQL("CREATE TABLE IF NOT EXISTS `watch_outbox` ("
                    + "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "`media_type` TEXT NOT NULL, "
                    + "`media_id` TEXT NOT NULL, "
                    + "`episode_id` INTEGER NOT NULL, "
                    + "`season` INTEGER NOT NULL, "
                    + "`episode` INTEGER NOT NULL, "
                    + "`link_type` TEXT, "
                    + "`link_id` INTEGER NOT NULL, "
                    + "`position_sec` INTEGER NOT NULL, "
                    + "`duration_sec` INTEGER NOT NULL, "
                    + "`at` INTEGER NOT NULL)");
            // Example: an old row with type 'tv', content_id 'abc' and an integer position of
            // 90500 becomes media_type 'series', media_id 'abc', position_sec 90 and episode_id 0,
            // with updated_at set to the current second in milliseconds; a NULL type falls to
            // 'movie'. Rows with no content_id or a position of 0 or less are skipped. Since every
            // copied row has episode_id 0, two old rows with the same content_id and kind collapse
            // into one, the one the SELECT yields last replacing the other.
            db.execSQL("INSERT OR REPLACE INTO `watch_progress` ("
                    + "`media_type`, `media_id`, `episode_id`, `season`, `episode`, "
                    + "`link_type`, `link_id`, `position_sec`, `duration_sec`, "
                    + "`completed`, `updated_at`, `source`, "
                    + "`name`, `poster_url`, `stream_url`, `server_type`) "
                    + "SELECT "
                    + "CASE WHEN `type` IN ('tvseries', 'series', 'tv') THEN 'series' ELSE 'movie' END, "
                    + "`content_id`, "
                    + "0, 0, 0, "
                    + "NULL, 0, "
                    + "`position` / 1000, 0, 0, "
                    + "CAST(strftime('%s', 'now') AS INTEGER) * 1000, "
                    + "'app', "
                    + "`name`, `image_url`, `stream_url`, `v_type` "
                    + "FROM `continue_watching` "
                    + "WHERE `content_id` IS NOT NULL AND `position` > 0");
            // Must follow the copy above, which reads from this table.
            db.execSQL("DROP TABLE IF EXISTS `continue_watching`");
        }
    };

    // Adds the next_up flag. Defaults to 0, so existing rows are unaffected.
    static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // SQLite rejects ADD COLUMN ... NOT NULL without a non-null default. The 0 must also
            // equal the "0" default expected in WatchDatabase_Impl.onValidateSchema.
            db.execSQL("ALTER TABLE `watch_progress` ADD COLUMN `next_up` INTEGER NOT NULL DEFAULT 0");
        }
    };

    /**
     * Returns the same instance on every call after the first, so later callers' contexts are
     * ignored; keeping the application context means no activity is held.
     */
    public static WatchDatabase buildWatchDatabase(Context context) {
        if (instance == null) {
            synchronized (WatchDatabase.class) {
                if (instance == null) {
                    // fallbackToDestructiveMigrationFrom(1, 2) makes Room drop and recreate the
                    // tables, losing their rows, when the file is at version 1 or 2; any other
                    // version without a migration path fails the open.
                    instance = Room
                            .databaseBuilder(context.getApplicationContext(),
                                    WatchDatabase.class, "Content_Watching_DB")
                            .addMigrations(MIGRATION_3_4, MIGRATION_4_5)
                            .fallbackToDestructiveMigrationFrom(1, 2)
                            .build();
                }
            }
        }
        return instance;
    }
}
