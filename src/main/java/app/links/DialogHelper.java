/*
 * Builds a centered confirm dialog and shows it through DialogFactory: the confirm button
 * dismisses the dialog and then runs the caller's callback, while the cancel and dismiss buttons
 * both cancel it without running the callback.
 */
package app.links;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenledor.android.R;

import app.ui2.DialogFactory;
import app.ui2.TextDrawables;

public abstract class DialogHelper {

    private static void onConfirmClicked(@NonNull Dialog dialog, @NonNull Runnable onConfirm, @Nullable View view) {
        // Uses dismiss rather than cancel, so a confirm is not reported to any cancel listener,
        // and the dialog is already closing when the callback runs.
        dialog.dismiss();
        onConfirm.run();
    }

    private static void onCancelClicked(@NonNull Dialog dialog, @Nullable View view) {
        // Cancel, unlike dismiss, also fires a cancel listener if one is set; the clicked view is
        // ignored.
        dialog.cancel();
    }

    private static void onDismissClicked(@NonNull Dialog dialog, @Nullable View view) {
        dialog.cancel();
    }

    /** Shows the confirm dialog; {@code onConfirm} runs after the confirm button dismisses it. */
    public static void showConfirmDialog(@NonNull Activity activity, @NonNull Runnable onConfirm) {
        Dialog dialog = DialogFactory.createCenteredDialog(activity, R.style.ConfirmDialogStyle, R.layout.dialog_confirm, true);
        TextView dialogTitle = dialog.findViewById(R.id.dialog_title_text);
        TextDrawables.setStartDrawable(dialogTitle, R.drawable.ic_alert, 16, R.color.gold);
        dialog.findViewById(R.id.btn_confirm)
                .setOnClickListener((v) -> onConfirmClicked(dialog, onConfirm, v));
        dialog.findViewById(R.id.btn_cancel)
                .setOnClickListener((v) -> onCancelClicked(dialog, v));
        dialog.findViewById(R.id.btn_dismiss)
                .setOnClickListener((v) -> onDismissClicked(dialog, v));
        // Shown only after all three button listeners are attached.
        DialogFactory.showDialogWithLifecycle(activity, dialog);
    }
}
