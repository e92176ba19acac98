package com.zenledor.android.feature.tv;

/**
 * Decides what a BACK press on the TV screen should do.
 */
abstract class BackNavigation {

    /** What a BACK press should do. */
    enum BackAction {
        /** Collapse the side menu (the menu was open). */
        COLLAPSE_MENU,
        /** Finish (the back stack is empty). */
        FINISH,
        /** Return to the Home tab. */
        GO_HOME,
        /** Step back out of a sub-tab. */
        LEAVE_SUB_TAB,
        /** Show the exit dialog (on Home). */
        EXIT_DIALOG
    }

    /**
     * Resolves a back press into its action.
     *
     * @param menuExpanded Whether the side menu is open.
     * @param hasBackStack Whether the fragment back stack holds entries.
     * @param atHome       Whether Home is the selected root tab.
     * @param onSubTab     Whether a sub-tab is selected.
     * @return The action to apply.
     */
    static BackAction resolve(final boolean menuExpanded, final boolean hasBackStack, final boolean atHome, final boolean onSubTab) {
        // Order matters. An open menu wins over everything, then an empty back stack finishes, and
        // atHome is consulted only when not on a sub-tab.
        if (menuExpanded) {
            return BackAction.COLLAPSE_MENU;
        }
        if (!hasBackStack) {
            return BackAction.FINISH;
        }
        if (onSubTab) {
            return BackAction.LEAVE_SUB_TAB;
        }
        // Back on Home asks before exiting; back from any other root tab returns to Home.
        return atHome ? BackAction.EXIT_DIALOG : BackAction.GO_HOME;
    }

    /**
     * Returns {@code value} unchanged.
     *
     * @param value The flag.
     * @return {@code value}.
     */
    static boolean identity(final boolean value) {
        return value;
    }
}
