/*
 * Puts a tinted, dp-sized icon at the start or end of a TextView. Relative placement means start
 * and end follow the layout direction, so in RTL the start is on the right.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public abstract class TextDrawables {

    public static void setEndDrawable(TextView tv, @DrawableRes int resId_, float dpSize, @ColorRes int tint) {
        // The other three compound drawable slots are cleared by this call.
        tv.setCompoundDrawablesRelative(null, null, createIconDrawable(tv, resId_, dpSize, tint), null);
    }

    // tinted square icon sized in dp
    private static Drawable createIconDrawable(TextView tv, @DrawableRes int resId_, float dpSize, @ColorRes int tint) {
        // A missing or zero resource gives null, which clears that slot.
        if (resId_ == 0) return null;
        Drawable d = AppCompatResources.getDrawable(tv.getContext(), resId_);
        if (d == null) return null;

        // Mutated before tinting so that other users of the same drawable keep their colours.
        d = DrawableCompat.wrap(d.mutate());
        DrawableCompat.setTint(d, ContextCompat.getColor(tv.getContext(), tint));

        // Example: 16 dp at density 2.0 gives 32 px on each side.
        int size = Math.round(dpSize * tv.getResources().getDisplayMetrics().density);
        d.setBounds(0, 0, size, size);
        return d;
    }

    public static void setStartDrawable(TextView tv, @DrawableRes int resId_, float dpSize, @ColorRes int tint) {
        // The other three compound drawable slots are cleared by this call.
        tv.setCompoundDrawablesRelative(createIconDrawable(tv, resId_, dpSize, tint), null, null, null);
    }
}
