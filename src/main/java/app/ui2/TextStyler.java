/*
 * Styles a TextView as a coloured initials badge. It sets the initials text and picks a matching
 * background tint and text colour by the Initials' colorIndex.
 */
package app.ui2;

import com.zenledor.android.R;
import android.content.res.ColorStateList;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

public abstract class TextStyler {

    /**
     * Six pairs; the text and tint at the same index share a tag number, so colorIndex must be
     * between 0 and 5.
     */
    static final int[] textColors = { R.color.tag_text_4, R.color.tag_text_1, R.color.tag_text_5, R.color.tag_text_2, R.color.tag_text_6, R.color.tag_text_3 };
    static final int[] tintColors = { R.color.tag_tint_4, R.color.tag_tint_1, R.color.tag_tint_5, R.color.tag_tint_2, R.color.tag_tint_6, R.color.tag_tint_3 };

    public static void applyStyle(TextView tv, Initials s) {
        tv.setText(s.initials);
        // The background is tinted rather than replaced, so its shape comes from the view's
        // existing background.
        ViewCompat.setBackgroundTintList(tv, ColorStateList.valueOf(ContextCompat.getColor(tv.getContext(), tintColors[s.colorIndex])));
        tv.setTextColor(ContextCompat.getColor(tv.getContext(), textColors[s.colorIndex]));
    }
}
