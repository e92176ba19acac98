/*
 * Turns a queued-download count into a local push notice built from string resources and the
 * current time. It posts nothing for a zero or negative count, and it only logs failures, so the
 * broadcast or service code that calls it keeps running.
 */
package com.zenledor.android.feature.downloads.schedule;

import push.ScheduledDownloadPush;

import app.util.TextFormatter;

import android.content.Context;
import android.util.Log;

import com.zenledor.android.R;
import com.zenledor.android.core.push.PushNotifier;

/** Shows the "downloads starting now" notice. */
abstract class ScheduleStartNotifier {

    /** Posts the notice when the count is positive; failures are only logged. */
    static void notifyStart(Context context, int downloadCount) {
        // Callers pass 0 for a null or empty queue list, so returning here skips the resource
        // lookups and the notification entirely.
        if (downloadCount <= 0) return;
        try {
            // The message embeds the count as formatted text, and the timestamp is taken at
            // posting time rather than at the moment the alarm fired.
            PushNotifier.show(context,
                    ScheduledDownloadPush.build(context.getString(R.string.download_starting_title),
                            context.getString(R.string.download_starting_message,
                                    TextFormatter.countText(downloadCount)),
                            System.currentTimeMillis()),
                    PushNotifier.PushSource.LOCAL);
        } catch (Throwable e) {
            // Catching Throwable rather than Exception means even errors raised while building or
            // posting the notice are logged instead of propagating to the caller.
            Log.w("ScheduledStartNotice", "start notice not shown", e);
        }
    }
}
