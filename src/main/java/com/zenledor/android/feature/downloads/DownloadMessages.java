/*
 * Turns a stored error code into a localized message string.
 */
package com.zenledor.android.feature.downloads;

import com.zenledor.android.R;
import android.content.Context;

/** Maps stored download error codes to user-facing messages. */
public abstract class DownloadMessages {
    public static String describe(Context context, int code) {
        // Codes of 100 and above carry an HTTP status offset by 100, so 504 is shown as 404.
        if (code >= 100) {
            return context.getString(R.string.download_error_http, String.valueOf(code - 100));
        }
        switch (code) {
            case 1:
                return context.getString(R.string.download_error_connection);
            case 2:
                return context.getString(R.string.download_error_no_space);
            // Any code without its own case, such as 0, 3 or a negative one, gets the generic
            // failure text; where default sits among the cases does not change which case matches.
            default:
                return context.getString(R.string.download_error_failed);
            case 4:
                return context.getString(R.string.download_error_link_expired);
            case 5:
                return context.getString(R.string.download_error_file_missing);
            case 6:
                return context.getString(R.string.download_error_storage);
        }
    }
}
