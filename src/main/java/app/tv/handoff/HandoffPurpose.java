package app.tv.handoff;

import java.util.Locale;

/**
 * Handoff actions available from the TV app.
 */
public enum HandoffPurpose {
    RENEW,
    ACCOUNT,
    PASSWORD,
    SUPPORT,
    DEVICES,
    INVITE,
    REQUEST,
    REPORT,
    DEACTIVATE,
    SPEEDTEST;

    /** Lowercase name used as the handoff value. */
    public String getValue() {
        // This lowercase name is what travels in intents, so renaming a constant changes the
        // value.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Resolves a value from {@link #getValue()}. Unknown or null values return null. */
    public static HandoffPurpose fromValue(String value) {
        if (value == null) return null;
        for (HandoffPurpose purpose : values()) {
            // Exact, case-sensitive match: RENEW returns null.
            if (purpose.getValue().equals(value)) {
                return purpose;
            }
        }
        return null;
    }
}
