/*
 * Keeps a single wake-up alarm, through AlarmManager, for the next start of the daily download
 * window taken from the settings. isAvailable is called with whether any download is waiting. It
 * cancels the alarm when none waits and otherwise sets it, exactly when the app may schedule exact
 * alarms. Because the pending intent is built the same way every time, each call replaces or
 * cancels the one alarm rather than adding another.
 */
package config;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.settings2.DownloadSettings;

import com.zenledor.android.feature.downloads.schedule.DownloadAlarmReceiver;

import java.util.Calendar;

/**
 * Keeps the alarm that opens the download window: while downloads wait for the window, one alarm
 * is set for the next window start and sends WINDOW_OPEN to {@link DownloadAlarmReceiver}.
 */
public final class DownloadConfig {
    private static final String ACTION_WINDOW_OPEN = "com.zenledor.android.download.WINDOW_OPEN";

    private final Context context;
    private final DownloadSettings settings;

    public DownloadConfig(Context context, DownloadSettings settings) {
        // The application context is kept, so holding this object does not keep an activity alive.
        this.context = context.getApplicationContext();
        this.settings = settings;
    }

    /** Called after each queue pass; waiting tells whether any download waits for the window. */
    public void isAvailable(boolean waiting) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) return;
        Intent intent = new Intent(context, DownloadAlarmReceiver.class).setAction(ACTION_WINDOW_OPEN);
        // Request code 0 and the same action make every call yield the same pending intent, which
        // lets set and cancel act on one alarm. FLAG_IMMUTABLE is required when targeting Android
        // 12 and later.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (!waiting) {
            alarms.cancel(operation);
            return;
        }
        // Recomputed on every call, so a changed window start takes effect at the next queue pass.
        long at = nextStart(settings.getDownloadWindowStart(), Calendar.getInstance());
        // Without the exact-alarm grant (Android 12+) the system may deliver the alarm a little late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation);
        } else {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation);
        }
    }

    /** The next moment, after now, at startMinute minutes past midnight. */
    private static long nextStart(int startMinute, Calendar now) {
        Calendar at = (Calendar) now.clone();
        // Minutes since midnight are split into hours and minutes, so 1350 gives 22 and 30.
        at.set(Calendar.HOUR_OF_DAY, startMinute / 60);
        at.set(Calendar.MINUTE, startMinute % 60);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // Worked example with start 1350 (22:30): at 21:00 the alarm is today at 22:30, and at
        // 23:00 it moves to tomorrow. Exactly at 22:30 it also moves to tomorrow, because the time
        // must be strictly after now.
        if (!at.after(now)) {
            at.add(Calendar.DAY_OF_YEAR, 1);
        }
        return at.getTimeInMillis();
    }
}
