package com.zenledor.android.data.local.downloads;

import android.content.Context;

import app.download2.DownloadDao;
import app.download2.DownloadMigrations;

import m1.q_2;
import m1.r_2;

import q1.g_2;

/**
 * Abstract database for download rows and their byte-range parts. Callers share one process-wide
 * instance through getInstance.
 */
public abstract class DownloadsDatabase extends r_2 {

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
        return (DownloadsDatabase) q_2
                .a(context.getApplicationContext(), DownloadsDatabase.class, name)
                .b(
                        DownloadMigrations.MIGRATION_1_2,
                        DownloadMigrations.MIGRATION_2_3
                )
                .a(new r_2.b_2() {
                    // Runs from the open path in DownloadsDatabase_Impl.d after the handle is
                    // stored. download_parts has no foreign key to downloads, so this sweep is the
                    // only cleanup for orphaned parts. downloads.id is NOT NULL, so NOT IN never
                    // meets a NULL and matches every orphan.
                    @Override
                    public void c(g_2 db) {
                        // Sweep orphaned parts whose download row no longer exists.
                        db.n("DELETE FROM download_parts WHERE downloadId " +
                                "NOT IN (SELECT id FROM downloads)");
                    }
                })
                .d();
    }
}
