/*
 * Applies the app font family to a text view in bold or normal style, loading the font resource on
 * every call.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.zenledor.android.R;

public abstract class TypefaceUtils {

    public static void setBoldTypeface(TextView textView, boolean bold) {
        Context context = textView.getContext();
        Typeface regular = androidx.core.content.res.ResourcesCompat.getFont(context, R.font.font_family);
        textView.setTypeface(regular, bold ? Typeface.BOLD : Typeface.NORMAL);
    }
}
