package com.zenledor.android.feature.devices;

import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.zenledor.android.R;

import app.util.PersianDate;
import app.util.TextFormatter;

/**
 * Formats how long ago a session was last seen, relative to a given instant.
 * The zone-less `last_seen` timestamp is parsed, and day boundaries are
 * computed, in Tehran time.
 */
public abstract class LastSeenFormatter {
	public static final class LastSeenText {
		/**
		 * String resource to show; `formatArg` is its argument, or null when it
		 * takes none.
		 */
		public final int stringRes;
		@Nullable
		public final String formatArg;

		LastSeenText(int stringRes, @Nullable String formatArg) {
			this.stringRes = stringRes;
			this.formatArg = formatArg;
		}
	}

	/**
	 * Both parsing and day boundaries use this zone, so "today" and "yesterday" follow Tehran's
	 * calendar days.
	 */
	static final TimeZone TEHRAN_ZONE = TimeZone.getTimeZone("Asia/Tehran");

	/**
	 * @param nowMillis
	 * 		the instant the text is formatted against
	 * @param lastSeen
	 * 		`yyyy-MM-dd HH:mm:ss` in Tehran time, or null/blank when none was recorded
	 */
	public static LastSeenText describeLastSeen(long nowMillis, @Nullable String lastSeen) {
		// A missing, blank or unparseable timestamp shows the unknown text.
		Long lastSeenMillis = parseDate(lastSeen);
		if (lastSeenMillis == null) {
			return new LastSeenText(R.string.title_last_seen_unknown, null);
		}
		// Never render a negative age.
		long elapsed = Math.max(0L, nowMillis - lastSeenMillis.longValue());

		// Under 2 minutes shows the seconds text, and under an hour shows whole minutes. For
		// example, 150000 ms gives "2", since integer division rounds down.
		if (elapsed < 120000L) {
			return new LastSeenText(R.string.title_last_seen_seconds, null);
		} else if (elapsed < 3600000L) {
			return new LastSeenText(R.string.title_last_seen_minutes, TextFormatter.formatNumber(elapsed / 60000L));
		} else if (isSameDay(lastSeenMillis, nowMillis, 0)) {
			return new LastSeenText(R.string.title_last_seen_hours, TextFormatter.formatNumber(elapsed / 3600000L));
		} else if (isSameDay(lastSeenMillis, nowMillis, -1)) {
			return new LastSeenText(R.string.title_last_seen_yesterday, null);
		}
		// Anything older shows the Persian calendar date as year/month/day, without zero padding.
		PersianDate persianDate = PersianDate.fromMillis(lastSeenMillis, TEHRAN_ZONE);
		return new LastSeenText(R.string.title_last_seen_date, TextFormatter.formatText(persianDate.getYear() + "/" + persianDate.getMonth() + "/" + persianDate.getDay()));
	}

	@Nullable
	static Long parseDate(@Nullable String lastSeen) {
		if (lastSeen == null || lastSeen.trim().isEmpty()) {
			return null;
		}
		// A new formatter is created on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		dateFormat.setTimeZone(TEHRAN_ZONE);
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over.
		dateFormat.setLenient(false);
		try {
			Date date = dateFormat.parse(lastSeen.trim());
			return date == null ? null :
				date.getTime();
		} catch (ParseException e) {
			return null;
		}
	}

	private static boolean isSameDay(long firstMillis, long secondMillis, int dayOffset) {
		Calendar first = Calendar.getInstance(TEHRAN_ZONE);
		first.setTimeInMillis(firstMillis);
		Calendar second = Calendar.getInstance(TEHRAN_ZONE);
		second.setTimeInMillis(secondMillis);
		// DAY_OF_YEAR arithmetic rolls over into the previous year, which is why the year is
		// compared too.
		second.add(Calendar.DAY_OF_YEAR, dayOffset);
		return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
	}
}
