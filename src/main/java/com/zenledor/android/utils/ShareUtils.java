/*
 * Static helper that builds an ACTION_SEND plain-text intent, wraps it in a chooser titled with
 * the app name, and starts it.
 */
package com.zenledor.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.zenledor.android.R;

/**
 * Opens the system share sheet with a plain text. An empty text shares the app itself: its name
 * and its store page.
 */
public final class ShareUtils {

    private ShareUtils() {
    }

    public static void share(Context context, String text) {
        // Null or empty text falls back to the app name plus its Play Store page, built from the
        // package name.
        String body = text == null || text.isEmpty()
                ? context.getString(R.string.app_name)
                        + "\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName()
                : text;
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(send, context.getString(R.string.app_name));
        // Starting an activity from a non-activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // When no app can take the share, the exception is swallowed and nothing happens.
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
