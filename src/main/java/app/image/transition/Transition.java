/*
 * Contract for applying loaded data to a drawable holder, returning whether it did.
 */
package app.image.transition;

import android.graphics.drawable.Drawable;

public interface Transition {

    public interface TransitionTarget {
        Drawable getCurrentDrawable();

        void setDrawable(Drawable drawable);
    }

    boolean transition(Object obj, TransitionTarget transitionTarget);
}
