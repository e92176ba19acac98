/*
 * Enlarges a view to 1.08 while it is focused and returns it to 1 when focus leaves. It does this
 * by installing a focus listener that animates the scale over 120 ms and then forwards the event
 * to whichever listener was set before. The installed listener is stored under
 * R.id.tag_focus_scale. A later call that finds the tag still matching the current listener only
 * resets the scale, instead of wrapping the listener again.
 */
package app.focus;

import android.view.View;

import com.zenledor.android.R;

/**
 * Shared focus scaling helper for interactive views.
 */
public abstract class FocusScaler {

    public static void applyFocusScale(View view) {
        if (view == null) {
            return;
        }

        // Already wrapped: the tagged listener is still the active one
        Object tag = view.getTag(R.id.tag_focus_scale);
        // If some other listener replaced the stored one, the tag no longer matches and that newer
        // listener is wrapped in turn.
        if (tag != null && tag == view.getOnFocusChangeListener()) {
            if (!view.hasFocus()) {
                resetFocusScale(view);
            }
            return;
        }

        final View.OnFocusChangeListener[] previous = new View.OnFocusChangeListener[1];
        // Holds the listener present before this call; the new listener calls it after starting
        // its own animation, so earlier focus handling keeps working.
        previous[0] = view.getOnFocusChangeListener();

        View.OnFocusChangeListener listener = (v, hasFocus) -> {
            float scale = scaleFor(hasFocus);
            v.animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .setDuration(120L)
                    .start();

            if (previous[0] != null) {
                previous[0].onFocusChange(v, hasFocus);
            }
        };

        view.setOnFocusChangeListener(listener);
        view.setTag(R.id.tag_focus_scale, listener);
        // A view that is not focused starts at scale 1 even if an earlier animation left it
        // enlarged.
        if (!view.hasFocus()) {
            resetFocusScale(view);
        }
    }

    public static void resetFocusScale(View view) {
        if (view == null) {
            return;
        }

        // Cancelling first stops a running scale animation from overwriting the reset values on a
        // later frame.
        view.animate().cancel();
        view.setScaleX(1f);
        view.setScaleY(1f);
    }

    static float scaleFor(boolean hasFocus) {
        return hasFocus ? 1.08f : 1f;
    }
}
