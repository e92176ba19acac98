/*
 * Draws a two-ring focus outline on a view that appears only while the view is focused, either
 * layered over its background or set as its foreground. Both apply methods skip views already
 * carrying the R.id.tag_focus_enhanced tag, which markFocusable sets after installing the
 * drawable, so a view is enhanced at most once through either path. createFocusDrawable converts
 * dp sizes by screen density and wraps the rings in a StateListDrawable. Below API level M, where
 * View.setForeground is unavailable, the foreground path uses FocusScaler's scale animation
 * instead.
 */
package app.focus;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zenledor.android.R;

public abstract class FocusDrawables {

    /**
     * Keeps any existing background under the ring by stacking both in a LayerDrawable, original
     * first so the ring draws on top; with no background the ring is used alone.
     */
    public static void applyFocusBackground(View view, float radiusDp) {
        if (view == null) return;

        Object tag = view.getTag(R.id.tag_focus_enhanced);

        if (tag == null) {
            Drawable focusDrawable = createFocusDrawable(view, radiusDp);
            Drawable originalBackground = view.getBackground();
            // setBackground may replace the padding, so it is restored afterwards
            int paddingStart = view.getPaddingStart();
            int paddingTop = view.getPaddingTop();
            int paddingEnd = view.getPaddingEnd();
            int paddingBottom = view.getPaddingBottom();

            Drawable background =
                    originalBackground != null
                            ? new LayerDrawable(new Drawable[]{originalBackground, focusDrawable})
                            : focusDrawable;
            view.setBackground(background);
            // Padding is reapplied with relative start/end values, so it stays correct in
            // right-to-left layouts.
            view.setPaddingRelative(paddingStart, paddingTop, paddingEnd, paddingBottom);
            markFocusable(view);
        }
    }

    public static void applyFocusForeground(View view, float radiusDp) {
        if (view == null) return;

        if (view.getTag(R.id.tag_focus_enhanced) == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                view.setForeground(createFocusDrawable(view, radiusDp));
            } else {
                FocusScaler.applyFocusScale(view);
            }
            markFocusable(view);
        }
    }

    /**
     * Making the view not focusable in touch mode means a touch tap does not leave it focused, so
     * the ring shows only for key or D-pad focus.
     */
    private static void markFocusable(View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(false);
        view.setTag(R.id.tag_focus_enhanced, Boolean.TRUE);
    }

    // Two nested stroke rings shown only while the view is focused
    private static StateListDrawable createFocusDrawable(View view, float radiusDp) {
        // Example with density 2.0 and radiusDp 8: corner radius 16 px, outer stroke 12 px inset 6
        // px, inner stroke 4 px inset 2 px.
        float density = view.getResources().getDisplayMetrics().density;
        float radius = radiusDp * density;
        int accentColor = ContextCompat.getColor(view.getContext(), R.color.focus_ring_outer);
        int innerAccent = ContextCompat.getColor(view.getContext(), R.color.focus_ring_inner);

        GradientDrawable outer =
                createRingDrawable(accentColor, Math.round(6f * density), radius);

        GradientDrawable inner =
                createRingDrawable(innerAccent, Math.round(2f * density), radius);

        LayerDrawable ring =
                new LayerDrawable(new Drawable[]{outer, inner});

        int outerInset = Math.round(3f * density);
        int innerInset = Math.round(1f * density);

        ring.setLayerInset(0, outerInset, outerInset, outerInset, outerInset);
        ring.setLayerInset(1, innerInset, innerInset, innerInset, innerInset);

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, ring);
        // The empty state set matches every state, so it must come after the focused entry;
        // StateListDrawable uses the first match, and the ring would never show if the order were
        // reversed.
        drawable.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));

        return drawable;
    }

    /**
     * Builds a rounded rectangle with a transparent fill, so only its stroke is drawn.
     */
    private static android.graphics.drawable.GradientDrawable createRingDrawable(
            int strokeColor,
            int strokeWidth,
            float radius) {
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
        drawable.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
