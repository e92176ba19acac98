package com.zenledor.android.feature.tv;

/**
 * Picks the action for the player controls from whether a result is present.
 */
public abstract class TvActions {

    /** The action to take. */
    public enum Action {
        /** Return the result. */
        RETURN_RESULT,
        /** Show the panel. */
        SHOW_PANEL
    }

    /**
     * Maps whether a result is present to the controls action.
     *
     * @param hasResult Whether there is a result to return.
     * @return {@link Action#RETURN_RESULT} when there is a result, otherwise
     *         {@link Action#SHOW_PANEL}.
     */
    public static Action actionFor(boolean hasResult) {
        // true maps to RETURN_RESULT and false maps to SHOW_PANEL; there is no third outcome.
        return hasResult ? Action.RETURN_RESULT : Action.SHOW_PANEL;
    }
}
