/*
 * Room data access over two tables: analytics_queue holds JSON events ordered by seq, and
 * analytics_counters holds name/value pairs. The constructor builds the insert statements as
 * EntityInsertionAdapter instances and the fixed deletes as SharedSQLiteStatement instances, all
 * over the same RoomDatabase. Reads acquire a RoomSQLiteQuery on each call and release it when
 * done. Every method calls assertNotMainThread, so callers must run them off the main thread, and
 * each write runs in its own transaction.
 */
package analytics.events;

import android.database.Cursor;

import com.zenledor.android.core.analytics.StampedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Every write calls endTransaction() in a finally block, so it runs even when the statement
 * throws. setTransactionSuccessful() is reached only when the statement completes normally.
 */
public final class AnalyticsDao_Impl implements AnalyticsDao {
    /**
     * One insertion adapter per table; each holds the INSERT OR REPLACE text and binds an entity's
     * fields to its placeholders.
     */
    private final EntityInsertionAdapter insertionAdapterOfCounter;
    private final EntityInsertionAdapter insertionAdapterOfEvent;
    private final RoomDatabase db;
    /**
     * Shared statements are compiled once and reused; acquire and release must be paired, which
     * the delete methods do in an outer finally.
     */
    private final SharedSQLiteStatement deleteUpToStatement;
    private final SharedSQLiteStatement deleteOldestStatement;
    private final SharedSQLiteStatement clearStatement;

