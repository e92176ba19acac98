package com.zenledor.android.feature.downloads;

import android.content.Context;

/** Maps stored download error codes to user-facing messages. */
public abstract class DownloadMessages {
    public static String describe(Context context, int code) {
        // Codes from 100 up carry a number in the message: 104 is shown with "4".
        if (code >= 100) {
            return context.getString(2131886564, String.valueOf(code - 100));
        }
        switch (code) {
            case 1:
                return context.getString(2131886566);
            case 2:
                return context.getString(2131886561);
            // Any other code below 100, including 0, 3 and negatives, gets this message; its place
            // among the cases does not change that.
            default:
                return context.getString(2131886562);
            case 4:
                return context.getString(2131886565);
            case 5:
                return context.getString(2131886563);
            case 6:
                return context.getString(2131886567);
        }
    }
}
