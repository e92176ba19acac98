/*
 * Guards channel creation by API level. Call ensureInitialized first: below API 26 it throws
 * UnsupportedOperationException instead of returning a status.
 */
package push;

import android.os.Build;

/**
 * Precondition of NotificationChannelFactory.create: notification channels exist only from
 * Android O (API 26).
 */
public final class ChannelInit {

    private ChannelInit() {
    }

    /** Throws when channels cannot be created on this device. */
    public static void ensureInitialized() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new UnsupportedOperationException("Notification channels need API 26, this is " + Build.VERSION.SDK_INT);
        }
    }
}
