package analytics.events;

import android.database.Cursor;

import com.zenledor.android.core.analytics.StampedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import m1.j_2;
import m1.r_2;
import m1.u_2;
import m1.z_2;

import o1.a_2;
import o1.b_2;

import q1.k_2;

/**
 * Every write calls i() in a finally block, so it runs even when the statement throws. D() is
 * reached only when the statement completes normally.
 */
public final class AnalyticsDao_Impl implements AnalyticsDao {
    private final j_2 insertionAdapterOfCounter;
    private final j_2 insertionAdapterOfEvent;
    private final r_2 db;
    private final z_2 deleteUpToStatement;
    private final z_2 deleteOldestStatement;
    private final z_2 clearStatement;

    public AnalyticsDao_Impl(r_2 db) {
        this.db = db;
        this.insertionAdapterOfCounter = new j_2(db) {
            @Override
            protected String e() {
                // On a key conflict, the existing row is replaced instead of the insert failing.
                return "INSERT OR REPLACE INTO `analytics_counters` (`name`,`value`) VALUES (?,?)";
            }

            @Override
            protected void i(k_2 statement, Object obj) {
                bind(statement, (StampedValue) obj);
            }

            protected void bind(k_2 statement, StampedValue counter) {
                String name = counter.name;
                if (name == null) {
                    // Null and non-null names take different bind calls. Position 1 is the name
                    // and position 2 the value.
                    statement.g0(1);
                } else {
                    statement.o(1, name);
                }
                statement.F(2, counter.value);
            }
        };
        this.insertionAdapterOfEvent = new j_2(db) {
            @Override
            protected String e() {
                // seq is bound explicitly, so inserting an event with a seq already present
                // replaces that queued row.
                return "INSERT OR REPLACE INTO `analytics_queue` (`seq`,`json`,`created_at`) VALUES (?,?,?)";
            }

            @Override
            protected void i(k_2 statement, Object obj) {
                bind(statement, (QueuedEvent) obj);
            }

            protected void bind(k_2 statement, QueuedEvent queuedEvent) {
                statement.F(1, queuedEvent.seq);
                if (queuedEvent.json == null) {
                    statement.g0(2);
                } else {
                    statement.o(2, queuedEvent.json);
                }
                statement.F(3, queuedEvent.createdAt);
            }
        };
        this.deleteUpToStatement = new z_2(db) {
            @Override
            public String e() {
                return "DELETE FROM analytics_queue WHERE seq <= ?";
            }
        };
        this.deleteOldestStatement = new z_2(db) {
            @Override
            public String e() {
                // The subquery picks the lowest seq values. For example, limit 10 on 25 rows
                // leaves the 15 highest. In SQLite a negative LIMIT means no cap, which deletes
                // every row.
                return "DELETE FROM analytics_queue WHERE seq IN (SELECT seq FROM analytics_queue ORDER BY seq LIMIT ?)";
            }
        };
        this.clearStatement = new z_2(db) {
            @Override
            public String e() {
                return "DELETE FROM analytics_queue";
            }
        };
    }

    public static List getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void insertEvent(QueuedEvent queuedEvent) {
        this.db.d();
        this.db.e();
        try {
            this.insertionAdapterOfEvent.k(queuedEvent);
            this.db.D();
        } finally {
            this.db.i();
        }
    }

    @Override
    public void upsertCounter(StampedValue counter) {
        this.db.d();
        this.db.e();
        try {
            this.insertionAdapterOfCounter.k(counter);
            this.db.D();
        } finally {
            this.db.i();
        }
    }

    @Override
    public void deleteByIds(List list) {
        this.db.d();
        StringBuilder builder = o1.e_2.b();
        builder.append("DELETE FROM analytics_queue WHERE seq IN (");
        // Bind positions are 1-based, matching SQL parameter numbering.
        int i = 1;
        // A null list still produces one placeholder, so there is exactly one parameter to bind.
        // Otherwise there is one placeholder per element.
        int size = list == null ? 1 : list.size();
        o1.e_2.a(builder, size);
        builder.append(")");
        // The statement is compiled on every call because the placeholder count depends on the
        // list size, unlike the statements created in the constructor.
        k_2 statement = this.db.f(builder.toString());
        if (list == null) {
            statement.g0(1);
        } else {
            // Null elements are bound through their own branch, so no unboxing of a null Long
            // happens.
            for (Long id : (List<Long>) list) {
                if (id == null) {
                    statement.g0(i);
                } else {
                    statement.F(i, id.longValue());
                }
                i++;
            }
        }
        this.db.e();
        try {
            statement.r();
            this.db.D();
        } finally {
            this.db.i();
        }
    }

    @Override
    public List getEvents(int limit) {
        // Rows come back in ascending seq order, at most limit of them.
        u_2 query = u_2.c("SELECT * FROM analytics_queue ORDER BY seq LIMIT ?", 1);
        query.F(1, limit);
        this.db.d();
        Cursor cursor = b_2.b(this.db, query, false, null);
        try {
            // Columns are looked up by name once, so the order of columns from SELECT * does not
            // matter.
            int seqIndex = a_2.e(cursor, "seq");
            int jsonIndex = a_2.e(cursor, "json");
            int createdAtIndex = a_2.e(cursor, "created_at");
            ArrayList events = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                QueuedEvent queuedEvent = new QueuedEvent();
                queuedEvent.seq = cursor.getLong(seqIndex);
                // A NULL json column yields null here, overriding QueuedEvent's default of "".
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
            // The cursor is closed and p() is called even when reading a row throws.
            query.p();
        }
    }

    @Override
    public int count() {
        u_2 query = u_2.c("SELECT COUNT(*) FROM analytics_queue", 0);
        this.db.d();
        Cursor cursor = b_2.b(this.db, query, false, null);
        try {
            // An empty cursor maps to 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
            query.p();
        }
    }

    @Override
    public Long getCounter(String name) {
        u_2 query = u_2.c("SELECT value FROM analytics_counters WHERE name = ?", 1);
        if (name == null) {
            query.g0(1);
        } else {
            query.o(1, name);
        }
        this.db.d();
        Cursor cursor = b_2.b(this.db, query, false, null);
        try {
            // Returns null both when no counter matches the name and when its stored value is
            // NULL.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return Long.valueOf(cursor.getLong(0));
            }
            return null;
        } finally {
            cursor.close();
            query.p();
        }
    }

    @Override
    public int deleteOldest(int limit) {
        this.db.d();
        k_2 statement = this.deleteOldestStatement.b();
        statement.F(1, limit);
        try {
            this.db.e();
            try {
                int deleted = statement.r();
                this.db.D();
                return deleted;
            } finally {
                this.db.i();
            }
        } finally {
            // This outer finally runs after the inner one, whether or not the delete throws.
            this.deleteOldestStatement.h(statement);
        }
    }

    @Override
    public void deleteUpTo(long maxSeq) {
        this.db.d();
        k_2 statement = this.deleteUpToStatement.b();
        statement.F(1, maxSeq);
        try {
            this.db.e();
            try {
                statement.r();
                this.db.D();
            } finally {
                this.db.i();
            }
        } finally {
            this.deleteUpToStatement.h(statement);
        }
    }

    @Override
    public void clear() {
        this.db.d();
        k_2 statement = this.clearStatement.b();
        try {
            this.db.e();
            try {
                statement.r();
                this.db.D();
            } finally {
                this.db.i();
            }
        } finally {
            this.clearStatement.h(statement);
        }
    }
}
