/*
 * Shows a centred one-button dialog with a tinted icon, a title, a message and a primary button.
 * The button also shows the icon, and a click on it dismisses the dialog before running the
 * caller's action.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.zenledor.android.R;

public abstract class ImageDialog {

    /**
     * The dialog is dismissed before the action runs, so an action that opens another screen or
     * dialog does not leave this one showing.
     */
    private static void dismissAndRun(Dialog d, Runnable action, View v) {
        d.dismiss();
        action.run();
    }

    public static void showImageDialog(Activity a, @DrawableRes int icon,
                                       @StringRes int title, @StringRes int message, @StringRes int buttonText,
                                       Runnable onButton) {
        Dialog d = DialogFactory.createCenteredDialog(a, R.style.ExitConfirmDialog, R.layout.image_dialog, false);

        ImageView img = d.findViewById(R.id.image);
        img.setImageResource(icon);
        img.setBackgroundResource(R.drawable.bg_dialog_image);
        // The same icon resource is shown here with the accent tint and again on the button with a
        // different tint.
        ImageViewCompat.setImageTintList(img, ContextCompat.getColorStateList(a, R.color.accent_0019));

        ((TextView) d.findViewById(R.id.title)).setText(title);

        TextView message_tv = d.findViewById(R.id.message);
        message_tv.setText(message);
        // Long messages are cut at five lines.
        message_tv.setMaxLines(5);
        // The shared layout has a second button; this dialog hides it so that only the primary
        // action remains.
        d.findViewById(R.id.secondButton).setVisibility(View.GONE);

        View b = d.findViewById(R.id.primaryButton);
        b.setBackgroundResource(R.drawable.bg_dialog_button);

        TextView btn = d.findViewById(R.id.button);
        btn.setText(buttonText);
        TextDrawables.setStartDrawable(btn, icon, 16, R.color.icon_on_dark);
        b.setOnClickListener(v -> dismissAndRun(d, onButton, v));

        DialogFactory.showDialogWithLifecycle(a, d);
    }
}
