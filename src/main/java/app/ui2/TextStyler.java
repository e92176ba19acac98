package app.ui2;

import android.content.res.ColorStateList;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

public abstract class TextStyler {

    /**
     * These two arrays are parallel. colorIndex must be in 0..5, or the lookup throws.
     */
    static final int[] textColors = { 2131100538, 2131100532, 2131100540, 2131100534, 2131100542, 2131100536 };
    static final int[] tintColors = { 2131100537, 2131100531, 2131100539, 2131100533, 2131100541, 2131100535 };

    public static void applyStyle(TextView tv, Initials s) {
        tv.setText(s.initials);
        ViewCompat.setBackgroundTintList(tv, ColorStateList.valueOf(ContextCompat.getColor(tv.getContext(), tintColors[s.colorIndex])));
        tv.setTextColor(ContextCompat.getColor(tv.getContext(), textColors[s.colorIndex]));
    }
}
