/*
 * Converts Gregorian dates and epoch millis to Persian calendar dates through a Julian day number,
 * and parses and formats such dates. fromGregorian gets a day number from toJulianDay.
 * fromJulianDay then finds the Gregorian year, asks leapInfo for the March day on which that
 * Persian year begins, and splits the days since then into six 31-day months followed by 30-day
 * months. parse builds an instance straight from text with no conversion, and instances never
 * change.
 */
package app.util;

import java.util.Calendar;
import java.util.TimeZone;

public final class PersianDate {

    private static final int[] CYCLE_STARTS = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210, 1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178};

    /**
     * Indexed by month - 1, so formatMonthDay needs month in 1..12.
     */
    private static final String[] MONTH_NAMES = {"\u0641\u0631\u0648\u0631\u062f\u06cc\u0646", "\u0627\u0631\u062f\u06cc\u0628\u0647\u0634\u062a", "\u062e\u0631\u062f\u0627\u062f", "\u062a\u06cc\u0631", "\u0645\u0631\u062f\u0627\u062f", "\u0634\u0647\u0631\u06cc\u0648\u0631", "\u0645\u0647\u0631", "\u0622\u0628\u0627\u0646", "\u0622\u0630\u0631", "\u062f\u06cc", "\u0628\u0647\u0645\u0646", "\u0627\u0633\u0641\u0646\u062f"};

    private final int day;

    private final int month;

    private final int year;

    private PersianDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    // Gregorian year of a Julian day number
    private static int yearOf(int julianDay) {
        int fourJdn = julianDay * 4;
        int j = 139361631 + fourJdn + (fourJdn + 183187720) / 146097 * 3 / 4 * 4 - 3908;
        // gMonth only decides the year rollover: (8 - gMonth) / 6 is 1 for months 1 and 2 and 0
        // for months 3 to 12, since Java division truncates toward zero.
        int gMonth = (j % 1461 / 4 * 5 + 308) / 153 % 12 + 1;
        return j / 1461 - 100100 + (8 - gMonth) / 6;
    }

    private static PersianDate fromJulianDay(int jdn) {
        int gregorianYear = yearOf(jdn);
        int year = gregorianYear - 621;
        int[] info = leapInfo(year);
        // Day offset from March info[1] of the Gregorian year; a negative value means jdn falls in
        // the previous Persian year.
        int dayOfYear = jdn - toJulianDay(gregorianYear, 3, info[1]);

        if (dayOfYear >= 0) {
            // First six months have 31 days
            if (dayOfYear <= 185) {
                // Offsets 0..185 fill months 1 to 6, e.g. offset 185 gives month 6, day 31.
                return new PersianDate(year, dayOfYear / 31 + 1, dayOfYear % 31 + 1);
            }
            // Offset 186 becomes 0 and falls through to month 7, day 1.
            dayOfYear -= 186;
        } else {
            year = gregorianYear - 622;
            // Re-bases the negative offset into the second half of the previous year: offset -1
            // becomes 179, giving month 12, day 30, when info[0] is 1, or 178, giving month 12,
            // day 29, otherwise.
            if (info[0] == 1) {
                dayOfYear += 180;
            } else {
                dayOfYear += 179;
            }
        }
        return new PersianDate(year, dayOfYear / 30 + 7, dayOfYear % 30 + 1);
    }

    // Julian day number of a Gregorian date
    private static int toJulianDay(int year, int month, int day) {
        // adjust is -1 for January and February and 0 for months 3 to 12, so those two months
        // count toward the previous year.
        int adjust = (month - 8) / 6;
        return (year + adjust + 100100) * 1461 / 4 + ((month + 9) % 12 * 153 + 2) / 5 + day - 34840408
                - (year + 100100 + adjust) / 100 * 3 / 4 + 752;
    }

    // Returns {years since last leap year, day of March on which the year begins}
    private static int[] leapInfo(int years) {
        int year = years + 621;
        int jump = 0;
        int previous = CYCLE_STARTS[0];
        int leapCount = -14;
        // Sums leap counts over each complete span between consecutive CYCLE_STARTS entries below
        // years; jump keeps the width of the last span examined. A span of 33 adds 8 and one of 29
        // adds 7. Years at or beyond the final entry are counted from that entry.
        for (int i = 1; i < CYCLE_STARTS.length; i++) {
            int next = CYCLE_STARTS[i];
            jump = next - previous;
            if (years < next) {
                break;
            }
            leapCount += jump / 33 * 8 + jump % 33 / 4;
            previous = next;
        }
        int offset = years - previous;
        int leaps = leapCount + (offset / 33 * 8 + (offset % 33 + 3) / 4);
        // Adds one more leap when the span leaves a remainder of 4 modulo 33 and years lies
        // exactly 4 before the span's end.
        if (jump % 33 == 4 && jump - offset == 4) {
            leaps++;
        }
        int gregorianLeaps = year / 4 - (year / 100 + 1) * 3 / 4 - 150;
        leaps += 20;
        // The difference between the two leap tallies gives the March day on which the year
        // starts.
        int marchDay = leaps - gregorianLeaps;
        int leap = (((jump - offset < 6 ? offset - jump + (jump + 4) / 33 * 33 : offset) + 1) % 33 - 1) % 4;
        // A result of -1 from the modulo chain is reported as 4.
        return new int[]{leap != -1 ? leap : 4, marchDay};
    }

    public static PersianDate fromGregorian(int year, int month, int day) {
        return fromJulianDay(toJulianDay(year, month, day));
    }

    public static PersianDate fromMillis(long millis, TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(millis);
        // Calendar months are 0-based, hence the + 1.
        return fromGregorian(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Accepts year, month and day separated by '/' or '-', and returns null on null input, a wrong
     * part count or a non-numeric part. It checks only that month is in 1..12 and day in 1..31, so
     * "1402/13/01" gives null.
     */
    public static PersianDate parse(String s) {
        if (s == null)
            return null;

        String[] parts = s.trim().split("[/-]");
        if (parts.length != 3)
            return null;

        try {
            int year = Integer.parseInt(parts[0]);
            int month = Integer.parseInt(parts[1]);
            int day = Integer.parseInt(parts[2]);
            if (((month < 1 || month > 12) || day < 1) || day > 31)
                return null;

            return new PersianDate(year, month, day);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int getDay() {
        return day;
    }

    public String formatFull() {
        return formatMonthDay() + " " + TextFormatter.formatNumber(year);
    }

    public String formatMonthDay() {
        return TextFormatter.formatNumber(this.day) + " " + MONTH_NAMES[this.month - 1];
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}
