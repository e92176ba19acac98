package app.account2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Returns the given Instagram link, or Instagram's home page when it is blank.
 */
public abstract class SocialLinks {

    @NonNull
    public static String orDefault(@Nullable String instagramLink) {
        // Null, empty and whitespace-only links all fall back to the home page.
        String value = instagramLink == null ? "" : instagramLink.trim();
        return value.isEmpty() ? "https://www.instagram.com/" : value;
    }
}
