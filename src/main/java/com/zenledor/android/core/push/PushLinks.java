package com.zenledor.android.core.push;

/**
 * Builds the {@code zenledor-push://<id>/<button>} data URIs and request codes that keep the
 * pending intents of one notification and its buttons distinct.
 */
abstract class PushLinks {

    /** Encodes only a local notification/action identifier pair. */
    static String buildUri(int notificationId, int buttonIndex) {
        return "zenledor-push://" + notificationId + "/" + buttonIndex;
    }

    /** Each id owns a four-entry namespace so body and action links retain distinct requests. */
    static int requestCode(int notificationId, int buttonIndex) {
        // Index 0 is the body and 1 to 3 are the buttons. Example: id 7 and button 2 give 30, and
        // id 8 starts at 32.
        return notificationId * 4 + buttonIndex;
    }
}
