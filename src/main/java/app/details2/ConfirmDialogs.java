package app.details2;

import app.deeplink.Navigator;
import app.ui2.DialogFactory;
import app.ui2.TextDrawables;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenledor.android.R;

/**
 * Centered confirm dialogs on {@code dlg_confirm_exit}.
 *
 * <ul>
 * <li>{@link #showActionDialog} runs the given action when confirmed.</li>
 * <li>{@link #showCloseDialog} opens the plans screen when confirmed.</li>
 * </ul>
 */
public abstract class ConfirmDialogs {

    /** Shows the confirm dialog that opens the plans screen on confirm. */
    public static void showCloseDialog(@NonNull Activity activity) {
        // Confirming opens the plans screen; this code does not finish the current activity.
        showActionDialog(activity, () -> closeActivity(activity));
    }

    /**
     * Shows the centered confirm dialog; confirming dismisses it and runs
     * {@code onConfirm}, the other buttons cancel it.
     */
    public static void showActionDialog(@NonNull Activity activity, @NonNull Runnable onConfirm) {
        // R.style.ExitConfirmDialog is the dialog's style resource.
        Dialog dialog = DialogFactory.createCenteredDialog(activity, R.style.ExitConfirmDialog, R.layout.dlg_confirm_exit, true);
        // Touching outside cancels, the same as the cancel and back buttons.
        dialog.setCanceledOnTouchOutside(true);

        TextView cta = dialog.findViewById(R.id.dlg_confirm_tv_confirm);
        TextDrawables.setStartDrawable(cta, R.drawable.ic_arrow_left, 16f, R.color.black_20);

        View cancel = dialog.findViewById(R.id.dlg_confirm_bt_cancel);
        // Both buttons cancel rather than dismiss, so a cancel listener runs; the two behave
        // identically.
        cancel.setOnClickListener(v -> onNegativeClicked(dialog, v));
        View back = dialog.findViewById(R.id.dlg_confirm_bt_back);
        back.setOnClickListener(v -> onCancelClicked(dialog, v));
        View confirm = dialog.findViewById(R.id.dlg_confirm_bt_confirm);
        confirm.setOnClickListener(v -> onConfirmClicked(dialog, onConfirm, v));

        DialogFactory.showDialogWithLifecycle(activity, dialog);
    }

    /**
     * Uses dismiss, not cancel, so cancel listeners do not run on confirm. The dialog closes
     * before the action, which can then navigate or show another dialog.
     */
    private static void onConfirmClicked(@NonNull Dialog dialog, @NonNull Runnable onConfirm, @NonNull View v) {
        dialog.dismiss();
        onConfirm.run();
    }

    private static void onNegativeClicked(@NonNull Dialog dialog, @NonNull View v) {
        dialog.cancel();
    }

    private static void onCancelClicked(@NonNull Dialog dialog, @NonNull View v) {
        dialog.cancel();
    }

    private static void closeActivity(@NonNull Activity activity) {
        Navigator.openPlans(activity);
    }
}
