/*
 * Builds and shows the two link dialogs used after sending to a TV. Both share one layout, which
 * createLinkDialog fills with a title, a subtitle, a tappable primary URL and an optional backup
 * URL; tapping either URL copies it to the clipboard. bindDialogButtons then wires a confirm
 * button and a cancel button. In the checkbox variant, the confirm button copies the primary URL,
 * and the callback runs on dismissal only when the box is ticked. In the simple variant, the
 * callback runs from the confirm button. Each dialog goes to DialogFactory.showDialogWithLifecycle
 * only after all its views and listeners are set.
 */
package com.zenledor.android.feature.links;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.ui2.DialogFactory;
import app.ui2.TextDrawables;

import com.zenledor.android.R;

abstract class LinkDialogs {

    /**
     * Every way of closing this dialog reaches onDismissWithCheck, because the confirm handler
     * dismisses and both cancel controls call cancel, which also dismisses. So ticking the box and
     * then pressing skip both copies the URL and runs onDismiss.
     */
    static void showCheckboxDialog(Activity activity, String tvUrl, String tvBackupUrl,
                                   Runnable onDismiss) {
        Dialog dialog = createLinkDialog(activity, R.string.get_safe, R.string.safe_method,
                tvUrl, tvBackupUrl);
        CheckBox checkBox = dialog.findViewById(R.id.label_checkbox);
        // Only this variant makes the checkbox visible, and only this variant reads its state.
        checkBox.setVisibility(View.VISIBLE);
        dialog.setOnDismissListener(d -> onDismissWithCheck(checkBox, onDismiss, d));
        bindDialogButtons(activity, dialog, R.string.skip, R.drawable.arrow_forward_24, () -> copyUrl(activity, tvUrl), R.string.cancel);
        DialogFactory.showDialogWithLifecycle(activity, dialog);
    }

    static void showSimpleDialog(Activity activity, String tvUrl, String tvBackupUrl,
                                 Runnable onContinue) {
        Dialog dialog = createLinkDialog(activity, R.string.save_time_watch_tv,
                R.string.safe_method_files, tvUrl, tvBackupUrl);
        // A start drawable id of 0 tells bindDialogButtons to leave the confirm button without an
        // icon. onContinue runs only after the dialog has been dismissed.
        bindDialogButtons(activity, dialog, R.string.continues, 0, onContinue, R.string.close);
        DialogFactory.showDialogWithLifecycle(activity, dialog);
    }

    private static Dialog createLinkDialog(Activity activity, int titleRes, int subtitleRes,
                                           String tvUrl, String tvBackupUrl) {
        Dialog dialog = DialogFactory.createCenteredDialog(activity, R.style.LinkDialog,
                R.layout.label_dialog, true);
        ((TextView) dialog.findViewById(R.id.label_title)).setText(titleRes);
        ((TextView) dialog.findViewById(R.id.label_subtitle)).setText(subtitleRes);
        TextView label = dialog.findViewById(R.id.label_text);
        label.setText(tvUrl);
        // tvUrl must not be null, and callers pass TvLinkHandler.normalizeUrl output, which maps
        // null to an empty string. An empty URL hides the row rather than showing a blank copy
        // target.
        label.setVisibility(tvUrl.isEmpty() ? View.GONE : View.VISIBLE);
        label.setOnClickListener(v -> onCopyClick(activity, tvUrl, v));
        // An empty result means either there is no backup or the backup equals the primary URL. In
        // both cases the backup container is left untouched, so the same address is never offered
        // twice.
        String backupUrl = TvLinkHandler.backupUrlIfDifferent(tvUrl, tvBackupUrl);
        if (!backupUrl.isEmpty()) {
            View backupContainer = dialog.findViewById(R.id.label_container_backup);
            backupContainer.setVisibility(View.VISIBLE);
            ((TextView) dialog.findViewById(R.id.label_text_backup)).setText(backupUrl);
            backupContainer.setOnClickListener(v -> onCopyBackupClick(activity, backupUrl, v));
        }
        // This control and the cancel_button bound later both call cancel rather than dismiss, so
        // both still trigger the dismiss listener.
        dialog.findViewById(R.id.cancel).setOnClickListener(v -> onCancelClick(dialog, v));
        return dialog;
    }

    private static void bindDialogButtons(Activity activity, Dialog dialog, int confirmRes,
                                          int startDrawableRes, Runnable onConfirm,
                                          int cancelRes) {
        TextView confirm = dialog.findViewById(R.id.continue_button);
        confirm.setText(confirmRes);
        // Resource id 0 means no icon; otherwise the icon is tinted with button_overlay, with 16f
        // passed as the size argument.
        if (startDrawableRes != 0) {
            TextDrawables.setStartDrawable(confirm, startDrawableRes, 16f, R.color.button_overlay);
        }
        // The click listener sits on the container, not on the text view, so a tap anywhere in the
        // confirm area counts.
        dialog.findViewById(R.id.continue_container)
                .setOnClickListener(v -> onConfirmClick(dialog, onConfirm, v));
        TextView cancel = dialog.findViewById(R.id.cancel_button);
        cancel.setText(cancelRes);
        cancel.setOnClickListener(v -> onDismissClick(dialog, v));
    }

    /**
     * The dialog is dismissed before the callback runs, so the dismiss listener fires on every
     * confirm whatever the callback does.
     */
    private static void onConfirmClick(Dialog dialog, Runnable onConfirm, @SuppressWarnings("unused") View _v) {
        dialog.dismiss();
        onConfirm.run();
    }

    private static void onDismissClick(Dialog dialog, @SuppressWarnings("unused") View _v) {
        dialog.cancel();
    }

    private static void onCopyClick(Activity activity, String tvUrl, @SuppressWarnings("unused") View _v) {
        TvLinkHandler.copyToClipboard(activity, tvUrl, R.string.tv_method_url_toast);
    }

    private static void onCopyBackupClick(Activity activity, String backupUrl, @SuppressWarnings("unused") View _v) {
        TvLinkHandler.copyToClipboard(activity, backupUrl, R.string.tv_method_url_toast);
    }

    private static void onCancelClick(Dialog dialog, @SuppressWarnings("unused") View _v) {
        dialog.cancel();
    }

    /**
     * With the box unticked the dismissal does nothing, so TvLinkHandler keeps showing the hint on
     * later sends.
     */
    private static void onDismissWithCheck(CheckBox checkBox, Runnable onDismiss,
            @SuppressWarnings("unused") DialogInterface _d) {
        if (checkBox.isChecked()) {
            onDismiss.run();
        }
    }

    private static void copyUrl(Activity activity, String tvUrl) {
        TvLinkHandler.copyToClipboard(activity, tvUrl, R.string.tv_method_url_toast);
    }
}
