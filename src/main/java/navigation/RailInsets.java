/*
 * Lays out a rail and the content beside it from the system bar insets. apply sets the rail's
 * start, top and bottom margins, then moves the body's start margin past the rail's width. Both
 * views must carry MarginLayoutParams, or the casts throw ClassCastException.
 */
package navigation;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;

/**
 * Places a navigation rail along the start edge (right under RTL) inside the system bars and moves
 * the body's start edge past it.
 */
public final class RailInsets {

    private RailInsets() {
    }

    public static void apply(View rail, View body, Insets system, boolean rtl) {
        int start = rtl ? system.right : system.left;
        ViewGroup.MarginLayoutParams railParams = (ViewGroup.MarginLayoutParams) rail.getLayoutParams();
        railParams.setMarginStart(start);
        railParams.topMargin = system.top;
        railParams.bottomMargin = system.bottom;
        rail.setLayoutParams(railParams);
        // Before the first layout the rail has no width yet, so its natural width is measured.
        int railWidth = rail.getWidth();
        if (railWidth == 0) {
            rail.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            railWidth = rail.getMeasuredWidth();
        }
        ViewGroup.MarginLayoutParams bodyParams = (ViewGroup.MarginLayoutParams) body.getLayoutParams();
        // The body's start margin is the start inset plus the rail width, e.g. a 24 px inset and
        // an 80 px rail give 104 px.
        bodyParams.setMarginStart(start + railWidth);
        body.setLayoutParams(bodyParams);
    }
}
