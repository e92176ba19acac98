package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import x1.a_2;

/**
 * Has no inflate method, so only bind is available; the view passed in must already be inflated
 * elsewhere.
 */
public final class LabelRowBinding {

    private final LinearLayout rootView;
    public final ImageView iconView;
    public final TextView titleView;
    public final TextView valueView;

    private LabelRowBinding(LinearLayout rootView, TextView titleView, ImageView iconView,
                            TextView valueView) {
        this.rootView = rootView;
        this.titleView = titleView;
        this.iconView = iconView;
        this.valueView = valueView;
    }

    @NonNull
    public static LabelRowBinding bind(@NonNull View view) {
        TextView titleView = (TextView) a_2.a(view, 2131361963);
        if (titleView != null) {
            ImageView iconView = (ImageView) a_2.a(view, 2131361965);
            if (iconView != null) {
                TextView valueView = (TextView) a_2.a(view, 2131361971);
                if (valueView != null) {
                    return new LabelRowBinding((LinearLayout) view, titleView, iconView, valueView);
                }
                return missingView(view, 2131361971);
            }
            return missingView(view, 2131361965);
        }
        return missingView(view, 2131361963);
    }

    @NonNull
    private static LabelRowBinding missingView(@NonNull View view, int resId) {
        String name = view.getResources().getResourceName(resId);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
