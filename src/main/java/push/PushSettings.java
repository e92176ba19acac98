/*
 * Stores push preferences as "off" flags, one master flag and one per category, so a missing value
 * reads as enabled. Category checks include the master switch, and the list of disabled category
 * keys is sent along with each token registration.
 */
package push;

import app.settings2.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public final class PushSettings {
    private final PreferenceStore prefs;

    public PushSettings(final PreferenceStore prefs) {
        this.prefs = prefs;
    }

    /**
     * When the master switch is off, every category key is returned; order follows the
     * PushCategory declaration.
     */
    public List getDisabledCategoryNames() {
        final List names = new ArrayList();
        for (final PushCategory category : PushCategory.values()) {
            if (!isCategoryEnabled(category)) {
                names.add(category.getKey());
            }
        }
        return names;
    }

    public boolean isMasterEnabled() {
        return !prefs.getBoolean("push_master_off");
    }

    public boolean isCategoryEnabled(final PushCategory category) {
        return isMasterEnabled() && !prefs.getBoolean("push_cat_off_" + category.getKey());
    }

    /**
     * Runs once: the done flag is written before the value is looked at, so only an explicit false
     * disables push, and null or true leaves the settings untouched.
     */
    public void migrateLegacy(final Boolean legacyStatus) {
        if (prefs.getBoolean("push_legacy_migrated")) return;
        prefs.putBoolean("push_legacy_migrated", true);
        if (Boolean.FALSE.equals(legacyStatus)) setMasterEnabled(false);
    }

    public void setCategoryEnabled(final PushCategory category, final boolean enabled) {
        prefs.putBoolean("push_cat_off_" + category.getKey(), !enabled);
    }

    public void setMasterEnabled(final boolean enabled) {
        prefs.putBoolean("push_master_off", !enabled);
    }
}
