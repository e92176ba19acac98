/*
 * Chooses where focus goes after a grid state update.
 */
package app.tvgrid;

public abstract class FocusPolicy {

	/**
	 * Example: empty items with focus in the grid and status ERROR gives RETRY; non-empty items
	 * always give STAY.
	 */
	public static FocusAction resolveFocusAction(boolean focusInGrid, boolean focusInHeader, boolean emptyItems, boolean retryVisible, PlaybackState.Status status) {
		if (!emptyItems || (!focusInGrid && !focusInHeader)) {
			return FocusAction.STAY;
		}

		if (status == PlaybackState.Status.ERROR) {
			return FocusAction.RETRY;
		}

		return retryVisible ? FocusAction.HEADER : FocusAction.MENU;
	}

	public static enum FocusAction {
		STAY,
		HEADER,
		MENU,
		RETRY
	}
}
