package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import androidx.viewbinding.ViewBindings;

/**
 * Has no inflate method, so only bind is available; the view passed in must already be inflated
 * elsewhere.
 */
public final class LabelRowBinding {

    private final LinearLayout rootView;
    public final ImageView closeButton;
    public final TextView messageText;
    public final TextView actionButton;

    private LabelRowBinding(LinearLayout rootView, TextView messageText, ImageView closeButton,
                            TextView actionButton) {
        this.rootView = rootView;
        this.messageText = messageText;
        this.closeButton = closeButton;
        this.actionButton = actionButton;
    }

    @NonNull
    public static LabelRowBinding bind(@NonNull View view) {
        TextView messageText = (TextView) ViewBindings.findChildViewById(view, 2131361963);
        if (messageText != null) {
            ImageView closeButton = (ImageView) ViewBindings.findChildViewById(view, 2131361965);
            if (closeButton != null) {
                TextView actionButton = (TextView) ViewBindings.findChildViewById(view, 2131361971);
                if (actionButton != null) {
                    return new LabelRowBinding((LinearLayout) view, messageText, closeButton, actionButton);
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
