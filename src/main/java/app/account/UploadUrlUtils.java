/*
 * Tells whether a URL contains the app-user uploads path; null gives false.
 */
package app.account;

import androidx.annotation.Nullable;

public abstract class UploadUrlUtils {

    public static boolean isUploadUrl(@Nullable String url) {
        return url != null && url.contains("/uploads/app_users/");
    }
}
