/*
 * Maps a DeviceType to a fixed, read-only set of enabled features; callers build one with from()
 * and then ask isEnabled() for each feature.
 */
package entitlements;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Which app features a device type offers. A phone or tablet offers all of them; a TV offers only those
 * that work with a remote and hands the rest (purchase, account, downloads ...) to a phone.
 */
public final class Entitlements {

    public enum Feature {
        ACCOUNT_EDIT,
        AFFILIATE,
        CAST_TIPS,
        COMMENT_POST,
        DEACTIVATE,
        DOWNLOADS,
        EXTERNAL_PLAYERS,
        FILE_PICKERS,
        PLAYER_GESTURES,
        PLAYER_LOCK,
        PURCHASE,
        PUSH_PROMPT,
        REPORTS,
        REQUESTS,
        SEND_TO_TV,
        SHARE,
        SUPPORT
    }

    private final Set<Feature> enabled;

    private Entitlements(Set<Feature> enabled) {
        // Each instance wraps a fresh EnumSet built in from(), so no caller holds a reference
        // through which it could change.
        this.enabled = Collections.unmodifiableSet(enabled);
    }

    public static Entitlements from(DeviceType deviceType) {
        if (deviceType == DeviceType.TV) {
            // TV gets only these four features, and every other Feature is off there, while allOf
            // below turns every one on.
            return new Entitlements(EnumSet.of(Feature.COMMENT_POST, Feature.REPORTS,
                    Feature.REQUESTS, Feature.SUPPORT));
        }
        return new Entitlements(EnumSet.allOf(Feature.class));
    }

    public boolean isEnabled(Feature feature) {
        return enabled.contains(feature);
    }
}
