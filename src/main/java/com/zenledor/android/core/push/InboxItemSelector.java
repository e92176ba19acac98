package com.zenledor.android.core.push;

import push.PushMessage;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Keeps the newest fixed-size alert window and overflow. */
public abstract class InboxItemSelector {
    private static final Comparator<PushMessage> BY_TIME =
            (a, b) -> Long.compare(a.getSentAt(), b.getSentAt());

    /** Ascending alert set plus suppressed overflow. */
    public static final class Selection {
        public final List<PushMessage> toShow;
        public final List<PushMessage> overflow;

        Selection(@NonNull List<PushMessage> toShow, @NonNull List<PushMessage> overflow) {
            this.toShow = toShow;
            this.overflow = overflow;
        }
    }

    /** Splits one stale-filtered page into its newest alert set and suppressed overflow. */
    @NonNull
    public static Selection takeLatest(@NonNull List<PushMessage> freshAscending, int maximum) {
        // Example: 25 fresh items with maximum 20 give start 5. The 5 oldest become overflow and
        // the newest 20 are shown. With fewer items than maximum, start is 0 and overflow is
        // empty.
        int start = Math.max(0, freshAscending.size() - maximum);
        // Both lists are copies, so they do not change with the input list.
        return new Selection(new ArrayList<>(freshAscending.subList(start, freshAscending.size())),
                new ArrayList<>(freshAscending.subList(0, start)));
    }

    /**
     * Drops messages sent before {@code floorMs} or more than three days before {@code nowMs}
     * (messages without a send time are kept) and sorts the rest by send time, oldest first.
     *
     * @param messages items to filter
     * @param floorMs earliest eligible send time
     * @param nowMs current time
     */
    @NonNull
    public static List<PushMessage> filterFresh(@NonNull List<PushMessage> messages,
                                                long floorMs, long nowMs) {
        List<PushMessage> out = new ArrayList<>();
        for (PushMessage message : messages) {
            long sentAt = message.getSentAt();
            // 259200000 ms = three days
            if (sentAt > 0L && (sentAt < floorMs || nowMs - sentAt > 259200000L)) {
                continue;
            }
            out.add(message);
        }
        // The sort is stable, so reversing first leaves messages with equal send times in reverse
        // page order.
        Collections.reverse(out);
        Collections.sort(out, BY_TIME);
        return out;
    }
}
