/*
 * Tests whether a calendar time falls inside a daily window. Only the hour and minute are read, so
 * the date and seconds do not matter.
 */
package schedule;

import java.util.Calendar;

/**
 * The daily download window, from start to end in minutes after midnight. An end before the start
 * runs past midnight (e.g. 23:00 to 06:00); equal bounds mean the whole day.
 */
public final class TimeWindow {
    private final int startMinute;
    private final int endMinute;

    public TimeWindow(int startMinute, int endMinute) {
        this.startMinute = startMinute;
        this.endMinute = endMinute;
    }

    public boolean contains(Calendar time) {
        int minute = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
        if (startMinute == endMinute) {
            return true;
        }
        // Start is inclusive and end exclusive. For 1380 to 360 (23:00 to 06:00), 23:30 (1410) and
        // 05:59 (359) match, but 06:00 (360) does not.
        return startMinute < endMinute
                ? minute >= startMinute && minute < endMinute
                : minute >= startMinute || minute < endMinute;
    }
}
