/*
 * Binds the binding_icon_row layout, a LinearLayout root with an icon and two text views, to typed
 * fields. inflate builds the tree and passes it to bind. bind looks up the three children in order
 * and throws through missingView when one is absent.
 */
package app.ui.binding;

import com.zenledor.android.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

public final class IconRowBinding {

    private final LinearLayout rootView;
    public final TextView secondaryText;
    public final TextView primaryText;
    public final ImageView iconView;

    private IconRowBinding(LinearLayout rootView, ImageView iconView, TextView primaryText,
                           TextView secondaryText) {
        this.rootView = rootView;
        this.iconView = iconView;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    @NonNull
    public static IconRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                         boolean attachToParent) {
        // attachToRoot is false so the inflater returns the row itself, not parent; when
        // attachToParent is true, parent must be non-null for addView.
        View view = inflater.inflate(R.layout.binding_icon_row, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static IconRowBinding bind(@NonNull View view) {
        // Checks run icon, primary, secondary, and only the first missing id is named. A row
        // missing both text views reports primary_text.
        ImageView iconView = ViewBindings.findChildViewById(view, R.id.icon_view_060a);
        if (iconView != null) {
            TextView primaryText = ViewBindings.findChildViewById(view, R.id.primary_text);
            if (primaryText != null) {
                TextView secondaryText = ViewBindings.findChildViewById(view, R.id.secondary_text);
                if (secondaryText != null) {
                    // The root must be a LinearLayout for this cast to succeed.
                    return new IconRowBinding((LinearLayout) view, iconView, primaryText, secondaryText);
                }
                return missingView(view, R.id.secondary_text);
            }
            return missingView(view, R.id.primary_text);
        }
        return missingView(view, R.id.icon_view_060a);
    }

    @NonNull
    private static IconRowBinding missingView(@NonNull View view, int resId) {
        String name = view.getResources().getResourceName(resId);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
