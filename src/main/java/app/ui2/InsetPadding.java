/*
 * Keeps a view's bottom padding equal to its original value plus the bottom system-bar inset. The
 * inset is re-applied on each inset dispatch.
 */
package app.ui2;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public abstract class InsetPadding {

    static int addPadding(int basePadding, int navBarHeight) {
        return basePadding + navBarHeight;
    }

    public static void applyWindowInsets(View view) {
        // Read once when the listener is installed, so repeated dispatches add to the original
        // padding instead of piling up: base 16 with inset 48 gives 64, and a later inset of 0
        // gives 16 again.
        int basePadding = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> applyInsetPadding(basePadding, v, insets));
        // Asks for a dispatch right away so the padding is set without waiting for the next layout
        // change.
        ViewCompat.requestApplyInsets(view);
    }

    private static WindowInsetsCompat applyInsetPadding(int basePadding, View view, WindowInsetsCompat insets) {
        int navBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), addPadding(basePadding, navBarHeight));
        // The insets are returned unchanged.
        return insets;
    }
}
