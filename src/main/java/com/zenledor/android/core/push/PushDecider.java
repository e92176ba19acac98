package com.zenledor.android.core.push;

import push.PushMessage;
import push.PushSettings;
import push.ShownPushStore;

import androidx.annotation.NonNull;

/**
 * Decides whether a push may be shown.
 */
public abstract class PushDecider {

    /** Outcome of {@link #decide}. */
    public enum Decision {
        /** Passed every gate and is now marked shown. */
        SHOW,
        /** Was already shown before. */
        DUPLICATE,
        /** Its category is turned off in the settings. */
        CATEGORY_OFF,
        /** Past its expiry time; not marked shown. */
        EXPIRED,
    }

    /**
     * Decides whether {@code message} may be shown now: expiry first, then the category setting,
     * then duplicate suppression. When {@link Decision#SHOW} is returned, the push has already
     * been marked shown.
     *
     * @param message    the message being considered
     * @param nowMs      current time in milliseconds
     * @param settings   per-category settings
     * @param shownStore store of already shown pushes
     */
    @NonNull
    public static Decision decide(@NonNull PushMessage message, long nowMs,
                                  @NonNull PushSettings settings,
                                  @NonNull ShownPushStore shownStore) {
        long expiresAfterMs = message.getExpiresAfterMs(); // 0 when the push does not expire
        // A push expires when now reaches the expiry time; the equal case already counts as
        // expired.
        if (expiresAfterMs > 0 && nowMs >= expiresAfterMs) {
            return Decision.EXPIRED;
        }
        // Expiry and category are checked before markShown. A push rejected by either is not
        // recorded and can still be shown later.
        if (!settings.isCategoryEnabled(message.getCategory())) {
            return Decision.CATEGORY_OFF;
        }
        // markShown returning false means the id was already recorded. The same call is what
        // records the id for SHOW.
        if (!shownStore.markShown(message.getId())) {
            return Decision.DUPLICATE;
        }
        return Decision.SHOW;
    }
}
