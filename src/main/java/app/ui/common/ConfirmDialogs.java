package app.ui.common;

import app.focus.FocusScaler;
import app.ui2.DialogFactory;
import app.ui2.TextDrawables;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.zenledor.android.R;

/** Shared confirmation dialog. */
public abstract class ConfirmDialogs {

    /**
     * Shows a confirmation dialog with a confirm button and a pre-focused
     * cancel button. Runs {@code onConfirm} when the user accepts.
     */
    public static void showConfirm(Activity activity, Runnable onConfirm) {
        // The message is always the log-out question, whatever the caller confirms.
        Dialog dialog = DialogFactory.createCenteredDialog(activity, R.style.ExitConfirmDialog,
                R.layout.dialog_confirm, true);
        ((TextView) dialog.findViewById(R.id.confirm_message))
                .setText(activity.getString(R.string.dialog_are_you_sure, activity.getString(R.string.log_out)));
        View confirm = dialog.findViewById(R.id.confirm_ok);
        TextView cancel = dialog.findViewById(R.id.confirm_cancel);
        TextDrawables.setStartDrawable((TextView) dialog.findViewById(R.id.confirm_ok_label), R.drawable.ic_logout, 16.0F, R.color.on_primary);

        FocusScaler.applyFocusScale(confirm);
        FocusScaler.applyFocusScale(cancel);

        confirm.setOnClickListener(v -> confirmAndDismiss(dialog, onConfirm, v));
        cancel.setOnClickListener(v -> cancelDialog(dialog, v));

        DialogFactory.showDialogWithLifecycle(activity, dialog);
        // Cancel is focused after the dialog is shown, so a stray select press does not confirm.
        cancel.requestFocus();
    }

    /** Dismisses the dialog and runs the confirm callback. */
    private static void confirmAndDismiss(Dialog dialog, Runnable onConfirm, View v) {
        // The dialog is dismissed before onConfirm runs.
        dialog.dismiss();
        onConfirm.run();
    }

    /** Cancels the dialog without running the callback. */
    private static void cancelDialog(Dialog dialog, View v) {
        // cancel() also fires any cancel listener, which dismiss() would not. onConfirm never runs
        // on this path.
        dialog.cancel();
    }
}
