package com.zenledor.android.data.local.downloads;

import android.content.Context;

import app.download2.DownloadDao;
import app.download2.DownloadMigrations;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Abstract database for download rows and their byte-range parts. Callers share one process-wide
 * instance through getInstance.
 */
public abstract class DownloadsDatabase extends RoomDatabase {

    public abstract DownloadDao downloadDao();

    /**
     * Volatile so a thread that skips the lock still sees a fully built instance.
     */
    private static volatile DownloadsDatabase instance;

    /**
     * Only the first call's context matters; later calls return the cached instance and ignore the
     * argument.
     */
    public static DownloadsDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadsDatabase.class) {
                if (instance == null) {
                    instance = buildDownloadsDatabase(context, "downloads.db");
                }
            }
        }
        return instance;
    }

    /**
     * Builds the downloads database with all migrations registered.
     */
    public static DownloadsDatabase buildDownloadsDatabase(Context context, String name) {
        // Not guarded by the lock, so calling this directly opens a second, independent instance
        // on the same file.
        return Room
                .databaseBuilder(context.getApplicationContext(), DownloadsDatabase.class, name)
                .addMigrations(
                        DownloadMigrations.MIGRATION_1_2,
                        DownloadMigrations.MIGRATION_2_3
                )
                .addCallback(new RoomDatabase.Callback() {
                    // Runs from the open path in DownloadsDatabase_Impl's onOpen after the handle is
                    // stored. download_parts has no foreign key to downloads, so this sweep is the
                    // only cleanup for orphaned parts. downloads.id is NOT NULL, so NOT IN never
                    // meets a NULL and matches every orphan.
                    @Override
                    public void onOpen(SupportSQLiteDatabase db) {
                        // Sweep orphaned parts whose download row no longer exists.
                        db.execSQL("DELETE FROM download_parts WHERE downloadId " +
                                "NOT IN (SELECT id FROM downloads)");
                    }
                })
                .build();
    }
}
