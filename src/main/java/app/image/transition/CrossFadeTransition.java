/*
 * Animates a target from its current drawable to a new one by placing both in a TransitionDrawable
 * and starting it for the configured duration.
 */
package app.image.transition;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

public class CrossFadeTransition implements Transition {
    private final boolean crossFade;
    private final int duration;

    public CrossFadeTransition(int duration, boolean crossFade) {
        this.duration = duration;
        this.crossFade = crossFade;
    }

    @Override
    public boolean transition(Object data, TransitionTarget target) {
        // data must be a Drawable; any other type throws ClassCastException.
        return applyCrossFade((Drawable) data, target);
    }

    public boolean applyCrossFade(Drawable drawable, TransitionTarget target) {
        Drawable previous = target.getCurrentDrawable();
        if (previous == null) {
            // A transparent color stands in when the target shows nothing, so the new drawable
            // fades in from empty.
            previous = new ColorDrawable(0);
        }
        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{previous, drawable});
        transitionDrawable.setCrossFadeEnabled(this.crossFade);
        transitionDrawable.startTransition(this.duration);
        target.setDrawable(transitionDrawable);
        // Always reports that the transition was applied.
        return true;
    }
}
