/*
 * Room migrations applied in sequence: 1 to 2 adds four columns, and 2 to 3 adds three more and
 * creates the parts table. Each step only adds, so existing rows keep their data and take the
 * DEFAULT values. Both must be registered with the database builder for upgrades from version 1 or
 * 2 to succeed.
 */
package app.download2;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Schema steps of DownloadsDatabase up to version 3. The columns added here carry the DEFAULTs
 * that DownloadsDatabase_Impl expects ("0", "'app'", "''"); SQLite needs a default to add a NOT
 * NULL column to a table that has rows.
 */
public final class DownloadMigrations {

    /** Version 2: schedule flag, site downloads and the per-download folder. */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            // Existing downloads become unscheduled (0).
            db.execSQL("ALTER TABLE `downloads` ADD COLUMN `scheduled` INTEGER NOT NULL DEFAULT 0");
            // Existing downloads get the source 'app'.
            db.execSQL("ALTER TABLE `downloads` ADD COLUMN `source` TEXT NOT NULL DEFAULT 'app'");
            db.execSQL("ALTER TABLE `downloads` ADD COLUMN `siteItemId` INTEGER NOT NULL DEFAULT 0");
            // Existing downloads get an empty folder.
            db.execSQL("ALTER TABLE `downloads` ADD COLUMN `folderUri` TEXT NOT NULL DEFAULT ''");
        }
    };

    /** Version 3: ranged downloads (flag, thread limit, part plan) and season batches. */
    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            // Existing downloads start as ranged (0) with no remembered thread limit and no batch.
            db.execSQL("ALTER TABLE `downloads` ADD COLUMN `rangeless` INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE `downloads` ADD COLUMN `maxConnections` INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE `downloads` ADD COLUMN `batchId` INTEGER NOT NULL DEFAULT 0");
            // IF NOT EXISTS lets this step run over a table already present. The key (downloadId,
            // idx) is what insertParts' REPLACE conflicts on; there is no foreign key, so parts
            // are removed only through deleteParts.
            db.execSQL("CREATE TABLE IF NOT EXISTS `download_parts` (`downloadId` INTEGER NOT NULL, `idx` INTEGER NOT NULL, `start` INTEGER NOT NULL, `endInclusive` INTEGER NOT NULL, `written` INTEGER NOT NULL, PRIMARY KEY(`downloadId`, `idx`))");
        }
    };

    /**
     * Private, so the class only holds the two migrations.
     */
    private DownloadMigrations() {
    }
}
