/*
 * Builds a centred two-action dialog from the shared image_dialog layout. The primary button
 * dismisses the dialog and runs its action. The second button and the secondBarrier view both
 * cancel it. Cancelling runs the optional cancel callback through the dialog's OnCancelListener.
 * showMessage is the string-resource shortcut.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.zenledor.android.R;

public abstract class MessageDialog {

    private static void cancelFromFirstButton(Dialog d, View v) {
        d.cancel();
    }

    private static void cancelFromSecondButton(Dialog d, View v) {
        d.cancel();
    }

    /**
     * Called by the OnCancelListener, so it runs only on cancel and never on a plain dismiss.
     */
    private static void runOnCancel(Runnable onCancelButton, DialogInterface d) {
        onCancelButton.run();
    }

    private static void dismissAndRun(Dialog d, Runnable action, View v) {
        d.dismiss();
        action.run();
    }

    public static void showMessage(Activity activity, @DrawableRes int icon,
                                   @StringRes int title, @StringRes int message,
                                   @StringRes int buttonText, Runnable onButton) {
        // A cancelText of 0 keeps the second button's label from the layout, and a null cancel
        // callback means cancelling only closes the dialog.
        showDialogWithButtons(activity, icon, activity.getText(title), activity.getText(message), buttonText, 0, onButton, null);
    }

    public static void showDialogWithButtons(Activity a, @DrawableRes int icon,
                                             CharSequence title, CharSequence message,
                                             @StringRes int buttonText, @StringRes int cancelText,
                                             Runnable onButton, Runnable onCancelButton) {
        Dialog d = DialogFactory.createCenteredDialog(a, R.style.ExitConfirmDialog, R.layout.image_dialog, true);
        ImageView img = d.findViewById(R.id.image);
        img.setImageResource(icon);
        img.setBackgroundResource(R.drawable.bg_dialog_image);
        ImageViewCompat.setImageTintList(img, ContextCompat.getColorStateList(a, R.color.accent_0019));
        ((TextView) d.findViewById(R.id.title)).setText(title);
        ((TextView) d.findViewById(R.id.message)).setText(message);

        View b1 = d.findViewById(R.id.primaryButton);
        b1.setBackgroundResource(R.drawable.bg_dialog_button);
        TextView btn = d.findViewById(R.id.button);
        btn.setText(buttonText);
        TextDrawables.setStartDrawable(btn, icon, 16, R.color.icon_on_dark);

        TextView btn_cancel = d.findViewById(R.id.secondButton);
        // 0 stands for no custom label.
        if (cancelText != 0) btn_cancel.setText(cancelText);
        d.findViewById(R.id.secondBarrier).setOnClickListener(v -> cancelFromFirstButton(d, v));
        btn_cancel.setOnClickListener(v -> cancelFromSecondButton(d, v));

        // Any cancel of the dialog runs the callback, including the cancels from the two views
        // above; without a callback, cancelling only closes the dialog.
        if (onCancelButton != null)
            d.setOnCancelListener((DialogInterface.OnCancelListener) (v) -> runOnCancel(onCancelButton, v));

        // The primary button uses dismiss rather than cancel, so onCancelButton does not run for
        // it.
        b1.setOnClickListener(v -> dismissAndRun(d, onButton, v));
        DialogFactory.showDialogWithLifecycle(a, d);
    }
}
