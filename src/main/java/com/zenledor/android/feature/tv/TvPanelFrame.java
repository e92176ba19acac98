package com.zenledor.android.feature.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A pane that keeps D-pad focus inside itself: focus search only looks within
 * this frame, and when nothing is found the focused view keeps focus.
 */
public class TvPanelFrame extends LinearLayout {

    public TvPanelFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Searches for the next focus within this frame; keeps the current focus when there is no target. */
    @Override
    public View focusSearch(View focused, int direction) {
        // This frame is the search root, so only its descendants can be found. A null result keeps
        // focus where it is, so the D-pad never leaves the frame.
        View next = FocusFinder.getInstance().findNextFocus(this, focused, direction);
        return next != null ? next : focused;
    }
}
