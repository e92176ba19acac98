/*
 * Binds an existing view tree with a LinearLayout root to its message text, close image and action
 * text. There is no inflate method, so the caller must inflate or include the layout and pass its
 * root in. bind checks the three children in order and throws through missingView on the first one
 * absent.
 */
package app.ui.binding;

import com.zenledor.android.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import androidx.viewbinding.ViewBindings;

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
        // Only the first missing id is reported. If the message text and the action text are both
        // absent, the error names message_text.
        TextView messageText = ViewBindings.findChildViewById(view, R.id.message_text);
        if (messageText != null) {
            ImageView closeButton = ViewBindings.findChildViewById(view, R.id.close_button_00ad);
            if (closeButton != null) {
                TextView actionButton = ViewBindings.findChildViewById(view, R.id.action_button_00b3);
                if (actionButton != null) {
                    // The cast requires the root to be a LinearLayout; the close button is bound
                    // as an ImageView and the action as a TextView.
                    return new LabelRowBinding((LinearLayout) view, messageText, closeButton, actionButton);
                }
                return missingView(view, R.id.action_button_00b3);
            }
            return missingView(view, R.id.close_button_00ad);
        }
        return missingView(view, R.id.message_text);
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
