/*
 * Decides what tapping a push does, from its action string and whether the user is logged in.
 */
package push;

import app.deeplink.ActionRouter;

public enum PushClickAction {
    DISMISS,
    LAUNCH_APP,
    OPEN_NOW,
    VIA_SPLASH;

    /**
     * Checks run in order: "dismiss" in any letter case wins, then a non-actionable action just
     * launches the app, and an actionable one opens now when logged in or goes through the splash
     * otherwise.
     */
    public static PushClickAction parse(final String action, final boolean loggedIn) {
        if ("dismiss".equalsIgnoreCase(action)) return DISMISS;
        if (!ActionRouter.isActionable(action)) return LAUNCH_APP;
        return loggedIn ? OPEN_NOW : VIA_SPLASH;
    }
}
