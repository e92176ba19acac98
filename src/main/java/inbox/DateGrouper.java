package inbox;

import app.util.PersianDate;

import push.PushMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Splits inbox messages into day sections: a header entry before the first message of each day,
 * in the order the messages are given.
 */
public final class DateGrouper {

    public enum Group { TODAY, YESTERDAY, EARLIER }

    /** A day header (message null) or one message row. */
    public static final class InboxEntry {
        public final Group group;
        /** The day's date text; header rows of earlier days show it. */
        public final String label;
        public final PushMessage item;
        /** The same message as item. */
        public final PushMessage message;
        private final long day;

        InboxEntry(Group group, String label, long day, PushMessage message) {
            this.group = group;
            this.label = label;
            this.day = day;
            this.item = message;
            this.message = message;
        }

        public boolean isHeader() {
            return message == null;
        }

        /** Stable across reloads: the day for a header, the message id for a row. */
        public String key() {
            return isHeader() ? "day:" + day : "msg:" + message.getId() + ":" + message.getSentAt();
        }

        public Object getId() {
            return key();
        }
    }

    private DateGrouper() {
    }

    /** A message without a sent time (0) counts as sent now. */
    public static List<InboxEntry> group(List<PushMessage> messages, long now, TimeZone zone) {
        List<InboxEntry> entries = new ArrayList<>();
        long today = dayNumber(now, zone);
        Long currentDay = null;
        for (PushMessage message : messages) {
            long sentAt = message.getSentAt() > 0 ? message.getSentAt() : now;
            long day = dayNumber(sentAt, zone);
            Group group = day >= today ? Group.TODAY : day == today - 1 ? Group.YESTERDAY : Group.EARLIER;
            String label = PersianDate.fromMillis(sentAt, zone).formatFull();
            if (currentDay == null || currentDay != day) {
                entries.add(new InboxEntry(group, label, day, null));
                currentDay = day;
            }
            entries.add(new InboxEntry(group, label, day, message));
        }
        return entries;
    }

    /** Days since the epoch in zone, so two times on the same local date give the same number. */
    private static long dayNumber(long millis, TimeZone zone) {
        Calendar cal = Calendar.getInstance(zone);
        cal.setTimeInMillis(millis);
        long local = millis + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        return Math.floorDiv(local, 86_400_000L);
    }
}
