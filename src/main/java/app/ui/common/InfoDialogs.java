/*
 * Shows a centered dialog with an icon, a title, a message and confirm and cancel buttons. Both
 * public methods build the same layout and differ only in the flag passed on. The flag chooses the
 * accessibility label and whether the confirm button gets the highlighted background. Confirm
 * dismisses the dialog and then runs the callback, while cancel cancels it without running the
 * callback.
 */
package app.ui.common;

import app.focus.FocusScaler;
import app.ui2.DialogFactory;
import app.ui2.TextDrawables;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenledor.android.R;

/** Shared info dialogs with an icon, title, message, confirm and cancel buttons. */
public abstract class InfoDialogs {

    /** Shows the info dialog with a highlighted confirm button. */
    public static void showInfo(Activity activity, int iconRes,
            CharSequence title, CharSequence message, int buttonRes,
            Runnable onConfirm) {
        buildInfoDialog(activity, iconRes, title, message, buttonRes,
                true, onConfirm);
    }

    /** Shows the info dialog with a plain confirm button. */
    public static void showInfoWithCancel(Activity activity, int iconRes,
            CharSequence title, CharSequence message, int buttonRes,
            Runnable onConfirm) {
        buildInfoDialog(activity, iconRes, title, message, buttonRes,
                false, onConfirm);
    }

    /** Builds and shows the shared info dialog layout. */
    private static void buildInfoDialog(Activity activity, int iconRes,
            CharSequence title, CharSequence message, int buttonRes,
            boolean singleButton, Runnable onConfirm) {
        Dialog dialog = DialogFactory.createCenteredDialog(activity, R.style.ExitConfirmDialog,
                R.layout.dialog_is_subscribed, true);
        ViewGroup root = dialog.findViewById(android.R.id.content);
        // The first child of the content frame is the root of the inflated layout. It is labelled
        // as an alert when the flag is true and as an upsell when it is false.
        LabelResources.setAccessibleLabel(root.getChildAt(0),
                singleButton
                        ? R.string.info_dialog_alert : R.string.info_dialog_upsell);

        ((ImageView) dialog.findViewById(R.id.is_sub_icon))
                .setImageResource(iconRes);
        ((TextView) dialog.findViewById(R.id.is_sub_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.is_sub_message)).setText(message);

        TextView button = dialog.findViewById(R.id.is_sub_ok);
        button.setText(buttonRes);
        // The button gets the same icon as the header, drawn at its start at 16.0F and tinted with
        // the on_primary colour.
        TextDrawables.setStartDrawable(button,
                iconRes, 16.0F, R.color.on_primary);
        View confirm = dialog.findViewById(R.id.confirm);
        View cancel = dialog.findViewById(R.id.is_sub_cancel);

        // Only the highlighted variant replaces the confirm background; the other keeps the
        // background set by the layout.
        if (singleButton) {
            confirm.setBackgroundResource(R.drawable.bg_chip_selected);
        }

        FocusScaler.applyFocusScale(confirm);
        FocusScaler.applyFocusScale(cancel);

        confirm.setOnClickListener(v -> dismissAndRun(dialog, onConfirm, v));
        cancel.setOnClickListener(v -> cancelDialog(dialog, v));

        DialogFactory.showDialogWithLifecycle(activity, dialog);
        // Focus is placed on cancel after the dialog is shown, so an immediate center press
        // cancels the dialog.
        cancel.requestFocus();
    }

    /** Dismisses the dialog and runs the callback. */
    private static void dismissAndRun(Dialog dialog, Runnable onConfirm, View v) {
        // The dialog is closed before the callback runs.
        dialog.dismiss();
        onConfirm.run();
    }

    /** Cancels the dialog without running the callback. */
    private static void cancelDialog(Dialog dialog, View v) {
        // This cancels the dialog and does not run onConfirm.
        dialog.cancel();
    }
}
