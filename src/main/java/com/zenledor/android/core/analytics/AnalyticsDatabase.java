/*
 * Holds the single Room database named analytics.db, where queued analytics events are stored, and
 * exposes its DAO.
 */
package com.zenledor.android.core.analytics;

import analytics.events.AnalyticsDao;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

/** Durable storage for analytics events waiting to be uploaded. */
public abstract class AnalyticsDatabase extends RoomDatabase {
    private static volatile AnalyticsDatabase instance;

    /**
     * Double-checked locking on the volatile field builds the database once. A version change
     * without a migration drops and recreates the tables, discarding queued rows.
     */
    public static AnalyticsDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AnalyticsDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AnalyticsDatabase.class, "analytics.db")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }

        return instance;
    }

    public abstract AnalyticsDao getDao();
}