    public AnalyticsDao_Impl(RoomDatabase db) {
        this.db = db;
        this.insertionAdapterOfCounter = new EntityInsertionAdapter(db) {
            @Override
            protected String createQuery() {
                // INSERT OR REPLACE makes this an upsert: on a conflict with a unique or primary
                // key, SQLite removes the old row and inserts the new values instead of failing.
                return "INSERT OR REPLACE INTO `analytics_counters` (`name`,`value`) VALUES (?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Object obj) {
                // Room calls this untyped overload; any object that is not a StampedValue fails
                // here with ClassCastException.
                bind(statement, (StampedValue) obj);
            }

            protected void bind(SupportSQLiteStatement statement, StampedValue counter) {
                // StampedValue(name, count): the counter's name sits in value, its count in timestamp.
                String name = counter.value;
                // A null name is bound as SQL NULL instead of throwing.
                if (name == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, name);
                }
                statement.bindLong(2, counter.timestamp);
            }
        };
        this.insertionAdapterOfEvent = new EntityInsertionAdapter(db) {
            @Override
            protected String createQuery() {
                // seq is bound from the object, so the caller chooses the sequence number, and a
                // reused seq replaces the stored row if that column is unique.
                return "INSERT OR REPLACE INTO `analytics_queue` (`seq`,`json`,`created_at`) VALUES (?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Object obj) {
                bind(statement, (QueuedEvent) obj);
            }

            protected void bind(SupportSQLiteStatement statement, QueuedEvent queuedEvent) {
                statement.bindLong(1, queuedEvent.seq);
                if (queuedEvent.json == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, queuedEvent.json);
                }
                statement.bindLong(3, queuedEvent.createdAt);
            }
        };
        this.deleteUpToStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                return "DELETE FROM analytics_queue WHERE seq <= ?";
            }
        };
        this.deleteOldestStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // The subquery picks the limit smallest seq values, so only the oldest rows go;
                // e.g. seqs 5,6,7,8 with limit 2 delete 5 and 6.
                return "DELETE FROM analytics_queue WHERE seq IN (SELECT seq FROM analytics_queue ORDER BY seq LIMIT ?)";
            }
        };
        this.clearStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                return "DELETE FROM analytics_queue";
            }
        };
    }

    /**
     * No type converters are needed because every column maps to a long or a String.
     */
    public static List getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void insertEvent(QueuedEvent queuedEvent) {
        this.db.assertNotMainThread();
        this.db.beginTransaction();
        try {
            this.insertionAdapterOfEvent.insert(queuedEvent);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void upsertCounter(StampedValue counter) {
        this.db.assertNotMainThread();
        this.db.beginTransaction();
        try {
            this.insertionAdapterOfCounter.insert(counter);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void deleteByIds(List list) {
        this.db.assertNotMainThread();
        // Builds the IN list with one placeholder per id, so the SQL text depends on the list size
        // and is compiled fresh on each call rather than shared; e.g. ids [3,7,9] give IN (?,?,?)
        // with 3, 7 and 9 bound at positions 1 to 3.
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("DELETE FROM analytics_queue WHERE seq IN (");
        int i = 1;
        int size = list == null ? 1 : list.size();
        StringUtil.appendPlaceholders(builder, size);
        builder.append(")");
        SupportSQLiteStatement statement = this.db.compileStatement(builder.toString());
        // A null list yields one placeholder bound to NULL; seq IN (NULL) matches no row, so
        // nothing is deleted.
        if (list == null) {
            statement.bindNull(1);
        } else {
            // Elements are cast to Long as they are read: a null element binds NULL and matches
            // nothing, and a non-Long element throws ClassCastException.
            for (Long id : (List<Long>) list) {
                if (id == null) {
                    statement.bindNull(i);
                } else {
                    statement.bindLong(i, id.longValue());
                }
                i++;
            }
        }
        this.db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public List getEvents(int limit) {
        // Rows come back oldest first by ascending seq, at most limit of them; in SQLite a
        // negative LIMIT means no limit.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM analytics_queue ORDER BY seq LIMIT ?", 1);
        query.bindLong(1, limit);
        this.db.assertNotMainThread();
        Cursor cursor = DBUtil.query(this.db, query, false, null);
        try {
            int seqIndex = CursorUtil.getColumnIndexOrThrow(cursor, "seq");
            int jsonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "json");
            int createdAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created_at");
            // The list is sized from the cursor's row count, so it does not grow while it fills.
            ArrayList events = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                QueuedEvent queuedEvent = new QueuedEvent();
                queuedEvent.seq = cursor.getLong(seqIndex);
                // A NULL json column becomes a null field, replacing the empty-string default that
                // QueuedEvent starts with.
                if (cursor.isNull(jsonIndex)) {
                    queuedEvent.json = null;
                } else {
                    queuedEvent.json = cursor.getString(jsonIndex);
                }
                queuedEvent.createdAt = cursor.getLong(createdAtIndex);
                events.add(queuedEvent);
            }
            return events;
        } finally {
            cursor.close();
            // The cursor is closed and release() is called even when reading a row throws.
            query.release();
        }
    }

    @Override
    public int count() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM analytics_queue", 0);
        this.db.assertNotMainThread();
        Cursor cursor = DBUtil.query(this.db, query, false, null);
        try {
            // COUNT(*) yields one row; the 0 fallback covers only a cursor that has no first row.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public Long getCounter(String name) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT value FROM analytics_counters WHERE name = ?", 1);
        // A null name binds NULL, and name = NULL is never true in SQL, so the method then returns
        // null.
        if (name == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, name);
        }
        this.db.assertNotMainThread();
        Cursor cursor = DBUtil.query(this.db, query, false, null);
        try {
            // Returns null both when no row exists and when its value is NULL, so callers cannot
            // tell the two cases apart.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return Long.valueOf(cursor.getLong(0));
            }
            return null;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public int deleteOldest(int limit) {
        this.db.assertNotMainThread();
        // The statement is bound before the transaction starts; the outer finally returns it for
        // reuse even if the delete or the transaction throws.
        SupportSQLiteStatement statement = this.deleteOldestStatement.acquire();
        statement.bindLong(1, limit);
        try {
            this.db.beginTransaction();
            try {
                // This is the number of rows removed, which is below limit when the queue holds
                // fewer rows.
                int deleted = statement.executeUpdateDelete();
                this.db.setTransactionSuccessful();
                return deleted;
            } finally {
                this.db.endTransaction();
            }
        } finally {
            this.deleteOldestStatement.release(statement);
        }
    }

    @Override
    public void deleteUpTo(long maxSeq) {
        this.db.assertNotMainThread();
        SupportSQLiteStatement statement = this.deleteUpToStatement.acquire();
        // The bound is inclusive: maxSeq 6 removes the rows with seq 5 and 6 and keeps 7.
        statement.bindLong(1, maxSeq);
        try {
            this.db.beginTransaction();
            try {
                statement.executeUpdateDelete();
                this.db.setTransactionSuccessful();
            } finally {
                this.db.endTransaction();
            }
        } finally {
            this.deleteUpToStatement.release(statement);
        }
    }

    @Override
    public void clear() {
        this.db.assertNotMainThread();
        // Empties analytics_queue only; analytics_counters is not touched.
        SupportSQLiteStatement statement = this.clearStatement.acquire();
        try {
            this.db.beginTransaction();
            try {
                statement.executeUpdateDelete();
                this.db.setTransactionSuccessful();
            } finally {
                this.db.endTransaction();
            }
        } finally {
            this.clearStatement.release(statement);
        }
    }
}
