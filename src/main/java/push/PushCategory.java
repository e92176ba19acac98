/*
 * Lists the push categories, each with a wire key and a title string resource; fromKey maps an
 * incoming key to a category, and the key also forms preference names.
 */
package push;

import com.zenledor.android.R;

public enum PushCategory {
    CONTENT("content", R.string.pref_push_category_content),
    SUBSCRIPTION("subscription",
            R.string.pref_push_category_subscription),
    SECURITY("security", R.string.pref_push_category_security),
    SUPPORT("support", R.string.pref_push_category_support),
    DOWNLOADS("downloads",
            R.string.pref_push_category_downloads),
    ANNOUNCE("announce", R.string.pref_push_category_announce);

    /**
     * Unknown, empty and null keys all fall back to ANNOUNCE, since no category key equals them.
     */
    public static PushCategory fromKey(final String key) {
        for (final PushCategory cat : values()) {
            if (cat.key.equals(key)) return cat;
        }
        return ANNOUNCE;
    }

    private final String key;
    private final int titleRes;

    PushCategory(final String key, final int titleRes) {
        this.key = key;
        this.titleRes = titleRes;
    }

    public String getKey() {
        return key;
    }

    public int getTitleRes() {
        return titleRes;
    }

    /**
     * SECURITY, SUPPORT and SUBSCRIPTION count as critical; the other three do not.
     */
    public boolean isCritical() {
        return this == SECURITY || this == SUPPORT || this == SUBSCRIPTION;
    }

    /**
     * For example CONTENT gives "push_content".
     */
    public String toPreferenceKey() {
        return "push_" + key;
    }
}
