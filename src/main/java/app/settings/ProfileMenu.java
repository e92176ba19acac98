/*
 * Pure functions that decide menu contents from session flags: the profile sections, the settings
 * rows, whether the subscribe/renew button shows, and which action that button takes. Results
 * depend only on the arguments, and the fragments render the returned lists in order.
 */
package app.settings;

import app.account2.SubscriptionStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Menu model for the profile and settings screens: which entries show,
 * and in what order, for the current session state.
 */
abstract class ProfileMenu {

    enum ProfileSection {
        HISTORY,
        DEVICES,
        NOTIFICATIONS,
        SETTINGS,
        LOGOUT
    }

    enum AuthState {
        LOGIN,
        HANDOFF
    }

    enum SettingsRow {
        THEME,
        SUBTITLE_LANGUAGE,
        REMOTE_GUIDE,
        ABOUT,
        LOGOUT
    }

    static List
    getProfileSections(boolean loggedIn) {
        if (loggedIn) {
            // Logged in gives five sections ending with LOGOUT; logged out drops DEVICES and
            // LOGOUT, leaving three. Arrays.asList returns a fixed-size list, so callers can
            // iterate it but cannot add or remove entries.
            return Arrays.asList(
                    ProfileSection.HISTORY,
                    ProfileSection.DEVICES,
                    ProfileSection.NOTIFICATIONS,
                    ProfileSection.SETTINGS,
                    ProfileSection.LOGOUT);
        }
        return Arrays.asList(ProfileSection.HISTORY,
                ProfileSection.NOTIFICATIONS,
                ProfileSection.SETTINGS);
    }

    static AuthState getAuthState(boolean loggedIn) {
        // Logged-in users get a renew handoff; logged-out users get sent to log in first.
        return loggedIn
                ? AuthState.HANDOFF
                : AuthState.LOGIN;
    }

    /** True unless the subscription is unlimited. */
    static boolean isLimited(SubscriptionStatus.State state) {
        return state != SubscriptionStatus.State.UNLIMITED;
    }

    /** Ordered rows; SUBTITLE_LANGUAGE only when options exist. */
    static List
    getSettingsRows(boolean loggedIn,
                                                 boolean hasSubtitleLanguages) {
        // For example, logged out with no subtitle languages gives THEME, REMOTE_GUIDE, ABOUT.
        // Logged in with languages gives all five rows in enum order.
        List rows =
                new ArrayList<>();
        rows.add(ProfileMenu.SettingsRow.THEME);
        if (hasSubtitleLanguages) {
            rows.add(ProfileMenu.SettingsRow.SUBTITLE_LANGUAGE);
        }
        rows.add(ProfileMenu.SettingsRow.REMOTE_GUIDE);
        rows.add(ProfileMenu.SettingsRow.ABOUT);
        if (loggedIn) {
            rows.add(ProfileMenu.SettingsRow.LOGOUT);
        }
        return rows;
    }
}
